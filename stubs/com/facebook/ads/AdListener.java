// Stand-in for the ad service, not the real SDK: only what this app's code calls.
package com.facebook.ads;

// Callbacks of a banner; the stand-in only ever calls onError.
public interface AdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
