/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ads and
 * reaches no server. Loads finish on the main looper, as the real SDK reports them.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static final long LOAD_MILLIS = 100; // a load takes a moment, as over the network

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        handler.postDelayed(() -> {
            loading = false;
            loaded = true;
        }, LOAD_MILLIS);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /** A shown ad is used up, and closes at once. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(() -> {
            if (adListener != null) adListener.onAdClosed();
        });
    }
}
