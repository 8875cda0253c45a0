/*
 * Each test works on the Robolectric application in app. The time and progress helpers are called
 * directly, and settings are written to the app's default SharedPreferences. The keyguard is set
 * through its shadow, and Home and Recents are sent as close-system-dialogs broadcasts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Rules the popups rest on: time labels, progress conversions, settings, lock check, Home watch
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void formatTimeAtMinuteAndHourEdges() {
        TimeFormatter f = new TimeFormatter();
        assertEquals("0:00", f.formatTime(0));
        // Seconds truncate, so 59999 ms is still 0:59; the hour field appears only from 3600000
        // ms, and 36065000 ms is 10 h 1 min 5 s.
        assertEquals("0:59", f.formatTime(59999));
        assertEquals("59:59", f.formatTime(3599999));
        assertEquals("1:00:00", f.formatTime(3600000));
        assertEquals("10:01:05", f.formatTime(36065000));
    }

    @Test
    public void progressConversionsAtEndsAndForLongVideo() {
        TimeFormatter f = new TimeFormatter();
        // A zero duration must give 0 rather than divide by zero.
        assertEquals(0, f.getProgressPercentage(5000, 0));
        assertEquals(25, f.getProgressPercentage(1500, 6000));
        assertEquals(0, f.progressToTime(0, 30000000));
        // 100 times 30000000 is beyond int range, so these cases hold only if the product is not
        // formed in int.
        assertEquals(15000000, f.progressToTime(50, 30000000));
        assertEquals(30000000, f.progressToTime(100, 30000000));
    }

    @Test
    public void settingsDefaultTrueAndStoredFalseIsRead() {
        AppSettings s = AppSettings.getInstance(app);
        assertTrue(s.isKeepInsideScreen() && s.isBackgroundPlayEnabled()
                && s.isShowSubtitles() && s.isTimedTextEnabled());
        // commit() writes at once, so the values are stored before getInstance is called again.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("keep_inside_screen", false).putBoolean("background_play", false)
                .putBoolean("show_subtitles", false).putBoolean("timed_text", false).commit();
        s = AppSettings.getInstance(app);
        assertFalse(s.isKeepInsideScreen() || s.isBackgroundPlayEnabled()
                || s.isShowSubtitles() || s.isTimedTextEnabled());
    }

    @Test
    public void canOpenAppOnlyWhileUnlocked() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        // canOpenApp follows the keyguard: false while locked, true once unlocked.
        assertFalse(AppUtils.canOpenApp(app));
        shadowOf(keyguard).setKeyguardLocked(false);
        assertTrue(AppUtils.canOpenApp(app));
    }

    @Test
    public void foregroundMonitorMapsHomeAndRecentsUntilStopped() {
        final List<String> calls = new ArrayList<>();
        ForegroundMonitor monitor = new ForegroundMonitor(app);
        monitor.setCallback(new PlaybackCallback() {
            public void onHidden() { calls.add("hidden"); }
            public void refreshPlayer() { calls.add("refresh"); }
        });
        monitor.start();
        // homekey must map to refreshPlayer and recentapps to onHidden; after stop() a further
        // homekey adds nothing.
        closeDialogs("homekey");
        closeDialogs("recentapps");
        monitor.stop();
        closeDialogs("homekey");
        assertEquals(Arrays.asList("refresh", "hidden"), calls);
    }

    void closeDialogs(String reason) {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        // Idling delivers the broadcast to registered receivers before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
