/*
 * Connects ForegroundMonitor's Home and recent apps events to VideoPlayerMain. Only Home has an
 * effect, and whether it calls exitFullscreen depends on the static savedServiceState.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Home pressed callback for VideoPlayerMain
public class StateChangeListener implements PlaybackCallback {

    public final VideoPlayerMain player;

    public StateChangeListener(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void refreshPlayer() {
        // Fullscreen is left in every saved state except 1000; onHidden does nothing.
        if (VideoPlayerMain.savedServiceState != 1000)
            player.exitFullscreen();
    }
}
