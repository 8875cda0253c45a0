// Stand-in for the ad service, not the real SDK: only what this app's code calls.
package com.facebook.ads;

import android.content.Context;

// Full-screen ad that never loads; show() shows nothing.
public class InterstitialAd {

    private boolean adLoaded;

    public InterstitialAd(Context context, String placementId) {
    }

    /**
     * Does nothing; the real InterstitialAd requests an ad here.
     */
    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    // For tests only: marks the ad as loaded, so the app takes its loaded-ad path.
    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    public void show() {
    }
}
