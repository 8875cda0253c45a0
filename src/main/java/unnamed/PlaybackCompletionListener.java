/*
 * Chooses what VideoPlayerMain plays after an audio track ends, based on the static repeatMode and
 * the player's playlist, and starts it through the static playAudio. getCurrentIndex is read again
 * for each comparison and call rather than cached. No button icons are changed here.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// When audio stream completes for VideoPlayerMain
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final VideoPlayerMain player;

    public PlaybackCompletionListener(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // repeatMode 2 advances and wraps to 0, 1 replays the current track, any other value plays
        // nothing further.
        if (VideoPlayerMain.repeatMode == 2) {
            // The last index fails this test and wraps to 0. With an empty playlist, size - 1 is
            // -1, so playAudio(player, 0) is also called.
            if (VideoPlayerMain.getCurrentIndex(player) < player.playlist.size() - 1) {

                // A skipped next item is jumped over. Example: size 5, index 3 with item 4 skipped
                // wraps to 0.
                if (player.playlist.get(VideoPlayerMain.getCurrentIndex(player) + 1).isSkipped()) {
                    // The item two ahead exists only when the index is below size - 2. Example:
                    // size 5, index 2 with item 3 skipped plays 4. Only one skipped item is
                    // jumped.
                    if (VideoPlayerMain.getCurrentIndex(player) < player.playlist.size() - 2)
                        VideoPlayerMain.playAudio(player, VideoPlayerMain.getCurrentIndex(player) + 2);
                    else
                        VideoPlayerMain.playAudio(player, 0);
                } else {
                    VideoPlayerMain.playAudio(player, VideoPlayerMain.getCurrentIndex(player) + 1);
                }
            } else
                VideoPlayerMain.playAudio(player, 0);
        } else if (VideoPlayerMain.repeatMode == 1) {
            // Mode 1 passes the same index again, so the track loops until repeatMode changes.
            VideoPlayerMain.playAudio(player, VideoPlayerMain.getCurrentIndex(player));
        }
    }
}
