/*
 * Call-state listener for VideoPlayerMain: ringing and off-hook pause, idle starts playback. The
 * static savedServiceState picks the path. One path is the MediaPlayer mplayer, which acts only
 * while audioUnsupported is false. The other is the VideoView, with both play buttons updated to
 * match. Android also reports the current state when the listener is registered, so idle can
 * arrive before any call.
 */
package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

// Call state listener for VideoPlayerMain
public class CallStateListener3 extends PhoneStateListener {

    /**
     * The service whose mplayer, videoView and buttons are driven.
     */
    public final VideoPlayerMain player;

    public CallStateListener3(VideoPlayerMain player) {
        this.player = player;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        // Ringing and off-hook pause; idle resumes. savedServiceState 1000 routes to mplayer, any
        // other value to videoView.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            //Incoming call: Pause music
            if (VideoPlayerMain.savedServiceState == 1000) {

                // audioUnsupported is a Boolean, so null is checked first; mplayer is touched
                // only when it is explicitly false.
                if (VideoPlayerMain.audioUnsupported != null && !VideoPlayerMain.audioUnsupported) {
                    // mplayer may not have been created.
                    if (player.mplayer != null) {
                        // yes, that's MediaPlayer!
                        try {
                            // MediaPlayer.isPlaying throws IllegalStateException in an invalid
                            // state; the catch then hands the event to the base listener.
                            if (player.mplayer.isPlaying()) {
                                // Paused only when it is playing.
                                player.mplayer.pause();
                            }
                        } catch (Exception e) {
                            // The base PhoneStateListener sees the event only when the audio check
                            // fails.
                            super.onCallStateChanged(state, incomingNumber);
                        }
                    }
                }

            } else {
                // Without a VideoView there is nothing to pause.
                if (player.videoView != null) {
                    if (player.videoView.isPlaying()) {
                        player.videoView.pause();
                        // The play icon on both layouts follows the paused state.
                        player.playButton.setBackgroundResource(R.drawable.play_1);
                        player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
                    }
                }
            }
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            //Not in call: Play music
            if (VideoPlayerMain.savedServiceState == 1000) {

                // Idle restarts audio whenever audioUnsupported is false, whether or not a call
                // paused it.
                if (VideoPlayerMain.audioUnsupported != null && !VideoPlayerMain.audioUnsupported) {
                    if (player.mplayer != null) {
                        // Started with no isPlaying check.
                        player.mplayer.start();
                    }
                }
            } else {
                // Idle starts playback and shows the pause icon on both layouts.
                player.videoView.start();
                player.playButton.setBackgroundResource(R.drawable.pause_1);
                // The portrait button gets the same icon as the landscape one.
                player.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            //A call is dialing, active or on hold
            if (VideoPlayerMain.savedServiceState == 1000) {

                if (VideoPlayerMain.audioUnsupported != null && !VideoPlayerMain.audioUnsupported) {
                    if (player.mplayer != null) {
                        // Off-hook follows the ringing checks, without the try around isPlaying.
                        if (player.mplayer.isPlaying()) {
                            player.mplayer.pause();
                        }
                    }
                }
            } else {
                if (player.videoView != null) {
                    if (player.videoView.isPlaying()) {
                        // The icon changes before the pause here; the end state matches ringing.
                        player.playButton.setBackgroundResource(R.drawable.play_1);
                        player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
                        player.videoView.pause();
                    }
                }
            }
        }
    }
}
