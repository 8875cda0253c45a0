/*
 * Shows each timed-text cue from VideoPlayerMain's MediaPlayer in the player's subsBoxText view,
 * replacing the previous text.
 */
package unnamed;

import android.media.MediaPlayer;
import android.media.TimedText;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Subtitle for VideoPlayerMain
public class TimedTextListener2 implements MediaPlayer.OnTimedTextListener {

    public final VideoPlayerMain player;

    public TimedTextListener2(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // A null cue leaves the current subtitle on screen; a cue with no text clears it.
        if (text == null)
            return;

        // Each cue overwrites the view's text, so only the latest cue is displayed.
        if (text.getText() != null) {
            player.subsBoxText.setText(text.getText());
        } else {
            player.subsBoxText.setText("");
        }
    }
}
