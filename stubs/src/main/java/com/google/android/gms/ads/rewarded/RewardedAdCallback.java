/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ads and
 * reaches no server. Loads finish on the main looper, as the real SDK reports them.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
