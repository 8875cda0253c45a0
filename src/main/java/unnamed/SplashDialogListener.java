/*
 * Dialog button listener that forwards every click, whatever the button index, to
 * onDialogConfirmed on the Splash it holds.
 */
package unnamed;

import android.content.DialogInterface;

import braberex.VideoPopupPlayerForAndroid.Activity.Splash;

// Splash Dialog Listener
public class SplashDialogListener implements DialogInterface.OnClickListener {

    public final Splash splash;

    public SplashDialogListener(Splash splash) {
        this.splash = splash;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        splash.onDialogConfirmed();
    }
}
