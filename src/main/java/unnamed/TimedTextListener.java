/*
 * Shows each timed-text cue from VideoPlayer3's MediaPlayer in the player's subtitleText view,
 * replacing whatever text was there before.
 */
package unnamed;

import android.media.MediaPlayer;
import android.media.TimedText;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Timed text for VideoPlayer3
public class TimedTextListener implements MediaPlayer.OnTimedTextListener {

    public final VideoPlayer3 player;

    public TimedTextListener(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        // A null cue leaves the current text on screen; a cue with no text clears it.
        if (text == null)
            return;

        // The cue's text is set as is, so consecutive cues overwrite each other.
        if (text.getText() != null) {
            player.subtitleText.setText(text.getText());
        } else {
            player.subtitleText.setText("");
        }
    }
}
