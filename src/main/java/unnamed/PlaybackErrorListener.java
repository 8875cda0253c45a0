/*
 * Handles a VideoPlayer3 playback error by moving to the next playlist item, or by shutting the
 * popup down when none follows. A switch updates the player's path and index and the static
 * currentPath, then loads the new URI and resets both seek bars. It then starts playback,
 * refreshes the title and restarts progress updates. Every path returns true.
 */
package unnamed;

import android.media.MediaPlayer;
import android.net.Uri;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Error listener for VideoPlayer3
public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

    public final VideoPlayer3 player;

    public PlaybackErrorListener(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // navDirection is set to 2 before either branch, so it holds even when the popup is torn
        // down.
        player.navDirection = 2;
        // Advance only when a later playlist item exists. For the last item, or an empty list
        // (size - 1 is -1), this is false.
        if (player.currentIndex < player.playlist.size() - 1) {
            try {
                // The path is read from index + 1 before the index moves, so both point at the
                // same next item.
                player.videoPath = player.playlist.get(player.currentIndex + 1).getPath();
                // If get or getPath throws, the catch returns with currentIndex unchanged. A throw
                // in any later step leaves the index and path already moved to the next item.
                player.currentIndex = player.currentIndex + 1;
                Uri newVideo = Uri.parse(player.videoPath);
                VideoPlayer3.currentPath = player.videoPath;
                player.videoView.setVideoURI(newVideo);
                player.seekBar.setProgress(0);
                // Both seek bars restart at 0 on a 0-100 scale.
                player.seekBar.setMax(100);
                player.seekBarPortrait.setProgress(0);
                player.seekBarPortrait.setMax(100);
                player.videoView.start();
                player.updateTitle();
                player.scheduleProgress();
                // After a successful switch the popup stays open and plays the next item.
                return true;
            } catch (Exception e) {
                // A failure while switching returns at once, leaving the service and popup in
                // place.
                return true;
            }
        }
        // Teardown, reached only when there is no later item, clears the static path and
        // instance before the popup window is removed.
        VideoPlayer3.currentPath = null;
        // The service is asked to stop before the popup view is removed from the window manager.
        player.stopSelf();
        VideoPlayer3.instance = null;
        player.windowManager.removeView(player.popupView);
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
    }
}
