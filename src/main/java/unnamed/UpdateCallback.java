/*
 * Connects a VideoPlayer3 popup to PlaybackCallback, so that a refresh request can take that popup
 * out of fullscreen; it keeps no state apart from the player.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Home-press callback for VideoPlayer3
public class UpdateCallback implements PlaybackCallback {

    public final VideoPlayer3 player;

    public UpdateCallback(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void refreshPlayer() {
        // Fullscreen is left unless the popup is minimized (resumeFlag 500); onHidden does
        // nothing.
        if (VideoPlayer3.resumeFlag != 500)
            player.exitFullscreen();
    }
}
