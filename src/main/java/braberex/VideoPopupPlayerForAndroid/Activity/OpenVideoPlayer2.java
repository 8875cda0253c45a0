/*
 * Reopens the VideoPlayer2 popup: it stops any instance still running, sets that service's static
 * restore flag, starts it again and then closes without showing a layout.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

/**
 * Target of VideoPlayer2's notification: brings the popup back and finishes at once.
 */
public class OpenVideoPlayer2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A service still open is playing on as audio; it is stopped so a new one builds the popup.
        if (VideoPlayer2.serviceInstance != null) {
            stopService(new Intent(this, VideoPlayer2.class));
        }
        // 400 tells the new service to restore the saved index and subtitle flags.
        VideoPlayer2.savedState = 400;
        // The flag is written before the start, so the new service already sees it when it begins.
        startService(new Intent(this, VideoPlayer2.class));
        // No content view is set and the activity finishes at once, so nothing of it stays
        // visible.
        finish();
    }
}
