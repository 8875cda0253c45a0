/*
 * Drags the VideoPlayerMain popup by rewriting the x and y of its WindowManager layout params.
 * Every event goes first to the scale and gesture detectors. A press records the window position
 * and the raw touch point. Each move sets the position to that start plus the finger's travel,
 * clamps it to half the screen's size, and pushes the params to the window manager.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Drag implementation for VideoPlayerMain
public class PopupTouchListener implements View.OnTouchListener {

    public final VideoPlayerMain player;
    /**
     * Start position and raw touch point are saved on ACTION_DOWN, so each move is an offset from
     * the press, not from the last move.
     */
    public double startX;
    public double startY;
    public double startRawX;
    public double startRawY;
    public WindowManager.LayoutParams params;

    public PopupTouchListener(VideoPlayerMain player) {
        this.player = player;
        // The params are read once at construction and reused for every event. Drags change this
        // object and hand it to updateViewLayout.
        this.params = VideoPlayerMain.getLayoutParams(player);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Both detectors see every event first, so pinch and tap gestures still work while
        // dragging.
        VideoPlayerMain.getScaleDetector(player).onTouchEvent(event);
        VideoPlayerMain.getGestureDetector(player).onTouchEvent(event);

        // getAction is compared unmasked, and actions other than down and move, such as ACTION_UP,
        // change nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                startRawX = event.getRawX();
                startRawY = event.getRawY();

                break;

            // Example: with the window at x 100 and a press at rawX 500, a move to rawX 560 sets x
            // to 160.
            case MotionEvent.ACTION_MOVE:
                // The cast to int truncates toward zero.
                params.x = (int) (startX + (event.getRawX() - startRawX));
                params.y = (int) (startY + (event.getRawY() - startRawY));

                // Clamp the window offset to half the screen on each axis. Fullscreen bounds y by
                // maxHeight and x by maxWidth; otherwise the two are swapped. Example: fullscreen,
                // maxHeight 1080 keeps y within -540..540.
                if (player.fullscreenMode) {
                    // Integer division: a maxHeight of 1081 also gives a limit of 540.
                    if (params.y > player.maxHeight / 2)
                        params.y = player.maxHeight / 2;
                    if (params.y < -(player.maxHeight / 2))
                        params.y = -(player.maxHeight / 2);
                    if (params.x > (player.maxWidth / 2))
                        params.x = player.maxWidth / 2;
                    if (params.x < -(player.maxWidth / 2))
                        params.x = -(player.maxWidth / 2);
                } else {
                    if (params.y > player.maxWidth / 2)
                        params.y = player.maxWidth / 2;
                    if (params.y < -(player.maxWidth / 2))
                        params.y = -(player.maxWidth / 2);
                    if (params.x > (player.maxHeight / 2))
                        params.x = player.maxHeight / 2;
                    if (params.x < -(player.maxHeight / 2))
                        params.x = -(player.maxHeight / 2);
                }
                // The window is moved once per move event, always with the clamped values.
                VideoPlayerMain.getWindowManager(player).updateViewLayout(VideoPlayerMain.getPopupView(player), params);

                break;
        }

        // Returning false leaves the event unconsumed.
        return false;
    }

}
