/*
 * Tests Splash, the launcher activity, under Robolectric. It checks that the start button opens
 * the video list, either at once or, when an interstitial ad is loaded, after two seconds behind a
 * loading dialog. It also checks that the permission dialog sends the user to the
 * overlay-permission settings or only cancels.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import braberex.VideoPopupPlayerForAndroid.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Launches through the manifest's launcher intent, so the test also proves that Splash is the
     * activity the launcher opens.
     */
    private Splash launch() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        assertEquals(Splash.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Splash.class, intent).setup().get();
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees each intent once;
     * it returns null if nothing was started.
     */
    private static String nextStarted(Splash splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void launcherShowsButtonsAndStartWithoutAdOpensList() {
        Splash splash = launch();
        for (int id : new int[] {R.id.start_button, R.id.permission_button}) {
            Button button = (Button) splash.findViewById(id);
            assertTrue(button.isShown());
            assertTrue(button.getText().length() > 0);
        }
        splash.findViewById(R.id.start_button).performClick();
        assertEquals(BucketActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void startWithLoadedAdWaitsTwoSecondsBehindLoadingDialog() {
        Splash splash = launch();
        // A loaded ad sends the start click down the delayed path instead of opening the list at
        // once.
        splash.interstitialAd.setAdLoaded(true);
        splash.findViewById(R.id.start_button).performClick();
        assertTrue(splash.loadingDialog.isShowing());
        // Idling 1900 ms and then 100 ms more shows that the list opens at 2000 ms, not earlier,
        // and that the loading dialog is gone by then.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(nextStarted(splash));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(BucketActivity.class.getName(), nextStarted(splash));
        assertFalse(splash.loadingDialog.isShowing());
    }

    @Test
    public void permissionDialogOkOpensOverlaySettingsCancelOnlyCancels() {
        Splash splash = launch();
        splash.findViewById(R.id.permission_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        boolean[] cancelled = {false};
        // The test's own cancel listener records whether the negative button cancels the dialog
        // rather than only dismissing it.
        dialog.setOnCancelListener(d -> cancelled[0] = true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled[0]);
        assertFalse(dialog.isShowing());
        // Cancelling starts no activity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.permission_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // OK opens the overlay-permission screen for this app, addressed by a package: URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals("package:" + splash.getPackageName(), next.getDataString());
    }
}
