/*
 * Decides what VideoPlayer3 plays when a video ends. It uses the static repeatMode together with
 * the player's playlist and currentIndex, and starts the chosen item through playItem. Only the
 * stop case touches the UI, where it resets both play buttons.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// When video completes in VideoPlayer3
public class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {

    public final VideoPlayer3 player;

    public PlaybackCompletionListener2(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // repeatMode 2 advances and wraps to 0 after the last item; 1 replays the current item;
        // any other value stops and shows the play icon.
        if (VideoPlayer3.repeatMode == 2) {
            // With an empty playlist, size - 1 is -1, so this is false and playItem(0) is called.
            if (player.currentIndex < player.playlist.size() - 1) {

                // A skipped next item is jumped over. Example: size 5, index 2 with item 3 skipped
                // plays 4; index 3 with item 4 skipped wraps to 0.
                if (player.playlist.get(player.currentIndex + 1).isSkipped()) {
                    // Only one skipped item is jumped over. The item two ahead is played without
                    // checking its own skip flag.
                    if (player.currentIndex < player.playlist.size() - 2)
                        player.playItem(player.currentIndex + 2);
                    else
                        player.playItem(0);
                } else {
                    player.playItem(player.currentIndex + 1);
                }
            } else
                player.playItem(0);
        } else if (VideoPlayer3.repeatMode == 1) {
            // Mode 1 calls playItem with the same index, so the current video loops.
            player.playItem(player.currentIndex);
        } else {
            player.playButton.setBackgroundResource(R.drawable.play_1);
            player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
        }
    }
}
