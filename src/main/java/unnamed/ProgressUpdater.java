/*
 * Refreshes VideoPlayer1's duration and current time labels and both seek bars from its videoView,
 * then posts itself again on the player's handler.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// Progress updater
public class ProgressUpdater implements Runnable {

    public final VideoPlayer1 player;

    public ProgressUpdater(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Read fresh each tick, so the display follows seeks and track changes.
        long totalTime = player.videoView.getDuration();
        long currentTime = player.videoView.getCurrentPosition();

        // Both time labels and both seek bars update each tick.
        player.durationView.setText(player.timeFormatter.formatTime(totalTime));

        player.currentTimeView.setText(player.timeFormatter.formatTime(currentTime));

        // Example: 60000 of 240000 ms gives 25. A total of 0 gives 0, and a negative total is
        // clamped to 0.
        int progress = player.timeFormatter.getProgressPercentage(currentTime, totalTime);
        player.seekBar.setProgress(progress);
        player.seekBarPortrait.setProgress(progress);

        // Reposts itself every 100 ms on the player's handler, so it keeps running until removed
        // from that handler.
        player.handler.postDelayed(this, 100);
    }
}
