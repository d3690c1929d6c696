/*
 * Finds the app's launcher activity the way a home screen would and starts LedManager with that
 * intent through Robolectric. It lets queued main-thread work run, then draws the window's decor
 * view into a bitmap and saves it as a PNG. It asserts nothing: its only outputs are the file and
 * a printed path.
 */
package com.melteto.LedTextDisplay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the phone's launcher does, under Robolectric, and writes a PNG of the screen
 * to target/LedManager.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first matching activity; with no launcher entry it throws and the run
        // fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LedManager manager = Robolectric.buildActivity(LedManager.class, launcher).setup().get();
        // Idling the main looper first lets posted work finish before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = manager.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The system property ledtext.outDir, when set, replaces the default folder target. The
        // folder must already exist, since nothing here creates it and FileOutputStream fails
        // without it.
        File png = new File(System.getProperty("ledtext.outDir", "target"), "LedManager.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
