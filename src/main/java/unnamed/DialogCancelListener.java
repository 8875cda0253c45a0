/*
 * Dialog button listener that cancels the clicked dialog whatever the button index, holding the
 * Splash it was built for.
 */
package unnamed;

import android.content.DialogInterface;

import braberex.VideoPopupPlayerForAndroid.Activity.Splash;

// Dialog Cancel Listener
public class DialogCancelListener implements DialogInterface.OnClickListener {

    public final Splash splash;

    public DialogCancelListener(Splash splash) {
        this.splash = splash;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
