/*
 * Error listener for VideoPlayerMain's video. While a later playlist item exists, it switches to
 * that item and keeps playing. Otherwise it clears the static path and instance, stops the service
 * and removes the popup window. It returns true in every case.
 */
package unnamed;

import android.media.MediaPlayer;
import android.net.Uri;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Error listener for VideoPlayerMain
public class ErrorListener implements MediaPlayer.OnErrorListener {

    public final VideoPlayerMain player;

    public ErrorListener(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Set on every error, whichever branch follows.
        player.navDirection = 2;
        // Advance only when a later playlist item exists. For the last item, or an empty list
        // (size - 1 is -1), this is false.
        if (VideoPlayerMain.getCurrentIndex(player) < player.playlist.size() - 1) {
            // Any exception during the switch is caught below.
            try {
                // The path is read from index + 1 before the index moves, so both point at the
                // same next item.
                player.lastVideoPath = player.playlist.get(VideoPlayerMain.getCurrentIndex(player) + 1).getPath();
                // Unlike the completion listener, the next item is used even if it is marked
                // skipped.
                VideoPlayerMain.setCurrentIndex(player, VideoPlayerMain.getCurrentIndex(player) + 1);
                // The URI is built from the path string just stored.
                Uri newVideo = Uri.parse(VideoPlayerMain.getLastVideoPath(player));
                // The static videoPath is kept equal to lastVideoPath.
                VideoPlayerMain.videoPath = VideoPlayerMain.getLastVideoPath(player);
                // The new source replaces the one that failed.
                player.videoView.setVideoURI(newVideo);
                player.seekBar.setProgress(0);
                // Both seek bars restart at 0 on a 0-100 scale.
                player.seekBar.setMax(100);
                player.seekBarPortrait.setProgress(0);
                player.seekBarPortrait.setMax(100);
                // Called right after setting the URI.
                player.videoView.start();
                // The shown name switches to the new item.
                player.updateVideoName();
                // Restarts the progress updates for the new item.
                player.scheduleProgressUpdate();
            } catch (Exception e) {
                // A failure while switching returns at once, leaving the service and popup in
                // place.
                return true;
            }
            // After a switch the popup stays and plays the next item.
            return true;
        }
        // Teardown, reached only when there is no later item, clears the static path and instance
        // before the popup window is removed.
        VideoPlayerMain.videoPath = null;
        // The service is stopped, and the static instance is then cleared.
        player.stopSelf();
        VideoPlayerMain.instance = null;
        // The window manager and the popup view are both fetched through static accessors on the
        // service.
        VideoPlayerMain.getWindowManager(player).removeView(VideoPlayerMain.getPopupView(player));
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
    }
}
