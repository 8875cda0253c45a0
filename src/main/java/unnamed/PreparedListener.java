/*
 * Runs once a VideoPlayerMain video is prepared. It hooks up timed text, sets up the subtitle
 * overlay from a matching file, reads the video size and resizes the popup to the video's aspect
 * ratio. Fullscreen centers the window and fits it to the screen. Otherwise a fixed dp width is
 * picked by the video's orientation and the matching bottom bar is shown. Mute is then applied to
 * the new MediaPlayer and the top bar is made visible.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// When video is prepared for VideoPlayerMain
public class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final VideoPlayerMain player;

    public PreparedListener(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // setOnTimedTextListener needs API 16.
        if (player.trackInfoEnabled && Build.VERSION.SDK_INT >= 16) {
            // The listener is attached to the MediaPlayer just prepared, so each new video needs
            // this call again.
            player.setTimedTextListener(mediaPlayer);
        }
        // Uses a .srt file next to the video when one exists. Otherwise the overlay is cleared
        // and hidden, but still bound to the player.
        if (player.subtitlesVisible && VideoPlayerMain.videoPath != null) {
            // srtPathFor is called twice with the same path, once to test for the file and once to
            // load it.
            if (AppUtils.fileExists(player.srtPathFor(VideoPlayerMain.videoPath))) {
                player.subsBox.setVisibility(View.VISIBLE);
                player.subsBox.setPlayer(mediaPlayer);
                player.subsBox.loadSubtitles(player.srtPathFor(VideoPlayerMain.videoPath), "uvdf");
            } else {
                player.subsBox.setText("");
                player.subsBox.setVisibility(View.GONE);
                player.subsBox.setPlayer(mediaPlayer);
                player.subsBox.loadSubtitles(null, "gdfgdf");
            }
        }
        // maxWidth and maxHeight hold the screen's size.
        player.videoHeight = mediaPlayer.getVideoHeight();
        // A height of 0 makes the float division below give Infinity, or NaN when the width is
        // also 0.
        player.videoWidth = mediaPlayer.getVideoWidth();
        // videoWidth / videoHeight: 1920 x 1080 gives about 1.78, and 720 x 1280 gives 0.5625.
        // Every later size uses height = width / aspectRatio.
        player.aspectRatio = (float) player.videoWidth / player.videoHeight;
        WindowManager.LayoutParams layoutParams = VideoPlayerMain.getLayoutParams(player);
        if (player.fullscreenMode) {
            // x and y are reset to 0, so under CENTER gravity a dragged popup returns to the
            // middle of the screen.
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.height = player.maxHeight;
            // Fit to the screen height first, then clamp to the width. On a 1920 x 1080 screen
            // a 2.0 video gives 2160 wide, which is clamped to 1920 x 960.
            layoutParams.width = (int) (layoutParams.height * player.aspectRatio);
            if (layoutParams.width > player.maxWidth) {
                layoutParams.width = player.maxWidth;
                layoutParams.height = (int) (layoutParams.width / player.aspectRatio);
            }
            // The video view gets the same size as the window, so the picture fills the popup.
            player.videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
            // Both layouts' fullscreen buttons get the same icon, so it does not depend on which
            // bottom bar is shown.
            player.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            player.fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);
            VideoPlayerMain.getWindowManager(player).updateViewLayout(VideoPlayerMain.getPopupView(player), layoutParams);
        } else if (player.videoHeight > player.videoWidth) {
            layoutParams.width = player.dpToPixels(AppUtils.portraitWidthDp);
            layoutParams.height = (int) (layoutParams.width / player.aspectRatio);
            player.videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
            VideoPlayerMain.getWindowManager(player).updateViewLayout(VideoPlayerMain.getPopupView(player), layoutParams);
            // Only the portrait bottom bar stays visible, and the landscape one is hidden.
            player.bottomLayout.setVisibility(View.GONE);
            player.bottomLayoutPortrait.setVisibility(View.VISIBLE);
        } else {
            // Landscape and square videos take this branch. Example: 400 px wide at aspectRatio
            // 2.0 gives a height of 200.
            layoutParams.width = player.dpToPixels(AppUtils.landscapeWidthDp);
            layoutParams.height = (int) (layoutParams.width / player.aspectRatio);
            player.videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
            VideoPlayerMain.getWindowManager(player).updateViewLayout(VideoPlayerMain.getPopupView(player), layoutParams);
            player.bottomLayoutPortrait.setVisibility(View.GONE);
            player.bottomLayout.setVisibility(View.VISIBLE);
        }
        // Flips the mute state when the sound button's reload asked for it; otherwise applies
        // the current state again to the new player.
        VideoPlayerMain.applyMute(player, mediaPlayer);
        // The top bar is shown only after the window has its final size.
        player.upLayout.setVisibility(View.VISIBLE);
    }
}
