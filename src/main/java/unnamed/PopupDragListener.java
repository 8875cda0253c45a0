/*
 * Drags the VideoPlayer1 popup window with the finger. Each touch is first handed to the player's
 * scale and gesture detectors. On down, the window's current x and y and the raw touch point are
 * saved. On each move, the window is shifted by the finger's displacement, clamped to the screen,
 * and applied through the WindowManager. The listener returns false, so it never consumes the
 * touch.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// Drag implementation
public class PopupDragListener implements View.OnTouchListener {

    public final VideoPlayer1 player;
    public double startX;
    public double startY;
    public double startRawX;
    public double startRawY;
    public WindowManager.LayoutParams params;

    public PopupDragListener(VideoPlayer1 player) {
        this.player = player;
        // The params object is read once at construction and mutated on every move; replacing the
        // player's params later would not reach this listener.
        this.params = VideoPlayer1.getLayoutParams(player);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        VideoPlayer1.getScaleDetector(player).onTouchEvent(event);
        VideoPlayer1.getGestureDetector(player).onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                startRawX = event.getRawX();
                startRawY = event.getRawY();

                break;

            case MotionEvent.ACTION_MOVE:
                // The offset is measured from the down point, not from the previous move, so
                // rounding does not accumulate. Example: start y 50 and raw y going from 800 to
                // 760 gives y 10.
                params.x = (int) (startX + (event.getRawX() - startRawX));
                params.y = (int) (startY + (event.getRawY() - startRawY));
                // Limits are half a screen dimension in each direction, with width and height
                // swapped outside fullscreen. Example: screenHeight 1920 there caps x at ±960.
                if (player.fullscreen) {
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
                VideoPlayer1.getWindowManager(player).updateViewLayout(VideoPlayer1.getPopupView(player), params);
            break;
        }

        return false;
    }

}
