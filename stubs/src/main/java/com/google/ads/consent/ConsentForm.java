/*
 * Stand-in for the Google consent SDK, which no registry here serves: it reaches no server. It
 * keeps the status of the user's last choice on the device (UNKNOWN before any), cannot learn
 * where the user is (so the location counts as unknown), and its form is a plain dialog.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalized;
    private final boolean nonPersonalized;
    private ConsentStatus choice;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalized = builder.personalized;
        nonPersonalized = builder.nonPersonalized;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onConsentFormLoaded();
        });
    }

    /** Shows the enabled options; the choice is kept and reported when the dialog closes. */
    public void show() {
        ConsentInformation information = ConsentInformation.getInstance(context);
        choice = information.getStatus();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("Ads");
        if (personalized) {
            dialog.setPositiveButton("Personalized ads", (d, which) -> choice = ConsentStatus.PERSONALIZED);
        }
        if (nonPersonalized) {
            dialog.setNegativeButton("Non-personalized ads",
                    (d, which) -> choice = ConsentStatus.NON_PERSONALIZED);
        }
        dialog.setOnDismissListener(d -> {
            information.setStatus(choice);
            if (listener != null) listener.onConsentFormClosed(choice, false);
        });
        dialog.show();
        if (listener != null) listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;

        public Builder(Context context, URL privacyPolicy) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
