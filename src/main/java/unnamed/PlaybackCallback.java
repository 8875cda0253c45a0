package unnamed;

// Told by ForegroundMonitor when the screen below the popup changes
public interface PlaybackCallback {

    // Recent apps opened
    void onHidden();

    // Home pressed: the app below the popup left the foreground
    void refreshPlayer();
}
