/*
 * Completion listener for VideoPlayer3's background MediaPlayer. It picks the next item from the
 * static repeatMode and the service's currentIndex and playlist, then calls playBackgroundItem.
 */
package unnamed;

import android.media.MediaPlayer;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// When audio stream completes in VideoPlayer3
public class BackgroundCompletionListener implements MediaPlayer.OnCompletionListener {

    public final VideoPlayer3 player;

    public BackgroundCompletionListener(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // repeatMode 2 advances and wraps to 0, 1 replays the current track, any other value plays
        // nothing further.
        if (VideoPlayer3.repeatMode == 2) {
            // True for every item but the last; the last item, or an empty list, takes the wrap to
            // index 0.
            if (player.currentIndex < player.playlist.size() - 1) {

                // A skipped next item is jumped over. Example: size 5, index 3 with item 4 skipped
                // wraps to 0.
                if (player.playlist.get(player.currentIndex + 1).isSkipped()) {
                    // Example: size 5, index 2, item 3 skipped plays item 4. Only index + 1 is
                    // checked; the item at index + 2 plays whether skipped or not.
                    if (player.currentIndex < player.playlist.size() - 2)
                        player.playBackgroundItem(player.currentIndex + 2);
                    else
                        player.playBackgroundItem(0);
                } else {
                    // The next item is not skipped, so it plays.
                    player.playBackgroundItem(player.currentIndex + 1);
                }
            } else
                player.playBackgroundItem(0);
        } else if (VideoPlayer3.repeatMode == 1) {
            // The same index plays again from the start.
            player.playBackgroundItem(player.currentIndex);
        }
    }
}
