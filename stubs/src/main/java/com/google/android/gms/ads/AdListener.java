/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ads and
 * reaches no server. Loads finish on the main looper, as the real SDK reports them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
