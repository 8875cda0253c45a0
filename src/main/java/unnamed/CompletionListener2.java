/*
 * Decides what VideoPlayer2 does when a video finishes, based on the static repeatMode. At 2 it
 * advances through the playlist, jumping a skipped next item and wrapping to index 0. At 1 it
 * replays the current index. Any other value stops and shows the play icon on both buttons.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

// When video completes 2
public class CompletionListener2 implements MediaPlayer.OnCompletionListener {

    public final VideoPlayer2 player;

    public CompletionListener2(VideoPlayer2 player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (VideoPlayer2.repeatMode == 2) {
            if (VideoPlayer2.getCurrentIndex(player) < player.playlist.size() - 1) {

                // At most one skipped item is jumped. Example with size 5: at index 2 with item 3
                // skipped, item 4 plays; at index 3 with item 4 skipped, playback wraps to 0.
                if (player.playlist.get(VideoPlayer2.getCurrentIndex(player) + 1).isSkipped()) {
                    if (VideoPlayer2.getCurrentIndex(player) < player.playlist.size() - 2)
                        VideoPlayer2.playVideoAt(player, VideoPlayer2.getCurrentIndex(player) + 2);
                    else
                        VideoPlayer2.playVideoAt(player, 0);
                } else {
                    VideoPlayer2.playVideoAt(player, VideoPlayer2.getCurrentIndex(player) + 1);
                }
            } else
                VideoPlayer2.playVideoAt(player, 0);
        } else if (VideoPlayer2.repeatMode == 1) {
            VideoPlayer2.playVideoAt(player, VideoPlayer2.getCurrentIndex(player));
        } else {
            player.playButton.setBackgroundResource(R.drawable.play_1);
            player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
        }
    }
}
