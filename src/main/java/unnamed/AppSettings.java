/*
 * Thin wrapper over the default SharedPreferences. Each getter reads its boolean key on every
 * call, so a change made in settings is seen the next time it is asked for.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// User settings, read from the app's default preferences (every setting defaults to true)
public class AppSettings {

    /**
     * The app-wide default preferences file, the one PreferenceManager picks.
     */
    public final SharedPreferences prefs;

    public AppSettings(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // A fresh wrapper per call; the preferences object itself is shared by the system.
    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    // Keep the popup inside the screen while it is dragged
    public boolean isKeepInsideScreen() {
        // The key strings here must match the keys under which these settings are written.
        return prefs.getBoolean("keep_inside_screen", true);
    }

    // Play on as audio when the popup is minimized
    public boolean isBackgroundPlayEnabled() {
        return prefs.getBoolean("background_play", true);
    }

    // Show the .srt file that lies beside the video
    public boolean isShowSubtitles() {
        return prefs.getBoolean("show_subtitles", true);
    }

    // List and show the video's own timed-text tracks
    public boolean isTimedTextEnabled() {
        return prefs.getBoolean("timed_text", true);
    }
}
