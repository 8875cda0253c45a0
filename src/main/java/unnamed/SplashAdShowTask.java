/*
 * Delayed step of the splash start click: it dismisses the loading dialog, runs proceed on the
 * Splash, then shows the loaded interstitial ad.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Activity.Splash;

public class SplashAdShowTask implements Runnable {

    public final SplashStartClickListener owner;

    public SplashAdShowTask(SplashStartClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.splash.loadingDialog.dismiss();
        owner.splash.proceed();
        Splash.getInterstitialAd(owner.splash).show();
    }
}
