/*
 * Click listener that passes every click to Splash.handleButtonClick for the Splash it was built
 * with, whichever view was clicked.
 */
package unnamed;

import android.view.View;

import braberex.VideoPopupPlayerForAndroid.Activity.Splash;

// Splash Button Listener
public class SplashButtonListener implements View.OnClickListener {

    public final Splash splash;

    public SplashButtonListener(Splash splash) {
        this.splash = splash;
    }

    @Override
    public void onClick(View v) {
        Splash.handleButtonClick(splash);
    }
}
