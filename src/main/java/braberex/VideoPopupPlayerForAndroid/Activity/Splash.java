/*
 * Launcher activity: it wires its two buttons to listeners and starts loading an interstitial ad
 * straight away. The listeners call back into its public members. handleButtonClick raises the
 * permission dialog, and onDialogConfirmed opens the system settings screen. proceed opens
 * BucketActivity, and showLoadingDialog covers the wait for an ad. The ad and the dialog are
 * public fields so other classes can show or dismiss them.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import braberex.VideoPopupPlayerForAndroid.R;

import com.facebook.ads.InterstitialAd;

import unnamed.DialogCancelListener;
import unnamed.SplashButtonListener;
import unnamed.SplashDialogListener;
import unnamed.SplashStartClickListener;

/**
 * Launcher screen: Start opens the video list, the other button asks for the permission to draw
 * over other apps, which the popups need.
 */
public class Splash extends Activity {

    /**
     * Created and loading from onCreate, so it can already be loaded when Start is tapped; other
     * classes reach it through getInterstitialAd.
     */
    public InterstitialAd interstitialAd;
    /**
     * Shown while a loaded interstitial waits; SplashAdShowTask dismisses it.
     */
    public AlertDialog loadingDialog;

    /**
     * Static accessor that takes the activity as an argument.
     */
    public static InterstitialAd getInterstitialAd(Splash splash) {
        return splash.interstitialAd;
    }

    /**
     * Shows the permission dialog; Allow leads to onDialogConfirmed, Cancel only closes it.
     */
    public static void handleButtonClick(Splash splash) {
        // A new dialog is built on every click. The listeners receive this activity so they can
        // call back into it.
        new AlertDialog.Builder(splash)
                .setTitle(R.string.overlay_permission_title)
                .setMessage(R.string.overlay_permission_message)
                .setPositiveButton(R.string.allow, new SplashDialogListener(splash))
                .setNegativeButton(R.string.cancel, new DialogCancelListener(splash))
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.start_button).setOnClickListener(new SplashStartClickListener(this));
        findViewById(R.id.permission_button).setOnClickListener(new SplashButtonListener(this));

        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial_placement_id));
        // Loading starts before any button is tapped.
        interstitialAd.loadAd();
    }

    public void showLoadingDialog() {
        // Not cancelable, so the back key cannot close it. The field keeps the dialog so it can be
        // dismissed from outside; each call replaces the previous reference.
        loadingDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.loading)
                .setCancelable(false)
                .show();
    }

    public void proceed() {
        // Splash is not finished here, so it stays under the video list on the back stack.
        startActivity(new Intent(this, BucketActivity.class));
    }

    /**
     * Opens the system screen where the user lets this app draw over other apps.
     */
    @SuppressLint("InlinedApi")
    public void onDialogConfirmed() {
        // The "package:" URI makes the settings screen open on this app's own entry. The lint
        // suppression covers the action constant, which was added in API 23.
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName())));
    }
}
