// Stand-in for the ad service, not the real SDK: only what this app's code calls.
package com.facebook.ads;

// Banner sizes; the stand-in banner ignores its size.
public enum AdSize {
    BANNER_HEIGHT_50
}
