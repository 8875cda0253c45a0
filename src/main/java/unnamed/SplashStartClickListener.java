/*
 * Start-button handler for the splash screen. With a loaded interstitial ad, it shows a loading
 * dialog and runs SplashAdShowTask two seconds later; otherwise it calls proceed at once.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

import braberex.VideoPopupPlayerForAndroid.Activity.Splash;

// Splash Start Click Listener
public class SplashStartClickListener implements View.OnClickListener {

    public final Splash splash;

    public SplashStartClickListener(Splash splash) {
        this.splash = splash;
    }

    @Override
    public void onClick(View view) {
        if (Splash.getInterstitialAd(splash) != null && Splash.getInterstitialAd(splash).isAdLoaded()) {
            splash.showLoadingDialog();
            // The no-argument Handler binds to the calling thread's looper, so the task runs on
            // the same UI thread as this click.
            new Handler().postDelayed(new SplashAdShowTask(this), 2000L);
        } else {
            splash.proceed();
        }
    }
}
