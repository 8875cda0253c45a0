/*
 * Banner ad listener for BucketActivity that only acts on load errors, by logging them; the
 * loaded, clicked and impression callbacks are left empty.
 */
package unnamed;

import android.util.Log;

import braberex.VideoPopupPlayerForAndroid.Activity.BucketActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

// Facebook Banner Ad Listener
public class BannerAdListener implements AdListener {

    public final BucketActivity activity;

    public BannerAdListener(BucketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // The message and the numeric code are joined with a space, so one log line carries both.
        Log.e("Banner Error:: ", error.getErrorMessage() + " " + error.getErrorCode());
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
