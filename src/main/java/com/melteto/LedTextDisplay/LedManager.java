/*
 * Runs the launcher screen: it lists the saved LED drawings, controls ad consent and ad loading,
 * and keeps each drawing's saved image and video URIs in SharedPreferences. onCreate asks for
 * consent info, and the consent callbacks either show the consent form or go straight to
 * initAdMob, which builds the shared AdRequest and loads the banner, interstitial and rewarded
 * ads. MainFragment reads the space-separated id list from "drawingList", reads each drawing file
 * and upgrades its version, then starts LedPlay, MainEdit or a save or share action. Saving a
 * video goes through SaveVideoFragment, a rewarded ad, LedSave, onActivityResult and UriScanner,
 * with rewardBundle carrying the drawing data between those steps. The image and video URI lists
 * are indexed by list position so that they line up with the drawing id list.
 */
package com.melteto.LedTextDisplay;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;

public class LedManager extends AppCompatActivity
{
  private static final boolean DBG = false;

  // Each drawing setting is saved in separate file. All file ids are stored in SharedPreferences.
  //    drawingList - a list of all drawing file ids, each separated by SPACE.
  //    isDrawingListUpdated - the drawing list has changed since it was last read.

  private static final String TAG = "LedManager";
  /**
   * Splits on runs of characters that are neither digits nor '-', so "12 7 -3 " becomes
   * ["12","7","-3"]; a trailing separator yields no empty entry because String.split drops
   * trailing empty strings.
   */
  private static final String LIST_SEPARATOR = "[(\\D)&&[^-]]+";  // split filename list, not number
  /**
   * The header row refuses to start a new drawing once the stored list holds this many ids (see
   * isDrawingListFull).
   */
  private static final int DRAW_COUNT_MAX = 5;
  /**
   * Request code for requestPermissions; it is matched only in onRequestPermissionsResult, so it
   * may share the value 1 with REQUEST_PLAY.
   */
  private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1; // requestPermissions()
  private static final int REQUEST_PLAY = 1;   // onActivityResult()
  private static final int REQUEST_VIDEO = 2;  // onActivityResult()
  private static final int REQUEST_MAIL = 3;   // onActivityResult()
  /**
   * When false, initAdMob never creates the rewarded ad and showRewardAds always returns false.
   */
  private static final boolean RVADS = true; // for composing the rewarded ads

  // convert font id (100 version) to current version
  private static final int[] FONT100_UPDATE =
  {
    0, 1, 2, 4
  };

  /**
   * Set to this activity in onCreate; UriScanner and the toasts from the ad callbacks use it.
   */
  Context context;
  InterstitialAd interAd;
  AdRequest adRequest;
  AdView adView;
  RewardedAd rewardedAd;
  /**
   * Holds position, drawing, videoPathName and shared for the video that is waiting to be saved;
   * it is set only when a rewarded ad is really shown and is read again when the ad closes and in
   * the REQUEST_VIDEO result.
   */
  Bundle rewardBundle;

  ConsentForm consentForm;
  String pkgName;
  String verName;
  /**
   * Ensures MobileAds.initialize runs once per activity instance; its value is also passed to
   * MainEdit.
   */
  boolean adMobInited;
  /**
   * Records whether adRequest was built with the non-personalized "npa" extra, so initAdMob
   * rebuilds the request only when consent changes.
   */
  boolean hasAdMobExtra;
  /**
   * Set in onDestroy so that a late media-scan callback in UriScanner does nothing.
   */
  boolean isDestroyed;
  /**
   * Set by onUserEarnedReward and cleared when a new rewarded ad loads; onRewardedAdClosed checks
   * it to decide whether the video is unlocked.
   */
  boolean rewarded;

  @Override
  protected void onCreate(Bundle instanceState)
  {
    super.onCreate(instanceState);
    // A restored rewardBundle lets a rewarded ad or a LedSave result that arrives after recreation
    // still find the pending video data.
    if (instanceState != null) {
      rewardBundle = instanceState.getBundle("rewardBundle");
    }

    context = this;

    pkgName = getPackageName();
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
      verName = packageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e) {
      // Shown as-is in the About dialog and the feedback mail when the package lookup fails.
      verName = "???";
    }

    setContentView(R.layout.led_manager);
    // Passing false means a failure only logs and no toast is shown, because the user did not ask
    // for this.
    requestConsentInfo(false);

    // On recreation the fragment manager restores MainFragment by itself, so adding it again would
    // stack a second list.
    if (instanceState == null) {
      getSupportFragmentManager()
          .beginTransaction()
          .add(android.R.id.list_container, new MainFragment())
          .commit();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // for alert dialog created by SaveVideoFragment
    outState.putBundle("rewardBundle", rewardBundle);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  @Override
  public void onPause()
  {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    if (adView != null) {
      adView.destroy();
    }
    // Set before super.onDestroy so that UriScanner callbacks arriving later skip their preference
    // writes and share intents.
    isDestroyed = true;
    super.onDestroy();
  }

  /**
   * Entry point of the consent flow, called from onCreate with false and from the consent menu
   * item with true. The flag decides whether errors are toasted and whether the form is shown even
   * when consent is already known.
   */
  void requestConsentInfo(boolean isUserRequested)
  {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // Without a connected network the consent SDK is not called, so ads stay uninitialized until a
    // later request succeeds.
    if (networkInfo != null && networkInfo.isConnected()) {
      String id = getResources().getString(R.string.AdMobPublisherId);
      ConsentInformation consentInformation =
          ConsentInformation.getInstance(this);
      consentInformation.requestConsentInfoUpdate(new String[] {id},
          new ConsentInfoUpdater(isUserRequested));
    }
    else {
      if (isUserRequested) {
        Util.ShowToastMessage(context, new int[] {R.string.networkErr});
      }
      Log.i(TAG, "consent info not accessable: network connection error");
    }
  }

  /**
   * Carries the isUserRequested flag into the asynchronous consent update callback.
   */
  class ConsentInfoUpdater implements ConsentInfoUpdateListener
  {
    boolean isUserRequested;

    ConsentInfoUpdater(boolean isUserRequested)
    {
      this.isUserRequested = isUserRequested;
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus)
    {
      ConsentInformation consentInformation = ConsentInformation.getInstance(context);
      boolean isInEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
      // Outside the EEA, or with consent already known and no user request, ads are set up
      // directly and a user who asked for the form is told it does not apply.
      if (isInEeaOrUnknown && (isUserRequested || consentStatus == ConsentStatus.UNKNOWN)) {
        loadConsentForm(); // show form when requested or when consent is still unknown in required region
      }
      else {
        initAdMob(consentStatus == ConsentStatus.NON_PERSONALIZED);
        if (isUserRequested) {
          Util.ShowToastMessage(context, new int[] {R.string.formNotApplicable});
        }
      }
      Log.i(TAG, "consent Info status " + consentStatus + " inEeaOrUnknown " + isInEeaOrUnknown);
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorStr)
    {
      // Automatic requests fail silently apart from the log entry; only a menu request shows a
      // toast.
      if (isUserRequested) {
        Util.ShowToastMessage(context, new int[] {R.string.consentInfoErr});
      }
      Log.i(TAG, "consent Info failed: " + errorStr);
    }
  }

  void loadConsentForm()
  {
    // Stays null if the privacy-policy string is not a valid URL, and that null is then passed to
    // the ConsentForm builder.
    URL privacyUrl = null;
    try {
      privacyUrl = new URL(getResources().getString(R.string.url_privacy_policy));
    }
    catch (MalformedURLException e) {
    }

    // Offers both personalized and non-personalized choices; the result comes back through
    // consentFormer.onConsentFormClosed.
    consentForm = new ConsentForm.Builder(this, privacyUrl)
        .withListener(consentFormer)
        .withPersonalizedAdsOption()
        .withNonPersonalizedAdsOption()
        .build();
    consentForm.load();
  }

  ConsentFormListener consentFormer = new ConsentFormListener()
  {
    @Override
    public void onConsentFormLoaded()
    {
      super.onConsentFormLoaded();
      // The form loads asynchronously, so the activity may already be finishing when it arrives;
      // showing it then is skipped.
      if (!isFinishing()) {
        consentForm.show();
      }
    }

    @Override
    public void onConsentFormOpened()
    {
    }

    @Override
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
    {
      // Closing the form without a choice leaves the status UNKNOWN, so ads are not started and
      // the next consent request shows the form again.
      if (consentStatus != ConsentStatus.UNKNOWN) {
        initAdMob(consentStatus == ConsentStatus.NON_PERSONALIZED);
      }
    }

    @Override
    public void onConsentFormError(String errorStr)
    {
      super.onConsentFormError(errorStr);
      Util.ShowToastMessage(context, new int[] {R.string.consentFormErr});
      Log.i(TAG, "consent form error: " + errorStr);
    }
  };

  /**
   * Can be called more than once, after each consent result. It initializes the SDK once, rebuilds
   * adRequest only when the npa choice differs, reloads the banner on every call, creates the
   * interstitial once and loads it only when it is neither loading nor loaded. It creates a new
   * rewarded ad on every call on Lollipop and later.
   */
  void initAdMob(boolean npa)
  {
    if (!adMobInited) {
      String admobId = getResources().getString(R.string.AdMobAppId);
      MobileAds.initialize(this, admobId);
      adMobInited = true;
    }

    // For example, a first call with npa=true builds a request carrying the npa extra; a later
    // call with npa=false sees hasAdMobExtra != npa and rebuilds it without the extra.
    if (adRequest == null || hasAdMobExtra != npa) {
      hasAdMobExtra = npa;
      setAdRequest(npa);
    }

    if (adView == null) {
      adView = (AdView) findViewById(R.id.mgrAdView);
    }
    adView.loadAd(adRequest);

    if (interAd == null) {
      String interAdUnitId = getResources().getString(R.string.interAdUnitId);
      interAd = new InterstitialAd(this);
      interAd.setAdUnitId(interAdUnitId);
      interAd.setAdListener(new InterAdListener());
    }
    if (!interAd.isLoading() && !interAd.isLoaded()) {
      interAd.loadAd(adRequest);
    }

    // Rewarded video is used only for saving video, which requestSaveVideo refuses below Lollipop,
    // so the ad is not loaded on older devices.
    if (RVADS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      createAndLoadRewardedAd();
    }
  }

  /**
   * Reloads the interstitial as soon as it is closed, so the next OK result from LedPlay can show
   * one again.
   */
  class InterAdListener extends AdListener {
    @Override
    public void onAdClosed() {
      interAd.loadAd(adRequest);
    }
  }

  void setAdRequest(boolean npa)
  {
    AdRequest.Builder builder = new AdRequest.Builder();
    // The "npa"="1" network extra asks AdMob for non-personalized ads; without it the request is a
    // plain default build.
    if (npa) {
      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }
    adRequest = builder.build();
  }

  /**
   * Called by MainFragment before it opens a drawing; it does nothing until initAdMob has created
   * interAd, and it avoids starting a second load.
   */
  void interAdLoadAd()
  {
    if (interAd != null && !interAd.isLoaded() && !interAd.isLoading()) {
      interAd.loadAd(adRequest);
    }
  }

  RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback()
  {
    // A new ad resets the reward flag, so a reward from an earlier ad cannot unlock a later save;
    // an open save dialog is switched to its ready state.
    @Override
    public void onRewardedAdLoaded() {
      rewarded = false;
      FragmentManager fragmentManager = getSupportFragmentManager();
      SaveVideoFragment saveVideoFragment =
          (SaveVideoFragment) fragmentManager.findFragmentByTag("SaveVideo");
      // The callbacks find the dialog by the "SaveVideo" tag used in requestSaveVideo; the dialog
      // check is needed because setRewardReady reads views from the live dialog.
      if (saveVideoFragment != null && saveVideoFragment.dialogIsShowing()) {
        saveVideoFragment.setRewardReady(true);
      }
      Log.i(TAG, "reward video loaded");
    }

    @Override
    public void onRewardedAdFailedToLoad(int errorCode) {
      FragmentManager fragmentManager = getSupportFragmentManager();
      SaveVideoFragment saveVideoFragment =
          (SaveVideoFragment) fragmentManager.findFragmentByTag("SaveVideo");
      if (saveVideoFragment != null && saveVideoFragment.dialogIsShowing()) {
        saveVideoFragment.dismiss();
        // The fragment's context is taken for the toast after the dialog has been dismissed.
        Context fragmentContext = saveVideoFragment.getContext();
        // A network failure gets its own message; every other error code maps to the generic
        // ad-access message.
        int resId = (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR)
            ? R.string.adsNetworkErr : R.string.adsAccessErr;
        Util.ShowToastMessage(fragmentContext, new int[] {resId});
      }
      Log.i(TAG, "reward video load failed " + errorCode);
    }
  };

  RewardedAdCallback rewardedAdCallback = new RewardedAdCallback()
  {
    @Override
    public void onRewardedAdOpened() {
      FragmentManager fragmentManager = getSupportFragmentManager();
      SaveVideoFragment saveVideoFragment =
          (SaveVideoFragment) fragmentManager.findFragmentByTag("SaveVideo");
      // The dialog is removed once the ad covers the screen, so it is no longer there when the ad
      // closes.
      if (saveVideoFragment != null && saveVideoFragment.dialogIsShowing()) {
        saveVideoFragment.dismiss();
      }
    }

    @Override
    public void onRewardedAdClosed() {
      // Only a user who earned the reward reaches LedSave; closing early just reloads the ad. The
      // drawing data comes from rewardBundle, which showRewardAds stored before showing.
      if (rewarded) {
        int listPosition = rewardBundle.getInt("position");
        Drawing drawing = (Drawing) rewardBundle.getSerializable("drawing");
        String videoPathName = rewardBundle.getString("videoPathName");
        boolean shared = rewardBundle.getBoolean("shared");
        openVideoMenu(listPosition, drawing, videoPathName, shared);
      }
      // A RewardedAd instance can be shown only once, so a fresh one is created and loaded for the
      // next save.
      createAndLoadRewardedAd();
      Log.i(TAG, "reward video closed, rewarded " + rewarded);
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
      rewarded = true;
      Log.i(TAG, "reward video rewarded");
    }

    @Override
    public void onRewardedAdFailedToShow(int errorCode) {
      Util.ShowToastMessage(context, new int[] {R.string.adsShowErr});
      Log.i(TAG, "reward video failed to show " + errorCode);
    }
  };

  /**
   * Relies on adRequest having been built by initAdMob first; it is called from initAdMob, after
   * an ad closes, and from showRewardAds when the current ad is not loaded.
   */
  void createAndLoadRewardedAd() {
    String id = getResources().getString(R.string.rewardAdUnitId);
    rewardedAd = new RewardedAd(this, id);
    rewardedAd.loadAd(adRequest, adLoadCallback);
  }

  void startLedPlay(Drawing drawing, boolean isPlaying)
  {
    Intent intent = new Intent(this, LedPlay.class);
    intent.putExtra(pkgName + ".drawing", drawing);
    intent.putExtra(pkgName + ".isPlaying", isPlaying);
    // An OK result comes back to onActivityResult as REQUEST_PLAY, which then shows the
    // interstitial if one is loaded.
    startActivityForResult(intent, REQUEST_PLAY);
  }

  /**
   * Returns false and starts the asynchronous permission request when the permission is missing;
   * callers then end the action, and the user has to choose it again after granting.
   */
  boolean checkWritePermission()
  {
    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ActivityCompat.checkSelfPermission(this, permission)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      ActivityCompat.requestPermissions(this, new String[]{permission},
          PERMISSION_WRITE_EXTERNAL_STORAGE);
      return false;
    }
    // Permission has already been granted
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
      // An empty result array, which the platform gives when the request is interrupted, counts as
      // denied.
      boolean granted = (grantResults.length == 1
          && grantResults[0] == PackageManager.PERMISSION_GRANTED);
      if (granted) {
        int[] id = new int[] {R.string.permissionGranted};
        Util.ShowToastMessage(this, id);
      }
      else {
        int[] id = new int[] {R.string.permissionDenied};
        Util.ShowToastMessage(this, id);
      }
    }
  }

  /**
   * Returns false when the bitmap cannot be drawn, with the error ids left in errors by
   * generateBitmap; otherwise it hands the bitmap to SavingBitmap together with a UriScanner for
   * the image type and returns true before the save has finished.
   */
  boolean saveLedImage(int listPosition, Drawing drawing, boolean shared, int[] errors)
  {
    Bitmap image = drawLedBitmap(drawing, errors);
    if (image == null) {
      return false;
    }

    String mimeType = "image/*";
    UriScanner scanner = new UriScanner(listPosition, shared, mimeType);
    // Util.GetDefaultFileName returns the directory in [0] and the file name in [1].
    String[] dir = Util.GetDefaultFileName(getString(R.string.app_imageDirName),
        getString(R.string.app_imageFileName));
    Bitmap[] bitmaps = {image};
    SavingBitmap saving = new SavingBitmap(this, scanner, dir[0], dir[1]);
    saving.execute(bitmaps);
    return true;
  }

  Bitmap drawLedBitmap(Drawing drawing, int[] errId)
  {
    DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
    // Always renders landscape whatever the current orientation: a 1080x1920 portrait screen gives
    // width 1920 and height 1080.
    int widthPixels = Math.max(metrics.widthPixels, metrics.heightPixels);
    int heightPixels = Math.min(metrics.widthPixels, metrics.heightPixels);

    Typeface typeface = Drawing.getTypeface(this, drawing.textFont);
    // Element [0] is used here as the text size; updateDrawingVersion uses element [1] as the row
    // count.
    float[] dotSize = Drawing.getFontMetrics(this, drawing.textFont);
    LedView ledView = new LedView(this);
    ledView.setLedText(drawing.text, typeface, dotSize[0], drawing.dotDensity);
    ledView.setWindowBounds(widthPixels, heightPixels, drawing.rowCount);
    ledView.setDot(drawing.dotShape, drawing.dotSize, drawing.outlineWidth);
    ledView.setMainColor(drawing.mainColor);
    ledView.setBackColor(drawing.backColor);
    ledView.setGlowSpread(drawing.glowSpread);
    ledView.setBrightness(drawing.brightness);
    // Runs after every setter, since the layout depends on text, bounds, dot and color settings
    // together.
    ledView.computeImageLayout();
    return ledView.generateBitmap(errId);
  }

  /**
   * Checks the API level and the output directory, then shows the reward dialog instead of saving
   * right away. Returns false with errId[0] set on failure; a true result only means the dialog
   * was shown.
   */
  boolean requestSaveVideo(int listPosition, Drawing drawing, boolean shared, int[] errId)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      errId[0] = R.string.versionNotSupport;
      return false;
    }

    String[] dir = Util.GetDefaultFileName(getString(R.string.app_imageDirName),
        getString(R.string.app_imageFileName));
    // For example, a directory D and file name N give "D/N.mp4".
    String pathName = dir[0] + File.separator + dir[1] + ".mp4";

    try {
      File directory = new File(dir[0]);
      // mkdirs is tried only when the path is not already a directory; a failed creation is
      // reported as dirErr.
      if (!directory.isDirectory() && !directory.mkdirs()) {
        errId[0] = R.string.dirErr;
        return false;
      }
    }
    catch (SecurityException e) {
      errId[0] = R.string.securityErr;
      return false;
    }

    // The loaded state is read before the reload is triggered, so the dialog opens in wait mode
    // and is enabled later by onRewardedAdLoaded.
    boolean adLoaded = rewardedAd != null && rewardedAd.isLoaded();
    if (rewardedAd != null && !rewardedAd.isLoaded()) {
      rewardedAd.loadAd(adRequest, adLoadCallback);
    }

    // The video data travels inside the dialog's arguments and becomes rewardBundle only when
    // showRewardAds really shows the ad.
    Bundle saveVideoBundle = new Bundle();
    saveVideoBundle.putInt("position", listPosition);
    saveVideoBundle.putSerializable("drawing", drawing);
    saveVideoBundle.putString("videoPathName", pathName);
    saveVideoBundle.putBoolean("shared", shared);

    Bundle dialogBundle = new Bundle();
    dialogBundle.putBoolean("rewardAdLoaded", adLoaded);
    dialogBundle.putBundle("rewardBundle", saveVideoBundle);

    AppCompatDialogFragment dialog = new SaveVideoFragment();
    dialog.setArguments(dialogBundle);
    dialog.show(getSupportFragmentManager(), "SaveVideo");
    return true;
  }

  /**
   * Called only after a reward has been earned. LedSave's OK result returns as REQUEST_VIDEO,
   * which reads the path and position from rewardBundle rather than from the intent.
   */
  void openVideoMenu(int listPosition, Drawing drawing, String pathName, boolean shared)
  {
    Util.DeleteVideoUri(this, pathName);

    Intent intent = new Intent(this, LedSave.class);
    intent.putExtra(pkgName + ".position", listPosition);
    intent.putExtra(pkgName + ".drawing", drawing);
    intent.putExtra(pkgName + ".videoPathName", pathName);
    intent.putExtra(pkgName + ".shared", shared);
    startActivityForResult(intent, REQUEST_VIDEO);
  }

  /**
   * Confirmation dialog shown before a rewarded ad. Its OK button stays disabled and shows a wait
   * message until an ad is loaded; the ad callbacks in LedManager switch it by looking it up under
   * the "SaveVideo" tag.
   */
  public static class SaveVideoFragment extends AppCompatDialogFragment {

    LedManager host;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {

      // The cast assumes the dialog is always attached to LedManager; showRewardAds is reached
      // through this reference.
      host = (LedManager) getActivity();
      LayoutInflater inflater = host.getLayoutInflater();
      View view = inflater.inflate(R.layout.dialog_save_video, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(host);
      builder.setView(view);
      builder.setPositiveButton(android.R.string.ok, rewardVideoStarter);
      builder.setNegativeButton(android.R.string.cancel, null);
      return builder.create();
    }

    DialogInterface.OnClickListener rewardVideoStarter = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Bundle arguments = getArguments();
        if (arguments != null) {
          Bundle rewardBundle = arguments.getBundle("rewardBundle");
          // On success the ad opens and onRewardedAdOpened dismisses this dialog; on failure
          // showRewardAds has already started a reload.
          boolean success = host.showRewardAds(rewardBundle);
          if (!success) {
            setRewardReady(false); // reward video will be loaded asynchronously
          }
        }
      }
    };

    @Override
    public void onStart() {
      super.onStart();
      // The dialog's views and buttons exist only once it is started, so the initial ready state
      // is applied here rather than in onCreateDialog.
      Bundle arguments = getArguments();
      boolean adLoaded = arguments != null ? arguments.getBoolean("rewardAdLoaded") : false;
      setRewardReady(adLoaded);
    }

    boolean dialogIsShowing() {
      Dialog dialog = getDialog();
      return dialog != null && dialog.isShowing();
    }

    /**
     * Requires a created dialog, since getDialog() is dereferenced directly; the ad callbacks
     * check dialogIsShowing before calling it.
     */
    void setRewardReady(boolean adLoaded) {
      AlertDialog dialog = (AlertDialog) getDialog();
      TextView textView = (TextView) dialog.findViewById(R.id.saveVideoMsgView);
      int strId = adLoaded ? R.string.rewardSaveMsg : R.string.rewardWaitMsg;
      textView.setText(strId);
      Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      button.setEnabled(adLoaded);
    }
  }

  /**
   * Returns false when rewarded ads are off or not created, and also when the current ad has not
   * loaded, in which case a new ad is started. Only a successful show stores bundle into
   * rewardBundle for onRewardedAdClosed.
   */
  boolean showRewardAds(Bundle bundle)
  {
    if (!RVADS || rewardedAd == null) {
      return false;
    }

    if (!rewardedAd.isLoaded()) { // previous failed ads, reload and try to show next time
      createAndLoadRewardedAd();
      return false;
    }

    rewardBundle = bundle; // ad checking flow complete, save the data
    rewardedAd.show(this, rewardedAdCallback);
    return true;
  }

  /**
   * Used for both images and videos; the chooser lists every app that accepts ACTION_SEND for the
   * given MIME type.
   */
  void shareImage(Uri imageUri, String mimeType)
  {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
    sendIntent.setType(mimeType);
    startActivity(Intent.createChooser(sendIntent, getString(R.string.shareTitle)));
  }

  /********************
   * Manager Menu
   ********************/

@Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_launch, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case R.id.menuAbout:
        AboutDialogFragment dialog = new AboutDialogFragment();
        dialog.show(getSupportFragmentManager(), "About");
        break;

      case R.id.menuContact:
        // ACTION_PICK_ACTIVITY lets the user choose a mail app; the chosen intent returns as
        // REQUEST_MAIL data, and the subject, body and address are added there.
        try {
          String mail = getString(R.string.contact_addr);
          Uri uri = Uri.parse("mailto:" + mail);
          Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
          mailIntent.setData(uri);
          Intent launchIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
          launchIntent.putExtra(Intent.EXTRA_INTENT, mailIntent);
          startActivityForResult(launchIntent, REQUEST_MAIL);
        }
        catch(RuntimeException ex) {
          int[] id = new int[] {R.string.targetLaunchErr};
          Util.ShowToastMessage(this, id);
        }
        break;

      case R.id.menuRate:
        try {
          // Opens the store page for this package.
          Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName);
          Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(launchIntent);
        }
        catch(RuntimeException ex) {
          int[] id = new int[] {R.string.targetLaunchErr};
          Util.ShowToastMessage(this, id);
        }
        break;

      case R.id.menuConsentForm:
        // True means the form is shown even if consent is known, as long as the device is in or
        // may be in the EEA.
        requestConsentInfo(true);
        break;

      default:
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  public static class AboutDialogFragment extends AppCompatDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {

      FragmentActivity activity = getActivity();
      LayoutInflater inflater = activity.getLayoutInflater();
      View view = inflater.inflate(R.layout.dialog_about, null);

      TextView about = (TextView) view.findViewById(R.id.textAbout);
      LedManager manager = (LedManager) activity;
      // verName comes from onCreate and reads "???" when the package lookup failed.
      String message = getString(R.string.app_name) + "\n" +
                       "Version " + manager.verName + "\n" +
                       "By " + getString(R.string.developer_name);
      about.setText(message);

      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.aboutTitle);
      builder.setView(view);
      return builder.create();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data)
  {
    super.onActivityResult(request, result, data);
    // A cancelled or failed result does nothing for any request, including a LedSave run that did
    // not finish.
    if (result != RESULT_OK) {
      return;
    }

    switch (request) {
      case REQUEST_PLAY:
        if (interAd != null && interAd.isLoaded()) {
          interAd.show();
        }
        break;

      case REQUEST_VIDEO:
        // rewardBundle was set when the rewarded ad was shown and is kept across recreation by
        // onSaveInstanceState.
        int listPosition = rewardBundle.getInt("position");
        String pathName = rewardBundle.getString("videoPathName");
        boolean shared = rewardBundle.getBoolean("shared");

        String[] paths = new String[] {pathName};
        String[] types = new String[] {"video/mp4"};
        UriScanner scanner = new UriScanner(listPosition, shared, "video/*");
        // After the scan UriScanner stores the video URI at listPosition and, for a share, sends
        // it out.
        MediaScannerConnection.scanFile(this, paths, types, scanner);
        int[] id = new int[] {R.string.videoSaved};
        Util.ShowToastMessage(this, id);
        break;

      case REQUEST_MAIL:
        String[] mailAddress = new String[] {getString(R.string.contact_addr)};
        String subject = "Feedback On " + getString(R.string.app_name) + " ver " + verName;
        String content = GetDeviceInfo();

        try {
          // data is the intent that ACTION_PICK_ACTIVITY returned for the chosen mail app; it is
          // turned into a send intent here.
          data.setAction(Intent.ACTION_SEND);
          data.setType("text/plain");
          data.putExtra(Intent.EXTRA_EMAIL, mailAddress);
          data.putExtra(Intent.EXTRA_SUBJECT, subject);
          data.putExtra(Intent.EXTRA_TEXT, content);
          startActivity(data);
        }
        catch(RuntimeException ex) {
          int[] errId = new int[] {R.string.targetLaunchErr};
          Util.ShowToastMessage(this, errId);
        }
        break;
    }
  }

  /**
   * Receives the media-scan result for a saved image or video and writes the URI into the list for
   * mediaType at listPosition; when shared is set it then opens the share chooser.
   */
  class UriScanner implements MediaScannerConnection.OnScanCompletedListener
  {
    int listPosition;
    boolean shared;
    String mediaType;

    UriScanner(int listPosition, boolean shared, String mediaType)
    {
      this.listPosition = listPosition;
      this.shared = shared;
      this.mediaType = mediaType;
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
      LedManager owner = (LedManager) context;
      // The scan finishes asynchronously and may arrive after the activity is gone; in that case
      // nothing is written or shared.
      if (context == null || owner.isDestroyed) {
        return;
      }
      if (mediaType.equals("image/*")) {
        // A null scan URI stores the collection URI instead, which ContentUris.parseId rejects, so
        // a later share saves the image again rather than sharing a stale entry.
        Uri savedUri = uri != null ? uri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        SaveImageUri(context, savedUri, listPosition);
      }
      else if (mediaType.equals("video/*")) {
        Uri savedUri = uri != null ? uri : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        SaveVideoUri(context, savedUri, listPosition);
      }
      if (shared) {
        // Only a real scanned URI can be shared; the collection fallback is not sent.
        if (uri != null) {
          shareImage(uri, mediaType);
        }
        else {
          Util.ShowToastMessage(context, new int[] {R.string.imageUriErr});
        }
      }
    }
  }

  /**
   * Builds the body of the feedback mail; the leading blank lines leave room for the user's own
   * text above the device block.
   */
  private String GetDeviceInfo()
  {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    long maxHeap = Runtime.getRuntime().maxMemory();

    String deviceInfo = "\n\n\n\n\n";
    deviceInfo += "===== Device Info =====" +
        "\nDevice: " + "\n " + Build.MANUFACTURER + " " + Build.BRAND +
        "\n " + Build.PRODUCT + " " + Build.MODEL +
        "\nScreen: " + metrics.widthPixels + " / " + metrics.heightPixels + " / " + metrics.density +
        "\nAPI: " + Build.VERSION.SDK_INT +
        " (" + Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME + ")" +
        "\nMax heap: " + maxHeap +
        "\nPackage: " + "\n " + pkgName +
        "\nVersion: " + verName;
    return deviceInfo;
  }

  /********************
   * Manager Data
   ********************/

  //-- new drawing will be saved to filesDir and its id added to the head of the list
  //-- return the error ids from Drawing.writeData()
  static int[] saveSetting(Context context, String newFileId, Drawing newDrawing)
  {
    // Prepends, so a new drawing always takes list position 0 and older ones move down by one.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();

    // add the new file to setting.drawingList at the head
    String oldList = preferences.getString("drawingList", "");
    String newList = newFileId + " " + oldList;
    editor.putString("drawingList", newList);
    editor.putBoolean("isDrawingListUpdated", true);
    // commit writes synchronously, so the list and the update flag are stored before the drawing
    // file is written.
    editor.commit();

    // Each drawing file is named drawFileName + id + ".dat"; readers and removeSetting build the
    // same name.
    String filename = context.getString(R.string.drawFileName) + newFileId + ".dat";
    return Drawing.writeData(context, filename, newDrawing);
  }

  //-- will return null if the list is empty
  static String[] getDrawingList(Context context)
  {
    // Reading clears isDrawingListUpdated, so MainFragment.onResume rebuilds its adapter only
    // after a save or remove that follows this read.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("isDrawingListUpdated", false);
    editor.commit();

    String drawingList = preferences.getString("drawingList", "");
    // An empty list is null rather than an empty array; removing the last drawing stores "", which
    // also ends here.
    if (drawingList.equals("")) {
      return null;
    }

    return drawingList.split(LIST_SEPARATOR);
  }

  static boolean isDrawingListFull(Context context)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String drawingList = preferences.getString("drawingList", "");

    // For example, "5 4 3 2 1 " splits into five ids, which reaches DRAW_COUNT_MAX.
    return !drawingList.isEmpty() && drawingList.split(LIST_SEPARATOR).length >= DRAW_COUNT_MAX;
  }

  static boolean isDrawingListUpdated(Context context)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Defaults to true, so before any write the first check reports an update.
    return preferences.getBoolean("isDrawingListUpdated", true);
  }

  //-- remove an item from the list and the file
  static void removeSetting(Context context, String removeId)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    String oldList = preferences.getString("drawingList", null);

    if (oldList != null) {
      String newList = "";
      String[] drawingList = oldList.split(LIST_SEPARATOR);

      for (String drawId : drawingList) {
        if (!drawId.equals(removeId)) {
          newList += drawId + " ";
        }
      }
      editor.putString("drawingList", newList);
      editor.putBoolean("isDrawingListUpdated", true);
      editor.commit();
    }

    String filename = context.getString(R.string.drawFileName) + removeId + ".dat";
    context.deleteFile(filename);
  }

  /**
   * Fills the list with idCount copies of the image collection URI, but only when no list is
   * stored, so existing per-drawing URIs are kept.
   */
  static void InitImageUri(Context context, int idCount)
  {
    int count;
    Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String imageUriList = preferences.getString("imageUriList", "");

    if (imageUriList.isEmpty()) {
      for (count = 0; count < idCount; count++) {
        imageUriList += imageUri + " ";
      }
      preferences.edit().putString("imageUriList", imageUriList).apply();
    }
  }

  /**
   * Prepends so that index 0 matches the newest drawing, which saveSetting also puts at the head.
   */
  static void AddImageUri(Context context, Uri imageUri)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    String oldStuff = preferences.getString("imageUriList", "");
    editor.putString("imageUriList", imageUri.toString() + " " + oldStuff);
    editor.apply();
  }

  /**
   * Returns the image collection URI when the list is empty or the position is out of range;
   * callers treat that URI as "no saved image" because ContentUris.parseId fails on it.
   */
  static Uri GetImageUri(Context context, int listPosition)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String imageUriList = preferences.getString("imageUriList", "");
    Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    if (!imageUriList.isEmpty()) {
      String[] uriList = imageUriList.split(" ");
      if (listPosition >= 0 && listPosition < uriList.length) {
        imageUri = Uri.parse(uriList[listPosition]);
      }
    }
    return imageUri;
  }

  /**
   * Replaces one entry and rewrites the whole list; an out-of-range position leaves every entry as
   * it was. An empty stored list splits into one empty entry, so position 0 still gets replaced.
   */
  static void SaveImageUri(Context context, Uri replaceUri, int listPosition)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    String oldStuff = preferences.getString("imageUriList", "");
    String[] imageUriList = oldStuff.split(" ");

    if (listPosition >= 0 && listPosition < imageUriList.length) {
      imageUriList[listPosition] = replaceUri.toString();
    }

    String newStuff = "";
    for (String imageUri : imageUriList) {
      newStuff += imageUri + " ";
    }
    editor.putString("imageUriList", newStuff);
    editor.apply();
  }

  /**
   * Drops the entry at listPosition so that later entries shift up, keeping the positions lined up
   * with the drawing list after a removal.
   */
  static void RemoveImageUri(Context context, int listPosition)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    String oldStuff = preferences.getString("imageUriList", "");
    String[] imageUriList = oldStuff.split(" ");
    String newStuff = "";
    int count;

    for (count = 0; count < imageUriList.length; count++) {
      if (count != listPosition) {
        newStuff += (imageUriList[count] + " ");
      }
    }
    editor.putString("imageUriList", newStuff);
    editor.apply();
  }

  /**
   * Same as InitImageUri but for videos, using the video collection URI.
   */
  static void InitVideoUri(Context context, int idCount)
  {
    int count;
    Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String videoUriList = preferences.getString("videoUriList", "");

    if (videoUriList.isEmpty()) {
      for (count = 0; count < idCount; count++) {
        videoUriList += videoUri + " ";
      }
      preferences.edit().putString("videoUriList", videoUriList).apply();
    }
  }

  /**
   * Prepends in the same way as AddImageUri, so positions follow the drawing list order.
   */
  static void AddVideoUri(Context context, Uri videoUri)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    String oldStuff = preferences.getString("videoUriList", "");
    editor.putString("videoUriList", videoUri.toString() + " " + oldStuff);
    editor.apply();
  }

  /**
   * Falls back to the video collection URI, which makes a share save the video first.
   */
  static Uri GetVideoUri(Context context, int listPosition)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String videoUriList = preferences.getString("videoUriList", "");
    Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    if (!videoUriList.isEmpty()) {
      String[] uriList = videoUriList.split(" ");
      if (listPosition >= 0 && listPosition < uriList.length) {
        videoUri = Uri.parse(uriList[listPosition]);
      }
    }
    return videoUri;
  }

  /**
   * Same replace-and-rewrite as SaveImageUri, applied to the video list.
   */
  static void SaveVideoUri(Context context, Uri replaceUri, int listPosition)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    String oldStuff = preferences.getString("videoUriList", "");
    String[] videoUriList = oldStuff.split(" ");

    if (listPosition >= 0 && listPosition < videoUriList.length) {
      videoUriList[listPosition] = replaceUri.toString();
    }

    String newStuff = "";
    for (String videoUri : videoUriList) {
      newStuff += videoUri + " ";
    }
    editor.putString("videoUriList", newStuff);
    editor.apply();
  }

  /**
   * Same removal as RemoveImageUri, applied to the video list.
   */
  static void RemoveVideoUri(Context context, int listPosition)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    String oldStuff = preferences.getString("videoUriList", "");
    String[] videoUriList = oldStuff.split(" ");
    String newStuff = "";
    int count;

    for (count = 0; count < videoUriList.length; count++) {
      if (count != listPosition) {
        newStuff += (videoUriList[count] + " ");
      }
    }
    editor.putString("videoUriList", newStuff);
    editor.apply();
  }

  //-- upgrade a drawing of an older data version to version 300
  static void updateDrawingVersion(Context context, Drawing drawing)
  {
    // Readers pass a null drawing on read failure, so the upgrade is skipped and the caller
    // reports the error.
    if (drawing == null) {
      return;
    }

    switch (drawing.version)
    {
      case 100:
        // 1. font Id update and rowCount update and playId update
        int fontId = FONT100_UPDATE[drawing.textFont];
        drawing.textFont = fontId;
        float[] dotSize = Drawing.getFontMetrics(context, fontId);
        // The row count is derived from the new font's metrics, element [1].
        drawing.rowCount = (int) dotSize[1];

        // playId packed a motion group and a motion index: a playId of MOTION_COUNT + 2 gives
        // idGroup 2 and id 2.
        int idGroup = (drawing.playId / Led.MOTION_COUNT) + 1;
        int id = drawing.playId % Led.MOTION_COUNT;

        if (idGroup == Led.BLINK) {
          drawing.blinkId = id;
          drawing.blinkSpeed = drawing.playSpeed;
          drawing.scrollSpeed = Led.SCROLL_TYP;
        }
        else if (idGroup == Led.SCROLL) {
          drawing.scrollId = id;
          drawing.scrollSpeed = drawing.playSpeed;
          drawing.blinkSpeed = Led.BLINK_TYP;
        }

        // No break follows, so version 100 falls through to case 200 and both end at 300; later
        // versions pass through unchanged.
        drawing.version = 300;

    case 200:
        // 1. backColor update and others
        drawing.version = 300;
    }
  }

  /********************
   * Fragment Manager
   ********************/

  public static class MainFragment extends ListFragment
  {
    /**
     * Set in onActivityCreated and cast to LedManager by the click handlers, so the fragment
     * assumes it is hosted by LedManager.
     */
    Context context;
    /**
     * Stays null when no drawings are stored; setListAdapter then gets null and only the header
     * row appears.
     */
    DrawingAdapter drawingAdapter;

    @Override
    public void onActivityCreated(Bundle instanceState)
    {
      super.onActivityCreated(instanceState);
      context = getContext();

      int height = getResources().getDimensionPixelSize(R.dimen.listHeight);
      TextView header = new TextView(context);
      // The "+" header takes list position 0, so a drawing at list position p uses index p - 1 in
      // the URI lists.
      header.setHeight(height / 2);
      header.setText("+");
      header.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3.0f);
      header.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);

      ListView listView = getListView();
      listView.addHeaderView(header);
      listView.setOnItemClickListener(drawingClick);
      registerForContextMenu(listView);

      String[] drawingListId = getDrawingList(context);
      if (drawingListId != null && drawingListId.length > 0) {
        // Gives a list of default URIs for each existing drawing the first time, so the position
        // lookups have entries to index.
        InitImageUri(context, drawingListId.length);
        InitVideoUri(context, drawingListId.length);

        LinkedList<String> drawListIdStr = new LinkedList<String>(Arrays.asList(drawingListId));
        drawingAdapter = new DrawingAdapter(context, drawListIdStr);
      }
      setListAdapter(drawingAdapter);
    }

    @Override
    public void onResume()
    {
      super.onResume();

      // The flag is set by saveSetting and removeSetting; getDrawingList clears it again. Without
      // a change the adapter is only refreshed, so images saved meanwhile can be redrawn.
      if (isDrawingListUpdated(context))
      {
        String[] newDrawingListId = getDrawingList(context);
        if (newDrawingListId != null && newDrawingListId.length > 0) {
          LinkedList<String> drawListIdStr = new LinkedList<String>(Arrays.asList(newDrawingListId));
          drawingAdapter = new DrawingAdapter(context, drawListIdStr);
        }
        setListAdapter(drawingAdapter);
      }
      else if (drawingAdapter != null) {
        drawingAdapter.notifyDataSetChanged();
      }
    }

    /********************
     * Main Click Handler
     ********************/

    AdapterView.OnItemClickListener drawingClick = new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        LedManager owner = (LedManager) context;
        String pkgName = context.getPackageName();
        // The header reports ITEM_VIEW_TYPE_HEADER_OR_FOOTER and drawing rows report view type 0.
        int listId = parent.getAdapter().getItemViewType(position);

        if (listId == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) { // header item: new drawing
          if (isDrawingListFull(context)) {
            Toast.makeText(context, R.string.drawingListFull, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(context, MainEdit.class);
            // Passes the current ad state to MainEdit along with the new-drawing request.
            intent.putExtra(pkgName + ".adMobInited", owner.adMobInited);
            intent.putExtra(pkgName + ".hasAdMobExtra", owner.hasAdMobExtra);
            startActivity(intent);
          }
        }
        else if (listId == 0) { // drawing item
          owner.interAdLoadAd();
          // Two slots for error ids filled by Drawing.readData and shown by Util.ShowToastMessage.
          int[] errId = new int[2];
          String drawIdName = (String) parent.getItemAtPosition(position);
          String filename = context.getString(R.string.drawFileName) + drawIdName + ".dat";
          Drawing drawing = Drawing.readData(context, filename, errId);
          updateDrawingVersion(context, drawing);
          if (drawing == null) {
            Util.ShowToastMessage(context, errId);
          }
          else {
            owner.startLedPlay(drawing, drawing.isPlaying);
          }
        }
      }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Position 0 is the header, which gets no drawing actions.
      if (contextMenuInfo.position > 0) {
        FragmentActivity activity = getActivity();
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.drawing_action, menu);
      }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
      LedManager owner = (LedManager) context;
      owner.interAdLoadAd();

      AdapterView.AdapterContextMenuInfo contextInfo =
          (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
      String pkgName = context.getPackageName();
      ListView listView = getListView();
      String drawIdName = (String) listView.getItemAtPosition(contextInfo.position);
      int[] errId = new int[2];

      String filename = getString(R.string.drawFileName) + drawIdName + ".dat";
      // The drawing is read before the switch for every action, so a read error is shown by the
      // toast at the end when an action breaks on null.
      Drawing drawing = Drawing.readData(context, filename, errId);
      updateDrawingVersion(context, drawing);

      switch (menuItem.getItemId()) {
        case R.id.drawingEdit:
          if (drawing == null) {
            break;
          }

          Intent intent = new Intent(context, MainEdit.class);
          intent.putExtra(pkgName + ".drawing", drawing);
          intent.putExtra(pkgName + ".drawIdName", drawIdName);
          // MainEdit gets the index without the header, which matches the URI lists.
          intent.putExtra(pkgName + ".listPosition", contextInfo.position - 1);
          intent.putExtra(pkgName + ".adMobInited", owner.adMobInited);
          intent.putExtra(pkgName + ".hasAdMobExtra", owner.hasAdMobExtra);
          startActivity(intent);
          return true;

        case R.id.drawingRemove:
          Bundle bundle = new Bundle();
          // The raw list position, header included, is passed because removeFile reads the row
          // through getItemAtPosition and subtracts one itself.
          bundle.putInt("position", contextInfo.position);
          AppCompatDialogFragment dialog = new RemoveDialogFragment();
          dialog.setArguments(bundle);
          dialog.show(getChildFragmentManager(), "Remove");
          return true;

        case R.id.drawingShow:
          if (drawing == null) {
            break;
          }
          owner.startLedPlay(drawing, false);
          return true;

        case R.id.drawingPlay:
          if (drawing == null) {
            break;
          }
          owner.startLedPlay(drawing, true);
          return true;

        case R.id.drawingSave:
          if (drawing == null) {
            break;
          }
          if (!Util.isStorageDeviceAvailable()) {
            errId[0] = R.string.storeDeviceNotAvailable;
            break;
          }
          // A missing permission ends the action silently; the permission prompt has been started
          // and the user must pick the action again.
          if (!owner.checkWritePermission()) {
            return true;
          }
          if (owner.saveLedImage(contextInfo.position - 1, drawing, false, errId)) {
            return true;
          }
          break;

        case R.id.drawingShare:
          if (drawing == null) {
            break;
          }
          if (!Util.isStorageDeviceAvailable()) {
            errId[0] = R.string.storeDeviceNotAvailable;
            break;
          }
          if (!owner.checkWritePermission()) {
            return true;
          }

          // A stored URI with a numeric id is shared directly; the collection fallback makes
          // parseId throw and keeps id at -1, which saves a new image with shared=true so that
          // UriScanner shares it after the scan.
          Uri imageUri = GetImageUri(context, contextInfo.position - 1);
          long id = -1;
          try {
            id = ContentUris.parseId(imageUri);
          }
          catch (RuntimeException e) {
          }

          if (id == -1) {
            if (owner.saveLedImage(contextInfo.position - 1, drawing, true, errId)) {
              return true;
            }
          }
          else {
            owner.shareImage(imageUri, "image/*");
            return true;
          }
          break;

        case R.id.drawingSaveVideo:
          if (drawing == null) {
            break;
          }
          if (!Util.isStorageDeviceAvailable()) {
            errId[0] = R.string.storeDeviceNotAvailable;
            break;
          }
          if (!owner.checkWritePermission()) {
            return true;
          }
          if (owner.requestSaveVideo(contextInfo.position - 1, drawing, false, errId)) {
            return true;
          }
          break;

        case R.id.drawingShareVideo:
          if (drawing == null) {
            break;
          }
          if (!Util.isStorageDeviceAvailable()) {
            errId[0] = R.string.storeDeviceNotAvailable;
            break;
          }
          if (!owner.checkWritePermission()) {
            return true;
          }

          // Same rule for video: with no stored video the save flow starts with shared=true, so
          // the video is shared once LedSave returns and the scan is done.
          Uri videoUri = GetVideoUri(context, contextInfo.position - 1);
          id = -1;
          try {
            id = ContentUris.parseId(videoUri);
          }
          catch (RuntimeException e) {
          }

          if (id == -1) {
            if (owner.requestSaveVideo(contextInfo.position - 1, drawing, true, errId)) {
              return true;
            }
          }
          else {
            owner.shareImage(videoUri, "video/*");
            return true;
          }
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }

      // Every case that breaks ends here and toasts whatever errId holds, either from readData,
      // the storage check or the save helpers.
      Util.ShowToastMessage(context, errId);
      return true;
    }

    /**
     * listPosition includes the header row. The drawing file, the id list entry and the two URI
     * entries at listPosition - 1 are removed together, so all lists stay lined up.
     */
    void removeFile(int listPosition)
    {
      ListView listView = getListView();
      String drawIdName = (String) listView.getItemAtPosition(listPosition);
      if (drawIdName == null) {
        int[] errId = new int[] { R.string.removeFailed };
        Util.ShowToastMessage(context, errId);
        return;
      }

      removeSetting(context, drawIdName);
      RemoveImageUri(context, listPosition - 1);
      RemoveVideoUri(context, listPosition - 1);
      drawingAdapter.remove(drawIdName);
      drawingAdapter.notifyDataSetChanged();
    }

    /**
     * Shown through getChildFragmentManager so that getParentFragment returns the MainFragment
     * that owns the list.
     */
    public static class RemoveDialogFragment extends AppCompatDialogFragment {

      @Override
      public Dialog onCreateDialog(Bundle savedState) {

        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_remove, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle(R.string.removeDialogTitle);
        builder.setPositiveButton(android.R.string.ok, fileRemover);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
      }

      DialogInterface.OnClickListener fileRemover = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          MainFragment fragment = (MainFragment) getParentFragment();
          // The "position" argument is the raw list position with the header, as set in
          // onContextItemSelected.
          int listPosition = getArguments().getInt("position");
          fragment.removeFile(listPosition);
        }
      };
    }
  }
}
