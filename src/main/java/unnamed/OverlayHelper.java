/*
 * Keeps the given context in a final field and has no other behavior.
 */
package unnamed;

import android.content.Context;

// Holds the context of the popup service; only created, never queried
public class OverlayHelper {

    public final Context context;

    public OverlayHelper(Context context) {
        this.context = context;
    }
}
