/*
 * Completion listener for VideoPlayerMain's video. The static repeatMode decides what plays next:
 * the following item, the same one, or nothing. The index comes from getCurrentIndex and playback
 * starts through playVideo, both static helpers that take the service.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// When video completes for VideoPlayerMain
public class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final VideoPlayerMain player;

    public CompletionListener(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // repeatMode 2 advances and wraps to 0 after the last item; 1 replays the current item;
        // any other value stops and shows the play icon.
        if (VideoPlayerMain.repeatMode == 2) {
            // getCurrentIndex is read again at each use rather than stored in a local.
            if (VideoPlayerMain.getCurrentIndex(player) < player.playlist.size() - 1) {

                // A skipped next item is jumped over. Example: size 5, index 2 with item 3 skipped
                // plays 4; index 3 with item 4 skipped wraps to 0.
                if (player.playlist.get(VideoPlayerMain.getCurrentIndex(player) + 1).isSkipped()) {
                    // Only index + 1 is checked for the skip flag; the item at index + 2 plays
                    // even if skipped.
                    if (VideoPlayerMain.getCurrentIndex(player) < player.playlist.size() - 2)
                        VideoPlayerMain.playVideo(player, VideoPlayerMain.getCurrentIndex(player) + 2);
                    else
                        VideoPlayerMain.playVideo(player, 0);
                } else {
                    // The next item is not skipped, so it plays.
                    VideoPlayerMain.playVideo(player, VideoPlayerMain.getCurrentIndex(player) + 1);
                }
            } else
                VideoPlayerMain.playVideo(player, 0);
        } else if (VideoPlayerMain.repeatMode == 1) {
            // Replays the current index from the start.
            VideoPlayerMain.playVideo(player, VideoPlayerMain.getCurrentIndex(player));
        } else {
            // Nothing more is played; only the icons change, on both layouts.
            player.playButton.setBackgroundResource(R.drawable.play_1);
            player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
        }
    }
}
