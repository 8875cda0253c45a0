/*
 * Handles a click in the subtitle-track dialog. It records the chosen track on the shared
 * VideoPlayer1, then either hides the subtitle view or shows it and asks the player's trackPlayer
 * to select that track, and finally closes the dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// Track picker listener
public class TrackPickerListener implements DialogInterface.OnClickListener {

    public final VideoPlayer1 player;

    public TrackPickerListener(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(DialogInterface dialog, int which) {
        // Dialog position maps to a track index offset by nonSubtitleCount - 1. Example: count 2,
        // which 1 selects track 2.
        player.selectedTrack = player.nonSubtitleCount - 1 + which;
        // Position 0 hides the subtitle view without selecting a track.
        if (which == 0) {
            player.subtitleTextView.setVisibility(View.GONE);
        } else {
            player.subtitleTextView.setVisibility(View.VISIBLE);
            player.trackPlayer.selectTrack(player.nonSubtitleCount - 1 + which);
        }
        // The dialog is dismissed after both branches, so it closes whether a track was chosen or
        // subtitles were turned off.
        dialog.dismiss();
    }
}
