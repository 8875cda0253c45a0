// Stand-in for the ad service, not the real SDK: only what this app's code calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

// Banner view that never has an ad: it stays empty and each load reports "no fill".
public class AdView extends View implements Ad {

    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    // No ad ever fills the banner, so it takes no room below the screen's content.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Fails every load at once on this thread; the real AdView fetches ads asynchronously.
     */
    public void loadAd() {
        if (adListener != null) {
            adListener.onError(this, new AdError(1, "No fill"));
        }
    }
}
