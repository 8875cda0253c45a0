/*
 * On a VideoPlayer2 playback error, sets playMode to 2 and tries to move on to the next playlist
 * item. It updates the current URI, the index and the static currentFilePath, restarts the video
 * view, and resets both progress bars to 0 of 100. It then refreshes the name and the progress
 * updates. When the failing item is the last one, the service stops and its popup is removed.
 * Every path returns true, so the error counts as handled.
 */
package unnamed;

import android.media.MediaPlayer;
import android.net.Uri;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

// Error listener 2
public class ErrorRecoveryListener implements MediaPlayer.OnErrorListener {

    public final VideoPlayer2 player;

    public ErrorRecoveryListener(VideoPlayer2 player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        player.playMode = 2;
        if (VideoPlayer2.getCurrentIndex(player) < player.playlist.size() - 1) {
            try {
                // The URI is set before the index moves, so it reads the item at the old index
                // plus one.
                VideoPlayer2.setCurrentVideoUri(player, player.playlist.get(VideoPlayer2.getCurrentIndex(player) + 1).getPath());
                VideoPlayer2.setCurrentIndex(player, VideoPlayer2.getCurrentIndex(player) + 1);
                Uri newVideo = Uri.parse(VideoPlayer2.getCurrentVideoUri(player));
                VideoPlayer2.currentFilePath = VideoPlayer2.getCurrentVideoUri(player);
                player.videoView.setVideoURI(newVideo);
                player.progressBar.setProgress(0);
                player.progressBar.setMax(100);
                player.progressBarPortrait.setProgress(0);
                player.progressBarPortrait.setMax(100);
                player.videoView.start();
                player.updateVideoName();
                player.scheduleProgressUpdate();
                // After a successful switch the popup stays and plays the next item.
                return true;
            } catch (Exception e) {
                // A failure during the switch is swallowed; the popup stays with whatever state
                // was set before the exception.
                return true;
            }
        }
        // With no later item, teardown clears the static path and instance before the popup window
        // is removed.
        VideoPlayer2.currentFilePath = null;
        player.stopSelf();
        VideoPlayer2.serviceInstance = null;
        VideoPlayer2.getWindowManager(player).removeView(VideoPlayer2.getPopupView(player));
        return true;
    }
}
