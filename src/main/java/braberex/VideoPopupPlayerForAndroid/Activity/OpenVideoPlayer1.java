/*
 * Reopens the VideoPlayer1 popup: it stops any running instance, sets the static restore flag,
 * starts the service afresh and closes without showing a layout.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

/**
 * Target of VideoPlayer1's notification: brings the popup back and finishes at once.
 */
public class OpenVideoPlayer1 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A service still open is playing on as audio; it is stopped so a new one builds the popup.
        if (VideoPlayer1.instance != null) {
            stopService(new Intent(this, VideoPlayer1.class));
        }
        // 200 tells the new service to restore the saved index and subtitle flags.
        VideoPlayer1.savedState = 200;
        // The flag is set before the start, so it is in place when the new service begins.
        startService(new Intent(this, VideoPlayer1.class));
        // Finished at once with no content view, so nothing of this activity stays visible or on
        // the back stack.
        finish();
    }
}
