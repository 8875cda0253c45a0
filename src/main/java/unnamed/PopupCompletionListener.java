/*
 * Handles the end of a video in VideoPlayer1 according to the static repeatMode. At 2 it loads the
 * next playlist item, passing over a skipped next item and wrapping to index 0. At 1 it reloads
 * the current item. Any other mode leaves the video stopped and switches both play buttons to the
 * play drawable.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// When video is complete
public class PopupCompletionListener implements MediaPlayer.OnCompletionListener {

    public final VideoPlayer1 player;

    public PopupCompletionListener(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if(VideoPlayer1.repeatMode == 2){
            if (VideoPlayer1.getCurrentIndex(player) < player.playlist.size() - 1) {

                // Only a single skipped item is passed over. Example with size 4: at index 1 with
                // item 2 skipped, item 3 loads; at index 2 with item 3 skipped, loading wraps to
                // 0.
                if (player.playlist.get(VideoPlayer1.getCurrentIndex(player) + 1).isSkipped()) {
                    if (VideoPlayer1.getCurrentIndex(player) < player.playlist.size() - 2)
                        VideoPlayer1.loadVideoOf(player, VideoPlayer1.getCurrentIndex(player)  + 2);
                    else
                        VideoPlayer1.loadVideoOf(player, 0);
                } else {
                    VideoPlayer1.loadVideoOf(player, VideoPlayer1.getCurrentIndex(player)  + 1);
                }
            } else
                VideoPlayer1.loadVideoOf(player, 0 );
        } else if(VideoPlayer1.repeatMode == 1){
            VideoPlayer1.loadVideoOf(player, VideoPlayer1.getCurrentIndex(player) );
        } else {
            player.playButton.setBackgroundResource(R.drawable.play_1);
            player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
        }
    }
}
