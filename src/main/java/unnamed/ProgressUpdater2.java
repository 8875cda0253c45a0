/*
 * Runnable that refreshes the VideoPlayer2 time labels and both progress bars from the video view,
 * then reposts itself after 100 ms through the player's handler, so once started it keeps running
 * until it is removed from that handler.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

// Progress updater
public class ProgressUpdater2 implements Runnable {

    public final VideoPlayer2 player;

    public ProgressUpdater2(VideoPlayer2 player) {
        this.player = player;
    }

    @Override
    public void run() {
        long totalTime = player.videoView.getDuration();
        long currentTime = player.videoView.getCurrentPosition();

        player.totalTimeView.setText(player.timeFormatter.formatTime(totalTime));

        player.currentTimeView.setText(player.timeFormatter.formatTime(currentTime));

        // The percentage comes from the player's time formatter, and the same value drives the
        // landscape and portrait bars.
        int progress = player.timeFormatter.getProgressPercentage(currentTime, totalTime);
        player.progressBar.setProgress(progress);
        player.progressBarPortrait.setProgress(progress);

        VideoPlayer2.getHandler(player).postDelayed(this, 100);
    }
}
