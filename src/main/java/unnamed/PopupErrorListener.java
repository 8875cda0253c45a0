/*
 * On a VideoPlayer1 playback error, sets playOrder to 2 and skips to the next playlist item. It
 * advances the index, reads that item's path back and stores it in the static currentPath,
 * restarts the video view, and resets both seek bars to 0 of 100. It then refreshes the title and
 * resumes the progress updates. If the failed item was the last one, the service stops and its
 * popup is removed. The error is reported as handled on every path.
 */
package unnamed;

import android.media.MediaPlayer;
import android.net.Uri;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// Error listener for VideoPlayer1
public class PopupErrorListener implements MediaPlayer.OnErrorListener {

    public final VideoPlayer1 player;

    public PopupErrorListener(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        player.playOrder = 2;
        if (VideoPlayer1.getCurrentIndex(player) < player.playlist.size() - 1) {
            try {
                // The index moves first, so the getVideoPath calls that follow return the new
                // item's path.
                VideoPlayer1.setCurrentIndex(player, VideoPlayer1.getCurrentIndex(player) + 1);
                Uri newVideo = Uri.parse(VideoPlayer1.getVideoPath(player));
                VideoPlayer1.currentPath = VideoPlayer1.getVideoPath(player);
                player.videoView.setVideoURI(newVideo);
                player.seekBar.setProgress(0);
                player.seekBar.setMax(100);
                player.seekBarPortrait.setProgress(0);
                player.seekBarPortrait.setMax(100);
                player.videoView.start();
                player.updateTitle();
                player.scheduleProgressUpdate();
                return true;
            } catch (Exception e) {
                // Any failure during the switch is swallowed and still reported as handled,
                // leaving the popup as it stood at the exception.
                return true;
            }
        }
        // Teardown, only when no later item exists, clears the static path and instance before
        // the popup window is removed.
        VideoPlayer1.currentPath = null;
        player.stopSelf();
        VideoPlayer1.instance = null;
        VideoPlayer1.getWindowManager(player).removeView(VideoPlayer1.getPopupView(player));
        return true;
    }
}
