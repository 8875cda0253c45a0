/*
 * Runnable that sets the BucketActivity refreshing flag back to false each time it runs; it holds
 * no other state.
 */
package unnamed;

import braberex.VideoPopupPlayerForAndroid.Activity.BucketActivity;

public class BucketRefreshResetTask implements Runnable {

    public final BucketActivity activity;

    public BucketRefreshResetTask(BucketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshing = false;
    }
}
