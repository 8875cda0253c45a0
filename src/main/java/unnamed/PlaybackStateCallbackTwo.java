/*
 * PlaybackCallback for VideoPlayer2: the hidden callback does nothing, and a refresh exits
 * fullscreen whenever the static savedState is not 300.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

public class PlaybackStateCallbackTwo implements PlaybackCallback {

    public final VideoPlayer2 player;

    public PlaybackStateCallbackTwo(VideoPlayer2 player) {
        this.player = player;
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void refreshPlayer() {
        if (VideoPlayer2.savedState != 300)
            player.exitFullscreen();
    }
}
