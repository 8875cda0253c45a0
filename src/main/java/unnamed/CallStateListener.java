/*
 * Call-state listener for VideoPlayer1: ringing and off-hook pause, idle starts playback. The
 * static savedState picks the path. One path is the audio MediaPlayer, which acts only while the
 * static stopped flag is false. The other is the VideoView, where both play buttons change icon
 * with it. Android also reports the current state right after the listener is registered, so an
 * idle call can arrive before any phone call.
 */
package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;

// Call state listener
public class CallStateListener extends PhoneStateListener {

    /**
     * The service whose players and buttons this listener drives.
     */
    public final VideoPlayer1 player;

    public CallStateListener(VideoPlayer1 player) {
        this.player = player;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        // Ringing and off-hook pause; idle resumes. savedState 100 routes to mediaPlayer, any
        // other value to videoView.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            //Incoming call: Pause music
            if (VideoPlayer1.savedState == 100) {

                // stopped is a Boolean, so null is checked first; mediaPlayer is touched only
                // when it is explicitly false.
                if (VideoPlayer1.stopped != null && !VideoPlayer1.stopped) {
                    // The audio player may not exist yet.
                    if (player.mediaPlayer != null) {
                        try {
                            // MediaPlayer.isPlaying throws IllegalStateException in an invalid
                            // state; the catch then hands the event to the base listener.
                            if (player.mediaPlayer.isPlaying()) {
                                // Paused only if it is playing.
                                player.mediaPlayer.pause();
                            }
                        } catch (Exception e) {
                            // Only on failure is the event also passed to the base
                            // PhoneStateListener.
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
            if (VideoPlayer1.savedState == 100) {

                // Idle starts audio whenever stopped is false, whether or not a call paused it.
                if (VideoPlayer1.stopped != null && !VideoPlayer1.stopped) {
                    if (player.mediaPlayer != null) {
                        // Started without an isPlaying check.
                        player.mediaPlayer.start();
                    }
                }
            } else {
                // Idle starts playback and shows the pause icon on both layouts.
                player.videoView.start();
                // The landscape and portrait play buttons both change so that each layout matches.
                player.playButton.setBackgroundResource(R.drawable.pause_1);
                player.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            //A call is dialing, active or on hold
            if (VideoPlayer1.savedState == 100) {

                if (VideoPlayer1.stopped != null && !VideoPlayer1.stopped) {
                    if (player.mediaPlayer != null) {
                        // Off-hook repeats the ringing checks, without the try around isPlaying.
                        if (player.mediaPlayer.isPlaying()) {
                            player.mediaPlayer.pause();
                        }
                    }
                }
            } else {
                if (player.videoView != null) {
                    if (player.videoView.isPlaying()) {
                        // Here the icon changes before the pause; the end state matches the
                        // ringing branch.
                        player.playButton.setBackgroundResource(R.drawable.play_1);
                        player.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
                        player.videoView.pause();
                    }
                }
            }
        }
    }
}
