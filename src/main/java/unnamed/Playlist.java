/*
 * Static fields shared by the list screen and the popups: the VideoItem list, the tapped index,
 * and flags and counters the popups write. Every value starts at its Java default, which is false,
 * 0 or an empty list. Nothing here synchronizes access.
 */
package unnamed;

import java.util.ArrayList;

// Static state shared by the list screen and the popups
public class Playlist {

    /**
     * One list reached from everywhere, so adding or removing items changes what every reader
     * sees.
     */
    public static ArrayList<VideoItem> videos = new ArrayList<>();

    // The tapped item
    public static int selectedIndex;

    // Flags, counters and states the popups write
    public static boolean popupClosed;
    public static boolean popupFailed;
    public static boolean popupAdded;
    public static boolean overlayActive;
    public static boolean overlayFailed;
    public static boolean firstPopupFlag;
    public static boolean secondPopupFlag;
    public static boolean thirdPopupFlag;
    public static int closeState;
    public static int popupState;
    public static int playerState;
    public static int launchMode;
    public static int openCount;
    public static int popupCount;
    public static int openPlayerCount;
}
