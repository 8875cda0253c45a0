/*
 * Runnable for VideoPlayer1 that calls toggleControls only while the top bar and either bottom bar
 * are visible, so running it with the controls hidden changes nothing.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// Hides the controls if they are currently shown
public class ControlsAutoHider implements Runnable {

    public final VideoPlayer1 player;

    public ControlsAutoHider(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (player.upLayout.isShown()) {
            if (player.bottomLayout.isShown() || player.bottomLayoutPortrait.isShown()) {
                player.toggleControls();
            }
        }
    }
}
