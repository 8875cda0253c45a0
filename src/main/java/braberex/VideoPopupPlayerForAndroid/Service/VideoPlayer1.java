/*
 * Plays a playlist of videos in a floating overlay window run by a foreground Service. The window
 * has top and bottom control bars, with a landscape and a portrait version of the bottom bar, plus
 * fullscreen and pinch-to-resize. onCreate starts the foreground notification, builds the overlay
 * LayoutParams and, through setupViews, inflates and adds the popup; onStartCommand then loads the
 * current item and starts the progress refresh. loadVideo moves videoPath, currentIndex and the
 * static currentPath together, and PreparedListener sizes the window from the video's dimensions
 * once each item is ready. Static fields carry the index, position and subtitle flags past the
 * instance. On minimize, playback either moves to an audio-only MediaPlayer under a foreground
 * notification, or the service stops after posting a notification.
 */
package braberex.VideoPopupPlayerForAndroid.Service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import braberex.VideoPopupPlayerForAndroid.Activity.OpenVideoPlayer1;
import braberex.VideoPopupPlayerForAndroid.Activity.Splash;
import braberex.VideoPopupPlayerForAndroid.Other.SubtitleTextView;
import braberex.VideoPopupPlayerForAndroid.Other.VodView;
import braberex.VideoPopupPlayerForAndroid.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.ForegroundMonitor;
import unnamed.OverlayHelper;
import unnamed.Playlist;
import unnamed.TimeFormatter;
import unnamed.TrackPickerListener;
import unnamed.ProgressUpdater;
import unnamed.CallStateListener;
import unnamed.ControlsAutoHider;
import unnamed.PopupErrorListener;
import unnamed.PopupCompletionListener;
import unnamed.PopupDragListener;
import unnamed.PlaybackStateCallback;
import unnamed.PlaylistCompletionListener;
import unnamed.SubtitleListener;
import unnamed.VideoItem;

/**
 * The service is its own seek bar, info and click listener, so one instance handles both the
 * landscape and the portrait control sets.
 */
@SuppressLint("WrongConstant")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class VideoPlayer1 extends Service implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener,
        View.OnClickListener {

    /**
     * Set to this in onCreate. Cleared by minimize, by close and by a failed background start,
     * just before stopSelf.
     */
    public static Context instance;
    /**
     * Written by minimize. It is read back in setupViews only on the savedState 200 path.
     */
    public static int savedIndex;
    /**
     * Position in milliseconds taken from the video view by minimize; startBackgroundAudio seeks
     * the audio-only player to it.
     */
    public static int savedPosition;
    /**
     * Static copy of videoPath kept in step by loadVideo and playAudioAt. close nulls it, which is
     * why updateTitle and PreparedListener test it for null.
     */
    public static String currentPath;
    /**
     * Value 0, 1 or 2, each mapped to an icon by updateRepeatIcon. Being static, the chosen mode
     * outlives the service instance.
     */
    public static int repeatMode = 1;
    public static AppSettings settings;
    public static boolean savedSubtitlesEnabled;
    public static boolean savedShowSubtitles;
    /**
     * setupViews tests it for 200 to restore the saved fields. minimize writes 100, then resets it
     * to 0 when no background audio follows.
     */
    public static int savedState;
    /**
     * Set from the prepared player. Every sizing and bar choice compares videoHeight with
     * videoWidth to pick portrait or landscape layout.
     */
    public static int videoHeight;
    public static int videoWidth;
    /**
     * Set to true when background audio fails to start playing, just before the service stops.
     */
    public static Boolean stopped = false;
    /**
     * Working pinch size in pixels. onScaleBegin seeds it from the video view, and toggleControls
     * also reads scaledWidth.
     */
    public int scaledHeight;
    public RelativeLayout videoFrame;
    public TextView videoNameView;
    public TextView currentTimeView;
    public WindowManager windowManager;
    public int scaledWidth;
    public AudioManager audioManager;
    public boolean muted;
    public Button forwardButton;
    public Button forwardButtonPortrait;
    public Button fullscreenButton;
    public Button fullscreenButtonPortrait;
    public MediaPlayer mediaPlayer;
    public PhoneStateListener callListener;
    public GestureDetector gestureDetector;
    public ForegroundMonitor foregroundMonitor;
    public Runnable hideControlsTask;
    public ScaleGestureDetector scaleDetector;
    public MediaPlayer trackPlayer;
    public Button minimizeButton;
    public Notification notification;
    public View popupView;
    public NotificationManager notificationManager;
    public WindowManager.LayoutParams layoutParams;
    public Button playButton;
    public Button playButtonPortrait;
    public Button repeatButton;
    public Button repeatButtonPortrait;
    public OverlayHelper helper;
    public int screenWidth;
    public int screenHeight;
    public SeekBar seekBar;
    public SeekBar seekBarPortrait;
    public Button soundButton;
    public ArrayList<VideoItem> playlist;
    public Button soundButtonPortrait;
    public Button appButton;
    public Button subtitleButton;
    public Thread thread;
    public TextView subtitleTextView;
    public SubtitleTextView subtitleView;
    public Button backwardButton;
    public TextView durationView;
    public Button backwardButtonPortrait;
    public RelativeLayout upLayout;
    public RelativeLayout bottomLayout;
    public RelativeLayout bottomLayoutPortrait;
    public TimeFormatter timeFormatter;
    public VodView videoView;
    public Button closeButton;
    /**
     * Width divided by height of the current video, set in onPrepared; it stays 0 until the first
     * item is prepared.
     */
    public float aspectRatio;
    /**
     * Count of non-text tracks from the last onInfo scan; showSubtitleDialog uses it to turn
     * selectedTrack into a list position.
     */
    public int nonSubtitleCount = 0;
    public String channelId = "my_channel_01";
    /**
     * Dialog labels: "Disable" at position 0, then one entry per timed-text track in player order.
     */
    public ArrayList<String> trackNames = new ArrayList<>();
    public Boolean autoPlay = true;
    /**
     * Chooses the minimize route. It is read from settings only on the fresh path in setupViews
     * and otherwise stays false.
     */
    public boolean playInBackground = false;
    public boolean showing = false;
    public int currentIndex = 0;
    /**
     * When it is 2, playPrevious decrements currentIndex before choosing, so the step back covers
     * two items.
     */
    public int playOrder = 1;
    public boolean fullscreen = false;
    public boolean paused = false;
    /**
     * Serves as both the PendingIntent request code and the notification id in buildNotification.
     */
    public int requestCode = 1;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service. handler
     * runs progressRunnable and controlHandler runs hideControlsTask, so each can be cancelled on
     * its own.
     */
    public Handler handler = new Handler();
    public Handler controlHandler = new Handler();
    public Runnable progressRunnable = new ProgressUpdater(this);
    public int scaleMode = 1;
    /**
     * Player track index of the selected timed-text track, or 0 when none was selected.
     */
    public int selectedTrack = 0;
    public boolean hasTimedText = false;
    public boolean showSubtitles = false;
    /**
     * One-shot flag that tells toggleMute to flip the mute state instead of reapplying it;
     * toggleMute clears it.
     */
    public boolean volumeToggleRequested = false;
    public String videoPath = "";

    /**
     * Static accessors for the listener classes. The setter returns the value it stores, so it
     * can be used inside expressions.
     */
    public static int getCurrentIndex(VideoPlayer1 player) {
        return player.currentIndex;
    }

    /**
     * Moves to the item at index, and videoPath follows it, so getVideoPath gives that item's path.
     */
    public static int setCurrentIndex(VideoPlayer1 player, int index) {
        player.currentIndex = index;
        player.videoPath = player.playlist.get(index).getPath();
        return index;
    }

    public static String getVideoPath(VideoPlayer1 player) {
        return player.videoPath;
    }

    /**
     * Thin static forwarders, so the listener classes can drive playback given only the service
     * instance.
     */
    public static void loadVideoOf(VideoPlayer1 player, int index) {
        player.loadVideo(index);
    }

    public static void playAudioOf(VideoPlayer1 player, int index) {
        player.playAudioAt(index);
    }

    public static WindowManager.LayoutParams getLayoutParams(VideoPlayer1 player) {
        return player.layoutParams;
    }

    public static ScaleGestureDetector getScaleDetector(VideoPlayer1 player) {
        return player.scaleDetector;
    }

    public static GestureDetector getGestureDetector(VideoPlayer1 player) {
        return player.gestureDetector;
    }

    public static WindowManager getWindowManager(VideoPlayer1 player) {
        return player.windowManager;
    }

    public static View getPopupView(VideoPlayer1 player) {
        return player.popupView;
    }

    /**
     * Restores the default popup size from the video's orientation and re-centres it.
     */
    @SuppressLint("NewApi")
    public void exitFullscreen() {
        // Fullscreen is left by giving the popup a fixed dp width and deriving height from
        // aspectRatio. For example, a 640 px width with ratio 1.7778 gives a height of 360.
        if (fullscreen) {
            fullscreen = false;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);
            // Portrait videos take portraitWidthDp and landscape videos take landscapeWidthDp.
            // Only the portrait branch catches the IllegalArgumentException that updateViewLayout
            // throws for a view not attached to the window manager.
            if (videoHeight > videoWidth) {
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dpToPx(AppUtils.portraitWidthDp);
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                try {
                    windowManager.updateViewLayout(popupView, layoutParams);
                } catch (IllegalArgumentException ex) {
                    return;
                }
                return;
            }
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = dpToPx(AppUtils.landscapeWidthDp);
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            layoutParams.height = (int) (layoutParams.width / aspectRatio);
            videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
            windowManager.updateViewLayout(popupView, layoutParams);
            return;
        }
        // Reached when not fullscreen: the popup is not resized, and every control in both bars is
        // made clickable and fully opaque.
        fullscreenButton.setClickable(true);
        appButton.setClickable(true);
        minimizeButton.setClickable(true);
        backwardButton.setClickable(true);
        forwardButton.setClickable(true);
        playButton.setClickable(true);
        repeatButton.setClickable(true);
        soundButton.setClickable(true);
        closeButton.setClickable(true);
        fullscreenButton.setAlpha(1.0f);
        appButton.setAlpha(1.0f);
        minimizeButton.setAlpha(1.0f);
        backwardButton.setAlpha(1.0f);
        forwardButton.setAlpha(1.0f);
        playButton.setAlpha(1.0f);
        repeatButton.setAlpha(1.0f);
        soundButton.setAlpha(1.0f);
        closeButton.setAlpha(1.0f);

        fullscreenButtonPortrait.setClickable(true);
        backwardButtonPortrait.setClickable(true);
        forwardButtonPortrait.setClickable(true);
        playButtonPortrait.setClickable(true);
        repeatButtonPortrait.setClickable(true);
        soundButtonPortrait.setClickable(true);
        fullscreenButtonPortrait.setAlpha(1.0f);
        backwardButtonPortrait.setAlpha(1.0f);
        forwardButtonPortrait.setAlpha(1.0f);
        playButtonPortrait.setAlpha(1.0f);
        repeatButtonPortrait.setAlpha(1.0f);
        soundButtonPortrait.setAlpha(1.0f);
        // autoPlay is cleared only while thread exists and is running.
        if (thread != null && thread.isAlive())
            autoPlay = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Used when minimizing with background play. The old player is released first so its resources
     * are freed before a fresh one opens videoPath, seeks to savedPosition and starts. Exceptions
     * from setDataSource and prepare are only logged, so a failed prepare still reaches the
     * isPlaying test below. That test is what chooses between the foreground notification and a
     * shutdown with the unsupported-format toast.
     */
    public void startBackgroundAudio() {

        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        Log.e("play", String.valueOf(mediaPlayer.isPlaying()));
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.seekTo(savedPosition);
        mediaPlayer.start();
        if (mediaPlayer.isPlaying()) {
            try {
                if (muted) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                }
                // The audio stays prepared at savedPosition but is paused again if the popup video
                // was paused, so minimizing keeps the play or pause state; the try absorbs errors
                // from the removed view.
                if (!videoView.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e4) {
            }
            // Promotes the service with notification id 11, so background audio keeps a foreground
            // notification built from currentPath.
            showForegroundNotification(11);
            Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
            // End of track is handed to PlaylistCompletionListener with this service, so it can
            // move on through the static forwarders.
            mediaPlayer.setOnCompletionListener(new PlaylistCompletionListener(this));
            return;
        }
        stopped = true;
        buildNotification(1);
        Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio, Toast.LENGTH_LONG).show();
        instance = null;
        stopSelf();
    }

    /**
     * The icon shows the action the next tap will take: play while paused, pause while playing.
     */
    public final void togglePlayback() {
        if (videoView.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.play_1);
            playButtonPortrait.setBackgroundResource(R.drawable.play_1);
            videoView.pause();
        } else {
            playButton.setBackgroundResource(R.drawable.pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
            videoView.start();
        }
    }

    @Override
    public void onClick(View view) {
        // Landscape and portrait buttons share one case each. bottomLayoutPortrait is registered
        // in setupViews but has no case, so clicks on the bar itself fall to default and do
        // nothing.
        switch (view.getId()) {
            case R.id.app:
                openMainActivity();
                return;
            case R.id.backword_btn_portrait:
            case R.id.backword_btn:
                playPrevious();
                return;
            case R.id.cross:
                close();
                return;
            case R.id.forword_btn_portrait:
            case R.id.forword_btn:
                playNext();
                return;
            case R.id.fullscreenplayer_portrait:
            case R.id.fullscreenplayer:
                toggleFullscreen();
                return;
            case R.id.minimize:
                minimize();
                return;
            case R.id.play_btn_portrait:
            case R.id.play_btn:
                togglePlayback();
                return;
            case R.id.repeat_btn_portrait:
            case R.id.repeat_btn:
                // The mode advances before the icon refresh, so the icon shows the new mode.
                toggleRepeatMode();
                updateRepeatIcon();
                return;
            case R.id.sound_btn_portrait:
                requestVolumeToggle();
                return;
            case R.id.sound_btn:
                requestVolumeToggle();
                return;
            case R.id.subtitle_btn:
                showSubtitleDialog();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Plain reference assignment: playlist and Playlist.videos are one list, so changes made
        // through either are seen by both.
        playlist = Playlist.videos;
        // currentIndex is still 0 here, so this takes the first item. setupViews may then change
        // currentIndex, and onStartCommand re-reads the path from it.
        videoPath = playlist.get(currentIndex).getPath();
        currentPath = videoPath;
        timeFormatter = new TimeFormatter();
        instance = this;
        settings = AppSettings.getInstance(this);
        mediaPlayer = new MediaPlayer();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Must follow the notificationManager lookup, because the channel is created through that
        // field.
        startForegroundService();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The swap makes screenWidth the long side and screenHeight the short side in either
        // orientation. A portrait 1080x1920 display gives screenWidth 1920 and screenHeight 1080,
        // as a landscape 1920x1080 one does.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        } else {
            screenHeight = windowManager.getDefaultDisplay().getWidth();
            screenWidth = windowManager.getDefaultDisplay().getHeight();
        }
        helper = new OverlayHelper(this);
        gestureDetector = new GestureDetector(this, new GestureListener());
        // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from API 26 on. Older
        // versions use TYPE_SYSTEM_ALERT.
        int overlayType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (settings.isKeepInsideScreen()) {
            // FLAG_LAYOUT_IN_SCREEN keeps the popup within the screen. The other set swaps in
            // FLAG_LAYOUT_NO_LIMITS, so it can be dragged past the edges. Neither flag set takes
            // key focus from the app underneath.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        // With CENTER gravity, layoutParams.x and y are offsets from the screen centre, so zeroing
        // them re-centres the popup.
        layoutParams.gravity = Gravity.CENTER;

        // The field is set before setupViews, which adds the popup through it; the local variable
        // above only shadows it for the display size.
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        setupViews();
        startForegroundMonitor();
        listenForCalls();
    }

    @Override
    public void onDestroy() {
        // The monitor is stopped before the rest of the teardown.
        if (foregroundMonitor != null) {
            foregroundMonitor.stop();
        }
        // The call listener and the progress refresh end with the service.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
            tm.listen(callListener, PhoneStateListener.LISTEN_NONE);
        // Removes any queued progress refresh so it cannot run after the player below is released.
        handler.removeCallbacks(progressRunnable);
        // This is the field player used for background audio, not the one the video view prepares.
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Tracks are scanned only when timed text is enabled, once per player, so a later info
        // event keeps the user's pick. The list is rebuilt from scratch, "Disable" always at 0.
        if (this.hasTimedText && mediaPlayer != this.trackPlayer) {
            this.trackPlayer = mediaPlayer;
            // The track list belongs to the player that raised the event, which onPrepared also
            // hands to the subtitle view.
            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            if (!trackNames.isEmpty()) {
                trackNames.clear();
            }
            // Reset on each rescan, so a new player whose tracks are not timed text leaves the
            // subtitle controls hidden.
            selectedTrack = 0;
            trackNames.add(0, "Disable");
            nonSubtitleCount = 0;
            boolean defaultTrack = true;
            // List the timed-text tracks and select the first one found
            for (int i = 0; i < trackInfo.length; ++i) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    ++nonSubtitleCount;
                }
                // Because i counts every earlier track and nonSubtitleCount every earlier non-text
                // track, the insert position works out to the number of text tracks already listed
                // plus one. That equals trackNames' size, so each label is appended in player
                // order.
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    // Each timed-text track is labelled with an index that subtracts the other
                    // tracks counted so far, leaving slot 0 for "Disable". For tracks
                    // [video, audio, text]: at i = 2 the count is 2, so the label is "Track 1" at
                    // position 1.
                    trackNames.add(i - (nonSubtitleCount - 1), "Track " + (i - (nonSubtitleCount - 1)) + " - [" + trackInfo[i].getLanguage() + "]");
                    if (defaultTrack) {
                        // Selecting the track makes the player deliver its text through the
                        // timed-text listener that setupTimedText installs in onPrepared.
                        mediaPlayer.selectTrack(i);
                        selectedTrack = i;
                        defaultTrack = false;
                    }
                }
                // Video, subtitle and metadata tracks count too, so text entries stay in order.
                if (trackInfo[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        && trackInfo[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    ++nonSubtitleCount;
                }
            }


            // The subtitle controls appear only when a timed-text track was selected.
            if (selectedTrack != 0) {
                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            } else {
                subtitleTextView.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }
        // Every info event is reported as handled, whether or not the scan ran.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // This is where the index chosen in setupViews, either savedIndex or
        // Playlist.selectedIndex, reaches the video view.
        videoPath = Playlist.videos.get(currentIndex).getPath();
        currentPath = videoPath;
        videoNameView.setText(new File(videoPath).getName());
        // The title is set before this guard, so an empty path still shows a name but starts no
        // playback or progress refresh.
        if (!videoPath.isEmpty()) {
            Log.e("hello", videoPath);
            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.start();
            scheduleProgressUpdate();
        }

        // START_STICKY_COMPATIBILITY lets the system recreate the service after it is killed,
        // without a guarantee that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing the refresh while the thumb is held keeps scheduled updates from moving the bar
        // under the user's finger.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressRunnable);
        // The seek happens only on release. The 0 to 100 progress and the current duration go to
        // progressToTime, and the refresh is queued again afterward.
        videoView.seekTo(timeFormatter.progressToTime(seekBar.getProgress(), videoView.getDuration()));
        scheduleProgressUpdate();
    }

    /**
     * Values other than 0, 1 and 2 leave the icon unchanged.
     */
    public final void updateRepeatIcon() {
        if (repeatMode == 0) {
            repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
            repeatButtonPortrait.setBackgroundResource(R.drawable.popup_pause_one);
        } else if (repeatMode == 1) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
            repeatButtonPortrait.setBackgroundResource(R.drawable.popup_reapeat_one);
        } else if (repeatMode == 2) {
            repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
            repeatButtonPortrait.setBackgroundResource(R.drawable.popup_reapeat_list);
        }
    }

    public void updateTitle() {
        if (currentPath != null) {
            videoNameView.setText(new File(currentPath).getName());
        }
    }

    /**
     * The same listener object must be passed to listen with LISTEN_NONE in onDestroy to
     * unregister it, so it is kept in callListener.
     */
    public final void listenForCalls() {
        callListener = new CallStateListener(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
            tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * When the top bar and either bottom bar are showing, all three are hidden. Otherwise a
     * landscape video gets the landscape bar and leaves the portrait bar as it is. A portrait
     * video gets the landscape bar only once a pinch has made it wider than the landscape default;
     * scaledWidth is 0 before any pinch, so it starts with the portrait bar.
     */
    public void toggleControls() {
        if (upLayout.isShown() && (this.bottomLayout.isShown() || bottomLayoutPortrait.isShown())) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
        } else {
            if (videoHeight <= videoWidth) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.invalidate();
            } else if (scaledWidth > dpToPx(AppUtils.landscapeWidthDp)) {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayoutPortrait.setVisibility(View.GONE);
            } else {
                bottomLayout.setVisibility(View.GONE);
                bottomLayoutPortrait.setVisibility(View.VISIBLE);
            }
            upLayout.setVisibility(View.VISIBLE);
            upLayout.invalidate();
        }
    }

    /**
     * Each call queues one more run 100 ms later. onStopTrackingTouch removes pending runs before
     * calling it again.
     */
    public void scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 100);
    }

    public void setupViews() {
        // Inflated with no parent because the overlay window added below is the view's root.
        popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_xml, null);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        videoView = (VodView) popupView.findViewById(R.id.videoView);
        seekBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        currentTimeView = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        durationView = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        videoNameView = (TextView) popupView.findViewById(R.id.videoname);
        repeatButton = (Button) popupView.findViewById(R.id.repeat_btn);
        soundButton = (Button) popupView.findViewById(R.id.sound_btn);
        playButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (RelativeLayout) popupView.findViewById(R.id.bottom_layout);
        upLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        backwardButton = (Button) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);
        subtitleView = (SubtitleTextView) popupView.findViewById(R.id.subs_box);
        subtitleTextView = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);
        minimizeButton = (Button) popupView.findViewById(R.id.minimize);
        closeButton = (Button) popupView.findViewById(R.id.cross);
        appButton = (Button) popupView.findViewById(R.id.app);


        bottomLayoutPortrait = (RelativeLayout) popupView.findViewById(R.id.bottom_layout_portrait);
        playButtonPortrait = (Button) popupView.findViewById(R.id.play_btn_portrait);
        backwardButtonPortrait = (Button) popupView.findViewById(R.id.backword_btn_portrait);
        forwardButtonPortrait = (Button) popupView.findViewById(R.id.forword_btn_portrait);
        fullscreenButtonPortrait = (Button) popupView.findViewById(R.id.fullscreenplayer_portrait);
        repeatButtonPortrait = (Button) popupView.findViewById(R.id.repeat_btn_portrait);
        soundButtonPortrait = (Button) popupView.findViewById(R.id.sound_btn_portrait);


        seekBarPortrait = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar_portrait);
        seekBar.setOnSeekBarChangeListener(this);
        // Both bars use a 0 to 100 range, which onStopTrackingTouch converts to a time against the
        // video's duration.
        seekBar.setProgress(0);
        seekBar.setMax(100);


        seekBarPortrait.setOnSeekBarChangeListener(this);
        seekBarPortrait.setProgress(0);
        seekBarPortrait.setMax(100);


        // These first labels come from the video view before onStartCommand has set any URI.
        long duration = videoView.getDuration();
        long position = videoView.getCurrentPosition();

        currentTimeView.setText(timeFormatter.formatTime(position));

        durationView.setText(timeFormatter.formatTime(duration));


        updateTitle();
        hideControlsTask = new ControlsAutoHider(this);
        // 200 restores the index and subtitle flags from the static fields, once: the code is then
        // cleared to 0. minimize() writes 100, so a minimized popup takes the fresh path from
        // settings and Playlist.selectedIndex.
        if (VideoPlayer1.savedState == 200) {
            currentIndex = savedIndex;
            showSubtitles = savedShowSubtitles;
            hasTimedText = savedSubtitlesEnabled;
            savedState = 0;
        } else {
            // The fresh path leaves savedIndex and the saved flags unread, taking the index from
            // Playlist.selectedIndex and the flags from settings.
            playInBackground = settings.isBackgroundPlayEnabled();
            showSubtitles = settings.isShowSubtitles();
            currentIndex = Playlist.selectedIndex;
            hasTimedText = settings.isTimedTextEnabled();
        }
        // The subtitle box is only ever made visible here; when subtitles are off it keeps the
        // layout's own visibility.
        if (showSubtitles) {
            subtitleView.setVisibility(View.VISIBLE);
        }
        fullscreenButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        appButton.setOnClickListener(this);

        soundButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        bottomLayoutPortrait.setOnClickListener(this);
        fullscreenButtonPortrait.setOnClickListener(this);
        playButtonPortrait.setOnClickListener(this);
        backwardButtonPortrait.setOnClickListener(this);
        forwardButtonPortrait.setOnClickListener(this);
        repeatButtonPortrait.setOnClickListener(this);
        soundButtonPortrait.setOnClickListener(this);

        // All listeners are attached before the window is added, so none of the first callbacks
        // are missed.
        videoView.setOnErrorListener(new PopupErrorListener(this));
        videoView.setOnCompletionListener(new PopupCompletionListener(this));
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnInfoListener(this);
        popupView.setOnTouchListener(new PopupDragListener(this));
        // If the window manager refuses the overlay, for example without overlay permission, the
        // failure is recorded in Playlist flags. The service keeps running with no visible popup.
        try {
            this.windowManager.addView(popupView, layoutParams);
        } catch (android.view.WindowManager.BadTokenException e) {
            Playlist.popupClosed = false;
            Playlist.popupFailed = true;
            Playlist.popupAdded = false;
        }
    }

    public final void startForegroundMonitor() {
        foregroundMonitor = new ForegroundMonitor(this);
        // The callback is attached before start, so the monitor has a receiver from its first
        // report.
        foregroundMonitor.setCallback(new PlaybackStateCallback(this));
        foregroundMonitor.start();
    }

    @SuppressLint("NewApi")
    public final void startForegroundService() {
        if (Build.VERSION.SDK_INT >= 14) {
            if (Build.VERSION.SDK_INT >= 26) {
                // The sound is cleared so the ongoing notification stays silent.
                NotificationChannel channel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
                notificationManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), channelId).setSmallIcon(R.drawable.notification).setContentTitle("Video Popup PLayer(1)").setChannelId(channelId).build();
                // FLAG_ONGOING_EVENT keeps the user from swiping the notification away. 400 is
                // the foreground notification id.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(400, notification);
                return;
            }
            Notification notification = new Notification.Builder(getApplicationContext()).setSmallIcon(R.drawable.notification).setContentTitle("Video Popup PLayer(1)").build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(400, notification);
        }
    }

    public final void minimize() {
        // The auto-hide task is dropped first so it cannot act on controls whose window is about
        // to be removed.
        controlHandler.removeCallbacks(hideControlsTask);
        try {
            // The position, index and subtitle flags go into static fields, where setupViews and
            // startBackgroundAudio can read them.
            savedPosition = videoView.getCurrentPosition();
            savedState = 100;
            savedIndex = currentIndex;
            savedShowSubtitles = showSubtitles;
            savedSubtitlesEnabled = hasTimedText;
            if (subtitleView != null) {
                // Detaching the player keeps the subtitle view from reading a player that is about
                // to stop.
                subtitleView.setPlayer(null);
            }
            // With background play the service keeps running on audio only. Otherwise a
            // notification is posted and the service stops.
            if (playInBackground) {

                windowManager.removeView(popupView);
                startBackgroundAudio();
                return;
            }
            Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
            buildNotification(1);
            windowManager.removeView(popupView);
            instance = null;
            // No background player plays, so the next fresh start handles calls on the video.
            savedState = 0;
            stopSelf();
        } catch (Exception ex) {

        }
    }


    /**
     * The flag makes toggleMute flip the state. It passes the field mediaPlayer, which is the
     * player startBackgroundAudio and playAudioAt use, not the one the video view prepared.
     */
    public final void requestVolumeToggle() {
        volumeToggleRequested = true;
        toggleMute(mediaPlayer);
    }

    /**
     * Posts the notification with notify, without making the service foreground.
     * FLAG_UPDATE_CURRENT reuses one PendingIntent for request code requestCode and refreshes its
     * Intent.
     */
    public Notification buildNotification(int n) {

        android.app.PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, new Intent(this, OpenVideoPlayer1.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification text is the file name taken from currentPath.
        File file = new File(currentPath);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channelId).setContentTitle("Video Popup PLayer(1)").setContentText(file.getName()).setTicker("Notification!").setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false).setSmallIcon(R.drawable.notification).setChannelId(channelId).build();
        } else {
            notification = new Notification.Builder(this).setContentTitle("Video Popup PLayer(1)").setContentText(file.getName()).setTicker("Notification!").setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false).setSmallIcon(R.drawable.notification).build();
        }
        // FLAG_ONGOING_EVENT and FLAG_AUTO_CANCEL are set on top of the builder's own
        // ongoing and auto-cancel settings.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(requestCode, notification);
        return notification;
    }

    public final void openMainActivity() {
        // The launch is attempted only when AppUtils.canOpenApp allows it, and any exception from
        // startActivity is ignored.
        if (AppUtils.canOpenApp(getApplicationContext())) {
            try {
                Intent intent = new Intent(this, Splash.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_MAIN with CATEGORY_LAUNCHER makes the intent match a normal launcher
                // start of Splash.
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hides the bars and clears subtitles, then steps back, skipping at most one skipped item.
     * With 5 items: from index 2 with item 1 skipped it loads 0; from index 1 with item 0 skipped
     * it loads 4. From index 0 it loads 4, or 3 when item 4 is skipped. With playOrder 2, index 0
     * first becomes -1 and so also wraps.
     */
    public final void playPrevious() {

        this.bottomLayout.setVisibility(View.GONE);
        this.bottomLayoutPortrait.setVisibility(View.GONE);
        this.upLayout.setVisibility(View.GONE);
        if (this.subtitleView != null) {
            this.subtitleView.setText("");
            this.subtitleView.setVisibility(View.GONE);
            this.subtitleView.setPlayer(null);
        }

        if (this.playOrder == 2) {
            this.currentIndex--;
        }
        if (this.currentIndex > 0) {
            try {
                if (!this.playlist.get(this.currentIndex - 1).isSkipped()) {
                    loadVideo(this.currentIndex - 1);
                } else if (this.currentIndex > 1) {
                    loadVideo(this.currentIndex - 2);
                } else {
                    loadVideo(this.playlist.size() - 1);
                }
            } catch (Exception e) {


            }
        } else if (this.playlist.get(this.playlist.size() - 1).isSkipped()) {
            loadVideo(this.playlist.size() - 2);
        } else {
            loadVideo(this.playlist.size() - 1);
        }
    }

    /**
     * Every call first sets the music stream to 30. Then one of three branches runs: a requested
     * toggle flips muted, an unrequested call while muted reapplies mute, and an unrequested call
     * while unmuted sets the stream to 100. onPrepared makes the unrequested calls.
     */
    public final void toggleMute(MediaPlayer mediaPlayer) {

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0);
        // The flag is cleared before the branch, so only the call that follows requestVolumeToggle
        // flips the state.
        if (volumeToggleRequested) {
            volumeToggleRequested = false;
            if (this.muted) {
                soundButton.setBackgroundResource(R.drawable.volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);
                mediaPlayer.setVolume(30.0f, 30.0f);
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0);
                this.muted = false;
                return;
            } else {
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                mediaPlayer.setVolume(0.0f, 0.0f);
                soundButton.setBackgroundResource(R.drawable.mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);
                this.muted = true;
                return;
            }
        } else if (this.muted) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            mediaPlayer.setVolume(0.0f, 0.0f);
            soundButton.setBackgroundResource(R.drawable.mute_blue_60);
            soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);
            return;
        } else {
            soundButton.setBackgroundResource(R.drawable.volume_icon);
            soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
            mediaPlayer.setVolume(30.0f, 30.0f);
        }
    }

    /**
     * The parameter is the foreground notification id. The PendingIntent uses its own request
     * code, 5.
     */
    public Notification showForegroundNotification(int notificationId) {
        Log.e("data", "foregroundBackNotification");
        Intent openActivity = new Intent(this, OpenVideoPlayer1.class);
        openActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The new-task flag is needed because the activity is opened from outside any activity.
        // The PendingIntent is created with flags 0.
        PendingIntent openIntent = PendingIntent.getActivity(this, 5, openActivity, 0);
        File file = new File(currentPath);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channelId).setContentTitle("Video Popup PLayer(1)").setContentText(file.getName()).setWhen(System.currentTimeMillis()).setContentIntent(openIntent).setOngoing(true).setAutoCancel(false).setSmallIcon(R.drawable.notification).setChannelId(channelId).build();
        } else {
            notification = new Notification.Builder(this).setContentTitle("Video Popup PLayer(1)").setContentText(file.getName()).setWhen(System.currentTimeMillis()).setContentIntent(openIntent).setOngoing(true).setAutoCancel(false).setSmallIcon(R.drawable.notification).build();
        }
        // The service is promoted with the caller's id and this notification.
        startForeground(notificationId, notification);
        return notification;
    }

    /**
     * Switches background audio to another item by resetting the same player rather than releasing
     * it. The path fields move to the new item before prepare, so they change even when prepare
     * fails. As in startBackgroundAudio, a player that is not playing after start triggers the
     * shutdown path.
     */
    public final void playAudioAt(int index) {
        try {
            this.videoPath = this.playlist.get(index).getPath();
            this.currentIndex = index;
            this.currentPath = this.videoPath;
            try {
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(this.currentPath);
                this.mediaPlayer.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.mediaPlayer.start();
            if (mediaPlayer.isPlaying()) {
                try {
                    if (this.muted) {
                        this.mediaPlayer.setVolume(0.0f, 0.0f);
                    }
                } catch (Exception ex) {
                    // The foreground notification is posted here only when setting the volume
                    // throws.
                    showForegroundNotification(11);
                }

            } else {
                stopped = true;
                buildNotification(1);
                Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
                instance = null;
                stopSelf();
            }
        } catch (Exception e) {



        }
    }

    @SuppressLint("InlinedApi")
    public void showSubtitleDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        // The dialog gets a snapshot of trackNames as an array.
        String[] array = new String[trackNames.size()];
        trackNames.toArray(array);
        // The checked item turns a player track index into a list position. For tracks [video,
        // audio, text], selectedTrack 2 and nonSubtitleCount 2 give position 1, the "Track 1"
        // entry.
        builder.setSingleChoiceItems(array, selectedTrack - (nonSubtitleCount - 1), new TrackPickerListener(this));
        AlertDialog alertDialog = builder.create();
        // A Service has no activity window token, so the dialog takes the popup's overlay window
        // type to show at all.
        alertDialog.getWindow().setType(layoutParams.type);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @SuppressLint("NewApi")
    public void setupTimedText(MediaPlayer mediaPlayer) {
        // SubtitleListener receives each timed-text cue from the track selected in onInfo.
        mediaPlayer.setOnTimedTextListener(new SubtitleListener(this));
    }

    public final void close() {
        // Both scheduled tasks are cancelled before teardown, so neither runs against the removed
        // view.
        handler.removeCallbacks(progressRunnable);
        controlHandler.removeCallbacks(hideControlsTask);
        try {
            if (subtitleView != null) {
                subtitleView.setPlayer(null);
            }
            // The Playlist flags and currentPath change before removeView. If that call throws,
            // they are already updated, but instance stays set and the service is not stopped.
            Playlist.popupClosed = true;
            currentPath = null;
            Playlist.popupState = 2;
            Playlist.popupCount--;
            windowManager.removeView(popupView);
            instance = null;
            stopSelf();
        } catch (Exception ex) {
        }

    }

    /**
     * An out-of-range index throws at playlist.get before any field changes, and the catch leaves
     * the current item playing.
     */
    public final void loadVideo(int index) {
        try {
            videoPath = playlist.get(index).getPath();
            currentIndex = index;
            currentPath = videoPath;
            videoView.setVideoURI(Uri.parse(videoPath));
            // Both seek bars go back to 0 of 100 for the new item. The pause icon matches the
            // playback started just above it.
            seekBar.setProgress(0);
            seekBar.setMax(100);

            seekBarPortrait.setProgress(0);
            seekBarPortrait.setMax(100);
            videoView.start();
            updateTitle();
            scheduleProgressUpdate();
            playButton.setBackgroundResource(R.drawable.pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
        } catch (Exception e) {

        }
    }

    /**
     * Mirrors playPrevious going forward and skips at most one skipped item. With 5 items: from
     * index 2 with item 3 skipped it loads 4, without checking item 4. From index 3 with item 4
     * skipped it wraps to 0, and from index 4 it wraps to 0.
     */
    public final void playNext() {
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);
        upLayout.setVisibility(View.GONE);
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }
        if (currentIndex >= playlist.size() - 1) {

            loadVideo(0);
        } else if (!playlist.get(currentIndex + 1).isSkipped()) {
            loadVideo(currentIndex + 1);
        } else if (currentIndex < playlist.size() - 2) {

            loadVideo(currentIndex + 2);
        } else {
            loadVideo(0);
        }

    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel. For example, 101 dp at density 1.5
     * is 151.5, which becomes 152.
     */
    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Swaps everything after the last dot for "srt", so "videos/clip.mp4" gives "videos/clip.srt".
     * With no dot, or a null path, the result is "". A dot only in a directory name also counts,
     * so "dir.v1/clip" gives "dir.srt".
     */
    public String subtitlePathFor(String videoPath) {
        if (videoPath == null) {
            return "";
        }
        if (videoPath.length() >= 1 && videoPath.contains(".")) {
            return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
        } else {
            return "";
        }
    }

    /**
     * The cycle is 0 to 1, 1 to 2, then 2 back to 1, so this method does not return to 0. Other
     * values are left unchanged.
     */
    public final void toggleRepeatMode() {
        if (repeatMode == 0) {
            repeatMode = 1;
            Toast.makeText(this, "Repeat current Video", Toast.LENGTH_SHORT).show();
        } else if (repeatMode == 1) {
            repeatMode = 2;
            Toast.makeText(this, "Repeat All", Toast.LENGTH_SHORT).show();
        } else if (repeatMode == 2) {
            repeatMode = 1;
            Toast.makeText(this, "Repeat", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fits the video inside the screen. Height starts at screenHeight, the short side, and width
     * follows from aspectRatio. When that width passes screenWidth, the long side, width is
     * clamped and height recomputed. On 1920x1080, a 16:9 video fills 1920x1080, while a 2.3333
     * ratio first gives 2520 and is clamped to 1920x822.
     */
    public final void toggleFullscreen() {

        if (fullscreen) {
            exitFullscreen();
            return;
        }
        fullscreen = true;
        videoFrame.setBackgroundResource(R.color.popup_background_transparent);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = screenHeight;
        layoutParams.width = (int) (layoutParams.height * aspectRatio);
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (layoutParams.width > screenWidth) {
            layoutParams.width = screenWidth;
            layoutParams.height = (int) (layoutParams.width / aspectRatio);
        }
        fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
        fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);
        // The window is resized before the video view, so the view's new dimensions fit inside it.
        windowManager.updateViewLayout(popupView, layoutParams);
        Log.e("data", layoutParams.width + " :: " + layoutParams.height);
        videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
        // Both bars are re-enabled and made fully opaque, as in exitFullscreen's non-fullscreen
        // branch.
        fullscreenButton.setClickable(true);
        appButton.setClickable(true);
        minimizeButton.setClickable(true);
        backwardButton.setClickable(true);
        forwardButton.setClickable(true);
        playButton.setClickable(true);
        repeatButton.setClickable(true);
        soundButton.setClickable(true);
        closeButton.setClickable(true);
        fullscreenButton.setAlpha(1.0f);
        appButton.setAlpha(1.0f);
        minimizeButton.setAlpha(1.0f);
        backwardButton.setAlpha(1.0f);
        forwardButton.setAlpha(1.0f);
        playButton.setAlpha(1.0f);
        repeatButton.setAlpha(1.0f);
        soundButton.setAlpha(1.0f);
        closeButton.setAlpha(1.0f);

        fullscreenButtonPortrait.setClickable(true);
        backwardButtonPortrait.setClickable(true);
        forwardButtonPortrait.setClickable(true);
        playButtonPortrait.setClickable(true);
        repeatButtonPortrait.setClickable(true);
        soundButtonPortrait.setClickable(true);
        fullscreenButtonPortrait.setAlpha(1.0f);
        backwardButtonPortrait.setAlpha(1.0f);
        forwardButtonPortrait.setAlpha(1.0f);
        playButtonPortrait.setAlpha(1.0f);
        repeatButtonPortrait.setAlpha(1.0f);
        soundButtonPortrait.setAlpha(1.0f);
    }


    /**
     * Left empty because seeking is applied only on release, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    private class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
        public GestureListener() {
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return super.onDoubleTapEvent(motionEvent);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Removing before posting keeps a single pending auto-hide, so each tap restarts the 5
            // second timer.
            controlHandler.removeCallbacks(hideControlsTask);
            controlHandler.postDelayed(hideControlsTask, 5000);
            toggleControls();
            return true;
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        public ScaleListener() {
        }

        @Override
        @SuppressLint("WrongConstant")
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // The compound assignment casts back to int and truncates each step. For example, 600
            // times 1.1 gives 660.
            scaledWidth *= scaleGestureDetector.getScaleFactor();
            scaledHeight *= scaleGestureDetector.getScaleFactor();
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            // A new size is taken only if it is wider than the default width for the video's
            // orientation and shorter than screenWidth. Otherwise the window keeps its last
            // accepted size while scaledWidth and scaledHeight go on changing.
            if (videoHeight > videoWidth) {
                if (scaledWidth > dpToPx(AppUtils.portraitWidthDp) && scaledHeight < screenWidth) {
                    layoutParams.width = scaledWidth;
                    layoutParams.height = scaledHeight;
                    videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, layoutParams);
                }
            } else if (scaledWidth > dpToPx(AppUtils.landscapeWidthDp) && scaledHeight < screenWidth) {
                layoutParams.width = scaledWidth;
                layoutParams.height = scaledHeight;
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                videoFrame.requestLayout();
                videoFrame.invalidate();
                windowManager.updateViewLayout(popupView, layoutParams);
            }
            // Returning true marks the event handled, so the detector measures the next factor
            // from this event.
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            // Seeding from the view's current size makes each pinch scale from what is on screen.
            scaledWidth = videoView.getWidth();
            scaledHeight = videoView.getHeight();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        }
    }

    class PreparedListener implements MediaPlayer.OnPreparedListener {
        public PreparedListener() {
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // The order matters: the timed-text listener goes on before any size change, and the
            // mute state is applied last.
            if (hasTimedText && Build.VERSION.SDK_INT >= 16) {
                setupTimedText(mediaPlayer);
            }
            if (showSubtitles && currentPath != null) {
                // A sidecar .srt next to the video is loaded when the file exists. Otherwise the
                // box is emptied and hidden, though the player is still attached.
                if (AppUtils.fileExists(subtitlePathFor(currentPath))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setPlayer(mediaPlayer);
                    subtitleView.loadSubtitles(subtitlePathFor(currentPath), "uvdf");
                } else {
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    subtitleView.setPlayer(mediaPlayer);
                    subtitleView.loadSubtitles(null, "gdfgdf");
                }
            }
            videoHeight = mediaPlayer.getVideoHeight();
            videoWidth = mediaPlayer.getVideoWidth();
            // Float division, so 1920x1080 gives 1.7778. For a stream with no video both sizes are
            // 0, and 0f/0 gives NaN rather than an exception.
            VideoPlayer1.this.aspectRatio = (float) videoWidth / videoHeight;
            // A popup already in fullscreen stays fitted to the screen for each new item, using
            // the same clamping as toggleFullscreen.
            if (fullscreen) {
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.height = screenHeight;
                layoutParams.width = (int) (layoutParams.height * aspectRatio);
                if (layoutParams.width > screenWidth) {
                    layoutParams.width = screenWidth;
                    layoutParams.height = (int) (layoutParams.width / aspectRatio);
                }
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
                fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);
                windowManager.updateViewLayout(popupView, layoutParams);
            } else if (videoHeight > videoWidth) {
                layoutParams.width = dpToPx(AppUtils.portraitWidthDp);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                windowManager.updateViewLayout(popupView, layoutParams);
                bottomLayout.setVisibility(View.GONE);
                bottomLayoutPortrait.setVisibility(View.VISIBLE);
            } else {
                layoutParams.width = dpToPx(AppUtils.landscapeWidthDp);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                windowManager.updateViewLayout(popupView, layoutParams);
                bottomLayoutPortrait.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
            // The flag is clear here, so this call reapplies the current mute state to the newly
            // prepared player rather than flipping it.
            toggleMute(mediaPlayer);
            upLayout.setVisibility(View.VISIBLE);
        }
    }
}
