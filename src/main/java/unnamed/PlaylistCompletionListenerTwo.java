/*
 * Picks what VideoPlayer2 plays after an audio stream ends, driven by the static repeatMode. At 2
 * it advances, hopping over one skipped next entry and restarting from 0 at the end. At 1 it
 * repeats the current entry. Any other value simply lets playback stop.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

// When audio stream completes 2
public class PlaylistCompletionListenerTwo implements MediaPlayer.OnCompletionListener {

    public final VideoPlayer2 player;

    public PlaylistCompletionListenerTwo(VideoPlayer2 player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if(VideoPlayer2.repeatMode == 2){
            if(VideoPlayer2.getCurrentIndex(player) < player.playlist.size() - 1) {

                // Example with size 4: at index 1 with item 2 skipped, item 3 plays; at index 2
                // with item 3 skipped, playback wraps to 0.
                if (player.playlist.get(VideoPlayer2.getCurrentIndex(player) + 1).isSkipped()) {
                    if (VideoPlayer2.getCurrentIndex(player) < player.playlist.size() - 2)
                        VideoPlayer2.playAudioAt(player, VideoPlayer2.getCurrentIndex(player) + 2);
                    else
                        VideoPlayer2.playAudioAt(player, 0);
                } else {
                    VideoPlayer2.playAudioAt(player, VideoPlayer2.getCurrentIndex(player) + 1);
                }
            } else
                VideoPlayer2.playAudioAt(player, 0);
        } else if(VideoPlayer2.repeatMode == 1){
            VideoPlayer2.playAudioAt(player, VideoPlayer2.getCurrentIndex(player) );
        }
    }
}
