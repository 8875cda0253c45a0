/*
 * Brings the VideoPlayerMain popup back by setting its static restore flag and sending a "popup"
 * start request. Unlike the other three, it does not stop a running service first.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

/**
 * Target of VideoPlayerMain's notification: brings the popup back and finishes at once.
 */
public class OpenVideoPlayerMain extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 2000 asks onStartCommand to restore the minimized popup.
        VideoPlayerMain.savedServiceState = 2000;
        Intent intent = new Intent(this, VideoPlayerMain.class);
        intent.putExtra("mode", "popup");
        // If the service is already running, startService delivers one more onStartCommand to it
        // rather than creating a new instance.
        startService(intent);
        // Closed at once; this activity has no layout.
        finish();
    }
}
