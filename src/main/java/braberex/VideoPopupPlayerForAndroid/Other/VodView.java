/*
 * A VideoView that takes the exact pixel size given through setVideoDimensions instead of
 * measuring itself from the parent's constraints.
 */
package braberex.VideoPopupPlayerForAndroid.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

// VideoView that measures to a size set by the popup, in pixels
public class VodView extends VideoView {

    /**
     * 0 until setVideoDimensions is called; a 0 in either field means no size has been set.
     */
    public int videoWidth;
    public int videoHeight;

    public VodView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoDimensions(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Asks for a new measure pass so the new size takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until a size is set, VideoView measures as usual.
        if (videoWidth > 0 && videoHeight > 0) {
            // The parent's measure specs are ignored, so the view can be larger than the space it
            // is offered.
            setMeasuredDimension(videoWidth, videoHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
