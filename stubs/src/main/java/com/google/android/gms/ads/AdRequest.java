/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ads and
 * reaches no server. Loads finish on the main looper, as the real SDK reports them.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
