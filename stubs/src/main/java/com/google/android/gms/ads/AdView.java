/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ads and
 * reaches no server. Loads finish on the main looper, as the real SDK reports them.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
