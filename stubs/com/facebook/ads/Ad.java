// Stand-in for the ad service, not the real SDK: only what this app's code calls.
package com.facebook.ads;

// Anything that reports to an AdListener.
public interface Ad {
}
