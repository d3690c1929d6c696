/*
 * Exercises LedManager's options menu: About, Contact, Rate and the consent form. Each test starts
 * the manager with AppDriver.startManager, which has already picked the negative choice on the
 * consent form. It then clicks one menu item and checks the dialog or intent that comes out.
 */
package com.melteto.LedTextDisplay;

import static com.melteto.LedTextDisplay.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LedManagerMenuTest {

    @Test
    public void aboutShowsNameVersionAndDeveloper() {
        LedManager manager = startManager().get();
        shadowOf(manager).clickMenuItem(R.id.menuAbout);
        idle();
        // About is a DialogFragment tagged "About". Its text puts app name, version and developer
        // on three lines.
        TextView about = dialog(manager, "About").getDialog().findViewById(R.id.textAbout);
        assertEquals(text(R.string.app_name) + "\nVersion 1.0\nBy " + text(R.string.developer_name),
                about.getText().toString());
    }

    @Test
    public void contactPicksAnAppAndSendsItTheMailWithDeviceInfo() {
        LedManager manager = startManager().get();
        shadowOf(manager).clickMenuItem(R.id.menuContact);
        // Contact first starts a pick-activity request that wraps a mailto intent for the contact
        // address.
        Intent pick = nextStarted(manager);
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent mail = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + text(R.string.contact_addr), mail.getDataString());

        // The result carries the chosen component. The follow-up send must target that exact
        // class, with the contact address, a subject naming app and version, and a body listing
        // the package.
        Intent picked = new Intent().setComponent(new ComponentName("com.mail", "com.mail.Send"));
        shadowOf(manager).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent sent = nextStarted(manager);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.mail.Send", sent.getComponent().getClassName());
        assertArrayEquals(new String[] { text(R.string.contact_addr) },
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback On " + text(R.string.app_name) + " ver 1.0",
                sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Package: \n " + manager.getPackageName()));
    }

    @Test
    public void rateOpensTheStorePage() {
        LedManager manager = startManager().get();
        shadowOf(manager).clickMenuItem(R.id.menuRate);
        Intent rate = nextStarted(manager);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens a view intent whose URI ends with the details query for this package.
        assertTrue(rate.getDataString().endsWith("details?id=" + manager.getPackageName()));
    }

    @Test
    public void consentFormAsksAgainAndTheChoiceReachesTheAds() {
        LedManager manager = startManager().get();
        // After startManager's negative choice hasAdMobExtra is true. Picking the positive button
        // on the reopened form must clear it.
        assertTrue(manager.hasAdMobExtra);
        shadowOf(manager).clickMenuItem(R.id.menuConsentForm);
        idle();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(manager.hasAdMobExtra);
    }
}
