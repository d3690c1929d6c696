/*
 * Stand-in for the Google consent SDK, which no registry here serves: it reaches no server. It
 * keeps the status of the user's last choice on the device (UNKNOWN before any), cannot learn
 * where the user is (so the location counts as unknown), and its form is a plain dialog.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFERENCES = "consent_stand_in";
    private static final String STATUS = "status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    ConsentStatus getStatus() {
        return ConsentStatus.valueOf(preferences.getString(STATUS, ConsentStatus.UNKNOWN.name()));
    }

    void setStatus(ConsentStatus status) {
        preferences.edit().putString(STATUS, status.name()).apply();
    }
}
