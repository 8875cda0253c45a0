/*
 * A Runnable for VideoPlayerMain that hides the controls when run, but only while they are
 * showing.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Hides the controls if they are currently shown
public class AutoHideRunnable implements Runnable {

    public final VideoPlayerMain player;

    public AutoHideRunnable(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void run() {
        // toggleControls flips visibility, so it runs only while the top bar and one bottom bar
        // are shown; otherwise it would reveal them.
        if (player.upLayout.isShown()) {
            // isShown is true only when the view and all its ancestors are visible. Either
            // orientation's bottom bar being shown is enough.
            if (player.bottomLayout.isShown() || player.bottomLayoutPortrait.isShown()) {
                player.toggleControls();
            }
        }
    }
}
