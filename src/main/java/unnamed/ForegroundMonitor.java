/*
 * Listens for the system broadcast sent when system dialogs close and passes its reason extra on
 * to a PlaybackCallback. A reason of "homekey" calls refreshPlayer and "recentapps" calls
 * onHidden. Callers set the callback and call start to register with the stored context, then call
 * stop to unregister.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Watches the close-system-dialogs broadcast for Home and recent apps presses
public class ForegroundMonitor extends BroadcastReceiver {

    public final Context context;
    public PlaybackCallback callback;
    /**
     * Tracks whether start registered this receiver, so stop unregisters it at most once.
     */
    public boolean registered;

    public ForegroundMonitor(Context context) {
        this.context = context;
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    public void start() {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        registered = true;
    }

    // Safe to call when not started.
    public void stop() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts are ignored when they have no reason extra or arrive before a callback is
        // set, and any other reason does nothing.
        String reason = intent.getStringExtra("reason");
        if (callback == null || reason == null)
            return;

        if (reason.equals("homekey")) {
            callback.refreshPlayer();
        } else if (reason.equals("recentapps")) {
            callback.onHidden();
        }
    }
}
