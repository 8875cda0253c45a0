/*
 * Refreshes VideoPlayer3's position and duration labels and both seek bars from the videoView,
 * then schedules itself again on the player's uiHandler.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Progress updater for VideoPlayer3
public class ProgressTask implements Runnable {

    public final VideoPlayer3 player;

    public ProgressTask(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Position and duration come from videoView on every tick, so a seek shows up at the next
        // run.
        long totalTime = player.videoView.getDuration();
        long currentTime = player.videoView.getCurrentPosition();

        // Both time labels and both seek bars update each tick.
        player.maxPosText.setText(player.timeFormatter.formatTime(totalTime));

        player.curPosText.setText(player.timeFormatter.formatTime(currentTime));

        // Example: 45000 of 90000 ms gives 50. A zero total gives 0, and a negative one is clamped
        // to 0.
        int progress = player.timeFormatter.getProgressPercentage(currentTime, totalTime);
        player.seekBar.setProgress(progress);
        player.seekBarPortrait.setProgress(progress);

        // Reposts itself every 100 ms on uiHandler, so it keeps running until removed from that
        // handler (closePlayer and the seek bar callbacks remove it).
        player.uiHandler.postDelayed(this, 100);
    }
}
