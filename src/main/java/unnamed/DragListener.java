/*
 * Touch listener that lets the user drag the VideoPlayer2 popup window. Every event is first
 * passed to the player's scale and gesture detectors. A down event records the window's layout
 * position and the raw touch point. Each move then offsets the window by the finger's travel,
 * clamps it, and pushes the params to the WindowManager. Returning false leaves the touch
 * unconsumed for other handlers.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;

// Drag implementation 2
public class DragListener implements View.OnTouchListener {

    public final VideoPlayer2 player;
    public double startX;
    public double startY;
    public double startRawX;
    public double startRawY;
    public WindowManager.LayoutParams params;

    public DragListener(VideoPlayer2 player) {
        this.player = player;
        // Params are fetched once here and edited in place on every move; if the player later
        // replaced its params object, this listener would keep using the old one.
        this.params = VideoPlayer2.getLayoutParams(player);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        VideoPlayer2.getScaleDetector(player).onTouchEvent(event);
        VideoPlayer2.getGestureDetector(player).onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = params.x;
                startY = params.y;
                startRawX = event.getRawX();
                startRawY = event.getRawY();

                break;

            case MotionEvent.ACTION_MOVE:
                // The new position is the start position plus the raw finger delta, so the window
                // tracks the finger without jumping. Example: start x 100 and a touch moving from
                // raw x 300 to 340 gives x 140.
                params.x = (int) (startX + (event.getRawX() - startRawX));
                params.y = (int) (startY + (event.getRawY() - startRawY));

                // Each axis is limited to half a screen dimension either way, and when not
                // expanded the roles of width and height are swapped. Example: screenWidth 1080
                // limits y to ±540 in that case.
                if (player.expanded) {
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
                VideoPlayer2.getWindowManager(player).updateViewLayout(VideoPlayer2.getPopupView(player), params);

                break;
        }

        return false;
    }

}
