/*
 * Holds the default popup widths and two small checks: whether the device is locked and whether a
 * path names an existing file.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.File;

// Shared constants and small checks
public class AppUtils {

    // Default popup widths in dp for a portrait and a landscape video
    public static int portraitWidthDp = 160;
    /**
     * Public, static and not final, so a value changed at runtime is seen by every reader.
     */
    public static int landscapeWidthDp = 260;

    // The app can only be brought up while the device is not locked.
    public static boolean canOpenApp(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !keyguard.isKeyguardLocked();
    }

    public static boolean fileExists(String path) {
        // Null and "" return false before any File is made.
        return path != null && !path.isEmpty() && new File(path).exists();
    }
}
