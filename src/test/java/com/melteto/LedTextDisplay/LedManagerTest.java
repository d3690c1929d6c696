/*
 * Starts LedManager by hand, without AppDriver.startManager, to see the first screen before any
 * consent choice. The list holds only the "+" row, and ads are not initialized until the form is
 * answered.
 */
package com.melteto.LedTextDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melteto.LedTextDisplay.AppDriver.idle;
import static com.melteto.LedTextDisplay.AppDriver.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LedManagerTest {

    @Test
    public void firstStartShowsPlusRowAndConsentChoiceLoadsAds() {
        // Idling before and after setup runs queued main-looper work and frames, advancing the
        // clock so endless animations cannot stall.
        idle();
        LedManager manager = Robolectric.buildActivity(LedManager.class).setup().get();
        idle();

        ListView list = manager.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        TextView header = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("+", header.getText().toString());

        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertFalse(manager.adMobInited);
        // This negative button is the same choice startManager makes. The 200 ms on the clock let
        // both ads finish loading.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(200);

        assertTrue(manager.adMobInited);
        assertTrue(manager.hasAdMobExtra);
        assertTrue(manager.interAd.isLoaded());
        assertTrue(manager.rewardedAd.isLoaded());
    }
}
