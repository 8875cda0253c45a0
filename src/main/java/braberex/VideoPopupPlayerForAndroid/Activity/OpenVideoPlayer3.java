/*
 * Reopens the VideoPlayer3 popup: it stops a running instance, sets resumeFlag, starts the service
 * again and closes without drawing anything of its own.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

/**
 * Target of VideoPlayer3's notification: brings the popup back and finishes at once.
 */
public class OpenVideoPlayer3 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A service still open is playing on as audio; it is stopped so a new one builds the popup.
        if (VideoPlayer3.instance != null) {
            stopService(new Intent(this, VideoPlayer3.class));
        }
        // 600 tells the new service to restore the saved index and subtitle flags.
        VideoPlayer3.resumeFlag = 600;
        // resumeFlag is set before the start, so the flag is in place when the fresh service
        // begins.
        startService(new Intent(this, VideoPlayer3.class));
        // Finishing right away leaves no screen of this activity behind.
        finish();
    }
}
