/*
 * Puts VideoPlayer2 timed-text cues into its subtitle view: present text is shown, absent text
 * blanks the view, and a null cue changes nothing.
 */
package unnamed;

import android.media.MediaPlayer;
import android.media.TimedText;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

// Subtitle 2
public class SubtitleListenerTwo implements MediaPlayer.OnTimedTextListener {

    public final VideoPlayer2 player;

    public SubtitleListenerTwo(VideoPlayer2 player) {
        this.player = player;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        if (text == null)
            return;

        if (text.getText() != null) {
            player.subtitleText.setText(text.getText());
        } else {
            player.subtitleText.setText("");
        }
    }
}
