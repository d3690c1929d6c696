package com.melteto.LedTextDisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

/**
 * A task to save a bitmap to a file in the background.
 */
class SavingBitmap extends AsyncTask<Bitmap, Integer, int[]> {

   private static final String TAG = "SavingBitmap";
   private static final boolean DBG = false;

   private LedManager host;
   private LedManager.UriScanner uriScanner;
   private Context appContext;
   private String dirName;
   private String fileName;
   private String pathName; // File name with path.

   SavingBitmap(LedManager host, LedManager.UriScanner uri, String dirName, String filename) {

      this.host = host;
      uriScanner = uri;

      this.dirName = dirName;
      fileName = filename;

      appContext = this.host.getApplicationContext();
      // Must match the name written in doInBackground(): directory, separator, name, ".jpg".
      pathName = this.dirName + File.separator + fileName + ".jpg";
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();

      if (host != null) {
         // Show the progress bar in place of the list while saving.
         host.findViewById(android.R.id.list_container).setVisibility(View.INVISIBLE);
         host.findViewById(R.id.saveProgBar).setVisibility(View.VISIBLE);
      }

      // Delete any existing image at the path before saving.
      Util.DeleteImageUri(appContext, pathName);
   }

   @Override
   protected int[] doInBackground(Bitmap... bmp) {

      // Save bitmap to external file, and get result of saving.
      int[] error = Util.WriteBitmapExternal(dirName, fileName + ".jpg", bmp[0]);

      // The task recycles the bitmap it is given, so the caller must not use it after execute().
      bmp[0].recycle();
      bmp[0] = null;

      return  error;
   }

   @Override
   protected void onProgressUpdate(Integer... progress) {
   }

   @Override
   protected void onPostExecute(int status[]) {
      super.onPostExecute(null);

      // Scan the file for the picture gallery of device.
      if (status[0] == 0) {
         String[] fname = new String[]{ pathName };
         String[] mimeType = new String[]{ "image/jpeg" };
         MediaScannerConnection.scanFile(appContext, fname, mimeType, uriScanner);
      }

      if (host != null && !host.isDestroyed) {
         host.findViewById(R.id.saveProgBar).setVisibility(View.GONE);
         host.findViewById(android.R.id.list_container).setVisibility(View.VISIBLE);

         if (host.interAd != null && host.interAd.isLoaded()) {
            host.interAd.show();
         }
      }

      int message = (status[0] == 0) ? R.string.pictureSaved : status[0]; // status[0] is an error code.
      Util.ShowToastMessage(appContext, new int[]{ message });

      // Drops the references so the finished task no longer holds the activity.
      host = null;
      appContext = null;
   }
}
