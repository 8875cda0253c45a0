/*
 * Hides VideoPlayer3's controls by calling toggleControls, but only while the top bar and a bottom
 * bar are visible, so running it when they are already hidden changes nothing.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Hides the controls of VideoPlayer3 if they are currently shown
public class HideControlsTask implements Runnable {

    public final VideoPlayer3 player;

    public HideControlsTask(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public void run() {
        // toggleControls flips visibility, so it runs only while the top bar and one bottom bar
        // are shown; otherwise it would reveal them.
        if (player.upLayout.isShown()) {
            if (player.bottomLayout.isShown() || player.bottomLayoutPortrait.isShown()) {
                player.toggleControls();
            }
        }
    }
}
