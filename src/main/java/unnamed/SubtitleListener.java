/*
 * Shows VideoPlayer1 timed-text subtitles: each cue's text goes into the subtitle view, and a cue
 * without text clears it. A null cue is ignored, so the last line stays shown.
 */
package unnamed;

import android.media.MediaPlayer;
import android.media.TimedText;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// Subtitle Listener
public class SubtitleListener implements MediaPlayer.OnTimedTextListener {

    public final VideoPlayer1 player;

    public SubtitleListener(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text) {
        if (text == null)
            return;

        if (text.getText() != null) {
            player.subtitleTextView.setText(text.getText());
        } else {
            player.subtitleTextView.setText("");
        }
    }
}
