/*
 * Chooses the next audio item for VideoPlayer1 when a track ends, using the static repeatMode. At
 * 2 it moves forward, jumping one skipped next item and wrapping to index 0 past the end. At 1 it
 * replays the current index. Other modes leave playback stopped and change nothing on screen.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// When an audio track completes
public class PlaylistCompletionListener implements MediaPlayer.OnCompletionListener {

    public final VideoPlayer1 player;

    public PlaylistCompletionListener(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if(VideoPlayer1.repeatMode == 2){
            if (VideoPlayer1.getCurrentIndex(player) < player.playlist.size() - 1) {

                // Example with size 3: at index 0 with item 1 skipped, item 2 plays; at index 1
                // with item 2 skipped, playback wraps to 0.
                if (player.playlist.get(VideoPlayer1.getCurrentIndex(player) + 1).isSkipped()) {
                    if (VideoPlayer1.getCurrentIndex(player) < player.playlist.size() - 2)
                        VideoPlayer1.playAudioOf(player, VideoPlayer1.getCurrentIndex(player)  + 2);
                    else
                        VideoPlayer1.playAudioOf(player, 0);
                } else {
                    VideoPlayer1.playAudioOf(player, VideoPlayer1.getCurrentIndex(player)  + 1);
                }
            } else
                VideoPlayer1.playAudioOf(player, 0 );
        } else if(VideoPlayer1.repeatMode == 1){
            VideoPlayer1.playAudioOf(player, VideoPlayer1.getCurrentIndex(player) );
        }
    }
}
