/*
 * Refreshes VideoPlayerMain's duration and position labels and both seek bars from the videoView,
 * then reschedules itself on the player's uiHandler.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Progress updater for VideoPlayerMain
public class ProgressRunnable implements Runnable {

    public final VideoPlayerMain player;

    public ProgressRunnable(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Both values are read fresh from videoView each tick, so the labels follow seeks with no
        // extra state.
        long totalTime = player.videoView.getDuration();
        long currentTime = player.videoView.getCurrentPosition();

        // Both time labels and both seek bars update each tick.
        player.durationText.setText(player.timeFormatter.formatTime(totalTime));

        player.currentTimeText.setText(player.timeFormatter.formatTime(currentTime));

        // Example: 30000 of 120000 ms gives 25. A total of 0 gives 0, and a negative total gives a
        // negative quotient that is clamped to 0.
        int progress = player.timeFormatter.getProgressPercentage(currentTime, totalTime);
        player.seekBar.setProgress(progress);
        player.seekBarPortrait.setProgress(progress);

        // Reposts itself every 100 ms on the player's uiHandler, so it keeps running until removed
        // from that handler.
        VideoPlayerMain.getUiHandler(player).postDelayed(this, 100);
    }
}
