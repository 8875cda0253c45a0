/*
 * PlaybackCallback for VideoPlayer1: hiding needs no action, and a refresh leaves fullscreen
 * unless the static savedState is 100.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

public class PlaybackStateCallback implements PlaybackCallback {

    public final VideoPlayer1 player;

    public PlaybackStateCallback(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void refreshPlayer() {
        if (VideoPlayer1.savedState != 100)
            player.exitFullscreen();
    }
}
