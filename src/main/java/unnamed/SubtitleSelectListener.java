/*
 * Applies a choice from the subtitle track dialog to VideoPlayerMain. It stores the derived track
 * index, shows or hides the subtitle text view, selects the track on infoPlayer, and dismisses the
 * dialog.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Track selection listener for VideoPlayerMain
public class SubtitleSelectListener implements DialogInterface.OnClickListener {

    public final VideoPlayerMain player;

    public SubtitleSelectListener(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(DialogInterface dialog, int which) {
        // Dialog position maps to a track index offset by nonSubtitleCount - 1. Example: count
        // 3, which 2 selects track 4.
        player.selectedSubtitleTrack = player.nonSubtitleCount - 1 + which;
        // Position 0 hides the subtitle view without selecting a track.
        if (which == 0) {
            player.subsBoxText.setVisibility(View.GONE);
        } else {
            player.subsBoxText.setVisibility(View.VISIBLE);
            player.infoPlayer.selectTrack(player.nonSubtitleCount - 1 + which);
        }
        // The dialog is dismissed on every choice, including position 0.
        dialog.dismiss();
    }
}
