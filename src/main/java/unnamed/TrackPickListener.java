/*
 * Applies a choice from VideoPlayer3's track dialog. It stores the derived track index, shows or
 * hides the timed-text view, selects the track on trackPlayer, and dismisses the dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Track selection listener for VideoPlayer3
public class TrackPickListener implements DialogInterface.OnClickListener {

    public final VideoPlayer3 player;

    public TrackPickListener(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(DialogInterface dialog, int which) {
        // Dialog position maps back to a player track index offset by nonSubtitleCount - 1, the
        // reverse of showSubtitleDialog. Example: count 2, which 1 selects track 2.
        player.selectedTrack = player.nonSubtitleCount - 1 + which;
        // Position 0 ("Disable") hides the timed-text view without selecting a track.
        if (which == 0) {
            player.subtitleText.setVisibility(View.GONE);
        } else {
            player.subtitleText.setVisibility(View.VISIBLE);
            player.trackPlayer.selectTrack(player.nonSubtitleCount - 1 + which);
        }
        // The dialog closes after every choice, including "Disable".
        dialog.dismiss();
    }
}
