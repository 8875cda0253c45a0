/*
 * Drags the VideoPlayer3 popup window by rewriting the x and y of its layout params. Every event
 * is fed first to the scale and tap detectors. A press stores the window position and the raw
 * touch point. Each move places the window at that start plus the finger's travel, clamps it to
 * half the screen's size on each axis, and passes the params to the window manager.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Drag implementation for VideoPlayer3
public class PopupTouchListener2 implements View.OnTouchListener {

    public final VideoPlayer3 player;
    /**
     * Start position and raw touch point are saved on ACTION_DOWN, so each move is an offset from
     * the press, not from the last move.
     */
    public double startX;
    public double startY;
    public double startRawX;
    public double startRawY;
    public WindowManager.LayoutParams params;

    public PopupTouchListener2(VideoPlayer3 player) {
        this.player = player;
        // The player's layoutParams object is taken once and changed in place on every move, so
        // the player's own field holds the dragged position.
        this.params = player.layoutParams;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Both detectors see every event first, so pinch and tap gestures still work while
        // dragging.
        player.scaleDetector.onTouchEvent(event);
        player.tapDetector.onTouchEvent(event);

        // getAction is compared unmasked, and actions such as ACTION_UP or ACTION_CANCEL change
        // nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                startRawX = event.getRawX();
                startRawY = event.getRawY();

                break;

            // Example: with the window at y -50 and a press at rawY 300, a move to rawY 220 sets y
            // to -130.
            case MotionEvent.ACTION_MOVE:
                // The cast to int truncates toward zero.
                params.x = (int) (startX + (event.getRawX() - startRawX));
                params.y = (int) (startY + (event.getRawY() - startRawY));

                // Clamp the window offset to half the screen on each axis. screenWidth holds the
                // long side and screenHeight the short one. Fullscreen bounds y by screenHeight and
                // x by screenWidth; otherwise the two are swapped. Example: fullscreen,
                // screenHeight 1080 keeps y within -540..540.
                if (player.fullscreen) {
                    // Integer division: a screenHeight of 1081 also gives a limit of 540.
                    if (params.y > player.screenHeight / 2)
                        params.y = player.screenHeight / 2;
                    if (params.y < -(player.screenHeight / 2))
                        params.y = -(player.screenHeight / 2);
                    if (params.x > (player.screenWidth / 2))
                        params.x = player.screenWidth / 2;
                    if (params.x < -(player.screenWidth / 2))
                        params.x = -(player.screenWidth / 2);
                } else {
                    if (params.y > player.screenWidth / 2)
                        params.y = player.screenWidth / 2;
                    if (params.y < -(player.screenWidth / 2))
                        params.y = -(player.screenWidth / 2);
                    if (params.x > (player.screenHeight / 2))
                        params.x = player.screenHeight / 2;
                    if (params.x < -(player.screenHeight / 2))
                        params.x = -(player.screenHeight / 2);
                }
                // One window update per move, always after clamping.
                player.windowManager.updateViewLayout(player.popupView, params);

                break;
        }

        // Returning false leaves the event unconsumed.
        return false;
    }

}
