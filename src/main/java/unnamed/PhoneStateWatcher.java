/*
 * Pauses and resumes VideoPlayer3 playback as the phone's call state changes. On each callback the
 * static resumeFlag and audioOnly pick the target: the backgroundPlayer MediaPlayer, or the
 * videoView, whose play buttons on both layouts are updated to match. The flags are read again on
 * every call state change, so the target is whatever mode the player is in at that moment. States
 * other than ringing, idle and off-hook are ignored.
 */
package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;

// Call state listener for VideoPlayer3
public class PhoneStateWatcher extends PhoneStateListener {

    /**
     * The player whose static flags and playback objects each call state acts on, set once in the
     * constructor.
     */
    public final VideoPlayer3 player;

    public PhoneStateWatcher(VideoPlayer3 player) {
        this.player = player;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        // Ringing and off-hook pause; idle resumes. resumeFlag 500 (minimized) routes to
        // backgroundPlayer, any other value to videoView.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            //Incoming call: Pause music
            if (VideoPlayer3.resumeFlag == 500) {

                // audioOnly is a Boolean, so null is checked first; backgroundPlayer is touched
                // only when it is explicitly false, that is when background audio could play.
                if (VideoPlayer3.audioOnly != null && !VideoPlayer3.audioOnly) {
                    if (player.backgroundPlayer != null) {
                        // yes, that's MediaPlayer!
                        try {
                            // MediaPlayer.isPlaying throws IllegalStateException in an invalid
                            // state; the catch then hands the event to the base listener.
                            if (player.backgroundPlayer.isPlaying()) {
                                player.backgroundPlayer.pause();
                            }
                        } catch (Exception e) {
                            super.onCallStateChanged(state, incomingNumber);
                        }
                    }
                }

            } else {
                // With no videoView there is nothing to pause, and the buttons keep their icons.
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
            if (VideoPlayer3.resumeFlag == 500) {

                // Idle restarts backgroundPlayer under the same flag, audioOnly and null checks
                // that guard its pause.
                if (VideoPlayer3.audioOnly != null && !VideoPlayer3.audioOnly) {
                    if (player.backgroundPlayer != null) {
                        player.backgroundPlayer.start();
                    }
                }
            } else {
                // Idle starts playback and shows the pause icon on both layouts.
                player.videoView.start();
                player.playButton.setBackgroundResource(R.drawable.pause_1);
                player.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            //A call is dialing, active or on hold
            if (VideoPlayer3.resumeFlag == 500) {

                // Off-hook repeats the ringing pause, so a call answered after ringing finds the
                // audio already paused and does nothing more.
                if (VideoPlayer3.audioOnly != null && !VideoPlayer3.audioOnly) {
                    if (player.backgroundPlayer != null) {
                        if (player.backgroundPlayer.isPlaying()) {
                            player.backgroundPlayer.pause();
                        }
                    }
                }
            } else {
                // After a ringing pause, isPlaying is false here, so answering the call leaves the
                // video and icons unchanged. In this branch the icons are set before pause is
                // called.
                if (player.videoView != null) {
                    if (player.videoView.isPlaying()) {
                        player.playButton.setBackgroundResource(R.drawable.play_1);
                        player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
                        player.videoView.pause();
                    }
                }
            }
        }
    }
}
