/*
 * Runs a floating video player as a foreground service that draws its own overlay window. onCreate
 * measures the screen, builds the overlay window parameters, inflates and attaches the popup
 * through initViews, and hooks call-state and foreground monitoring. onStartCommand then loads the
 * playlist entry at currentIndex into the VodView, and PreparedListener sizes the window from the
 * video's aspect ratio, attaches subtitles and reapplies the mute state. Button clicks route
 * through onClick to playback, navigation, fullscreen, minimize and close actions, while onInfo
 * builds the track list that the subtitle dialog shows. On minimize, playback either moves to a
 * separate background MediaPlayer at the saved position or the service stops, and static fields
 * carry the position, index and subtitle flags to a later instance.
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
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import braberex.VideoPopupPlayerForAndroid.Activity.OpenVideoPlayer3;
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
import unnamed.TrackPickListener;
import unnamed.ProgressTask;
import unnamed.PhoneStateWatcher;
import unnamed.HideControlsTask;
import unnamed.PlaybackErrorListener;
import unnamed.PlaybackCompletionListener2;
import unnamed.PopupTouchListener2;
import unnamed.UpdateCallback;
import unnamed.BackgroundCompletionListener;
import unnamed.TimedTextListener;
import unnamed.VideoItem;

/**
 * The service is its own seek bar, info and click listener, so one instance handles both seek
 * bars, every control button and the VodView's info events, and those callbacks read and write the
 * shared fields below.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
@SuppressLint("WrongConstant")
public class VideoPlayer3 extends Service implements OnSeekBarChangeListener, OnInfoListener, OnClickListener {

    /**
     * Position captured from the video by minimize, just before the popup is removed, and passed
     * to backgroundPlayer.seekTo so audio resumes where the video stopped.
     */
    public static int savedPosition;
    public boolean resizing = false;
    /**
     * Used both as the PendingIntent request code and as the notify id in postNotification, so
     * each post replaces the previous notification of that id.
     */
    public int requestCode = 3;
    /**
     * Set to this in onCreate and set back to null before each stopSelf in minimize, closePlayer
     * and the background-playback failure paths.
     */
    public static Context instance = null;
    /**
     * Selects one of three repeat icons in updateRepeatIcon: 0, 1 or 2; cycleRepeatMode moves 0 to
     * 1, 1 to 2 and 2 back to 1.
     */
    public static int repeatMode = 1;
    /**
     * The same list object as Playlist.videos, so next, previous and index-based playback all read
     * the shared playlist.
     */
    public ArrayList<VideoItem> playlist;
    public TextView titleText, curPosText, maxPosText;
    public Button rewindButton;
    public Button forwardButton, appButton, soundButton;
    public Button repeatButton;
    public Button subtitleButton;
    public Button playButton, closeButton, minimizeButton, fullscreenButton;
    public int videoWidth;
    public int videoHeight;
    public SeekBar seekBar, seekBarPortrait;
    public MediaPlayer backgroundPlayer;
    public PhoneStateListener phoneWatcher;
    public boolean backgroundPlay = false;
    public int scaledWidth;
    public int scaledHeight;
    public boolean autoStart = false;
    /**
     * Cleared by exitFullscreen, and only when progressThread exists and is still alive.
     */
    public Boolean progressEnabled =true;
    public boolean muted;
    /**
     * Runs progressTask; scheduleProgress posts it and the seek, close and destroy paths remove it
     * first.
     */
    public Handler uiHandler = new Handler();
    public Thread progressThread;
    public Handler hideHandler = new Handler();
    public Runnable hideControlsTask;
    public Runnable progressTask = new ProgressTask(this);
    public static int savedIndex;
    public boolean handleError = false;
    public RelativeLayout videoFrame, upLayout;
    public TimeFormatter timeFormatter;
    public static AppSettings settings;
    public ForegroundMonitor monitor;
    public WindowManager.LayoutParams layoutParams;
    public OverlayHelper overlayHelper;
    public String pendingPath = "";
    public VodView videoView;
    public WindowManager windowManager;
    public AudioManager audioManager;
    public View popupView;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector tapDetector;
    /**
     * Width divided by height of the prepared video; every popup and fullscreen size derives the
     * missing side from it.
     */
    public float aspectRatio;
    public RelativeLayout bottomLayout, bottomLayoutPortrait;
    public Button playButtonPortrait, repeatButtonPortrait, forwardButtonPortrait, soundButtonPortrait, rewindButtonPortrait, fullscreenButtonPortrait;
    public int layoutMode = 1;
    /**
     * Measured once in onCreate; the fullscreen and pinch-scale paths use them as upper bounds.
     */
    public int screenWidth, screenHeight;
    /**
     * Path of the item now loaded, shared with the title, background player and notifications;
     * closePlayer sets it to null.
     */
    public static String currentPath;
    /**
     * Labels shown by the subtitle dialog; position 0 is always "Disable" after onInfo rebuilds
     * the list.
     */
    public ArrayList<String> subtitleTracks = new ArrayList<>();
    public SubtitleTextView subtitleView;
    public TextView subtitleText;
    /**
     * The last player onInfo scanned; a later info event from the same player skips the rebuild.
     */
    public MediaPlayer trackPlayer;
    /**
     * Player track index of the selected timed text track, not a dialog position; 0 when onInfo
     * found none.
     */
    public int selectedTrack = 0;
    /**
     * Count of tracks that are not timed text, used to convert between player indices and dialog
     * positions.
     */
    public int nonSubtitleCount = 0;
    public boolean timedTextEnabled = false, subtitleEnabled = false;
    /**
     * Set by toggleSound and consumed by applySound to tell a user toggle apart from reapplying
     * the stored mute state.
     */
    public boolean toggleRequested = false;
    public static Boolean audioOnly = false;
    public NotificationManager notificationManager;
    public Notification notification;
    /**
     * Shared by the three notification builders, so they all post to one channel on API 26 and
     * later.
     */
    public String channelId = "my_channel_03";

    /**
     * initViews restores the saved state only when this holds 600; minimize sets 500 and resets to
     * 0 when no background player continues.
     */
    public static int resumeFlag = 0;
    public String videoPath = "";
    public static boolean savedSubtitle, savedTimedText;

    public int currentIndex = 0;
    /**
     * When 2, playPrevious steps currentIndex back by one before choosing the previous item.
     */
    public int navDirection = 1;
    public boolean fullscreen = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before initViews, which formats the initial position and duration with it.
        timeFormatter = new TimeFormatter();

        // Created here so the minimize path and onDestroy can release it without a null check.
        backgroundPlayer = new MediaPlayer();

        // Shares the static playlist rather than a copy, so changes made elsewhere are seen here.
        playlist = Playlist.videos;
        currentPath = videoPath;


        instance = this;


        // Settings must be loaded before the window flags and initViews read them.
        settings = AppSettings.getInstance(this);


        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Puts the service in the foreground with a minimal notification under id 600 before any
        // window work begins.
        startForegroundNotification();


        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // In portrait the display's width and height are read the other way round, so screenWidth
        // holds the landscape width in both orientations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            //Get screen size for landscape orientation
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        } else {

            //Get screen size for portrait orietation
            screenWidth = wm.getDefaultDisplay().getHeight();
            screenHeight = wm.getDefaultDisplay().getWidth();
        }


        overlayHelper = new OverlayHelper(this);


        //Initialize tap detector
        tapDetector = new GestureDetector(this, new TapGestureListener());

        //Initialize Layout Parameters for the popup player
        int overlayFlag;

        //Check SDK_INT then set overlay window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later only TYPE_APPLICATION_OVERLAY may draw over other apps; older
            // versions use TYPE_PHONE.
            overlayFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }


        //choose window flags based on settings
        if (settings.isKeepInsideScreen()) {
            // FLAG_NOT_FOCUSABLE leaves key input with the app below; IN_SCREEN keeps the popup
            // within the display while NO_LIMITS lets it be dragged past the edges. These params
            // must exist before initViews passes them to addView.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        } else
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, overlayFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        //set the layout parameters gravity
        layoutParams.gravity = Gravity.CENTER;

        //Initialize window manager
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        //call method to initialize views
        initViews();

        //start foreground monitor
        initForegroundMonitor();

        //Register phone listener
        registerPhoneListener();

        //Set player prepared listener
        videoView.setOnPreparedListener(new PreparedListener());
    }


    //Clean up when done
    @Override
    public void onDestroy() {
        // The monitor exists only if onCreate reached initForegroundMonitor, hence the null check.
        if (monitor != null) {
            monitor.stop();
        }
        // The call listener and the progress refresh end with the service.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // Unregisters the same watcher object that registerPhoneListener passed in.
            manager.listen(phoneWatcher, PhoneStateListener.LISTEN_NONE);
        }
        // Removes any pending progress update so it cannot run after the views are gone.
        uiHandler.removeCallbacks(progressTask);
        // Releasing the background player stops audio that plays on after a minimize, for
        // example when OpenVideoPlayer3 stops the service to reopen the popup.
        backgroundPlayer.release();
        // Cleared after release so no later code uses the released player.
        backgroundPlayer = null;
        super.onDestroy();
    }


    /**
     * Builds the subtitle dialog's track list from the player's track info and selects the first
     * timed text track; it runs only when timed text is enabled and the reporting player differs
     * from the one scanned last.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        //Check if we can use timed text; each player is scanned once, so a later info event keeps
        //the user's pick
        if (timedTextEnabled && mp != trackPlayer) {

            //remember player for track selection
            trackPlayer = mp;
            // Track order here defines the player indices that selectTrack and selectedTrack use.
            TrackInfo[] trackInfo = mp.getTrackInfo();

            //if subtitle track contains already tracks
            if (!subtitleTracks.isEmpty())

                //clear subtitle track
                subtitleTracks.clear();

            //assign zero as selected track index
            selectedTrack = 0;

            //add and initialize tracks
            subtitleTracks.add(0, "Disable");
            // The list and the count are rebuilt from scratch for each player rather than added to.
            nonSubtitleCount = 0;

            // Only the first timed text track found is selected on the player; later ones are only
            // listed.
            boolean first = true;

            //loop over track list to get subtitle track
            for (int i = 0; i < trackInfo.length; i++) {
                // Audio tracks are counted before the timed-text check and the other tracks after
                // it. Either way, every track before index i that is not timed text is already
                // counted when the offset on the add below is computed.
                if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    nonSubtitleCount++;
                }

                if (trackInfo[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    // The dialog position is the player track index minus the other tracks
                    // counted so far, minus one. For tracks [video, audio, timed text], the
                    // video count is added only after its own check, so at i = 2 the count is 2
                    // and the entry goes to 2 - (2 - 1) = 1, just after "Disable" at 0.
                    subtitleTracks.add(i - (nonSubtitleCount - 1), "Track " + (i - (nonSubtitleCount - 1)) + " - [" + trackInfo[i].getLanguage() + "]");
                    // With a second timed text track at i = 3 in [video, audio, text, text] the
                    // count is still 2, so it lands at position 2 as "Track 2" and stays
                    // unselected.
                    if (first) {
                        mp.selectTrack(i);
                        // Stores the player index, which showSubtitleDialog converts back into a
                        // dialog position.
                        selectedTrack = i;
                        first = false;
                    }
                }
                // Video, subtitle and metadata tracks count too, so text entries stay in order.
                if (trackInfo[i].getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        && trackInfo[i].getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    nonSubtitleCount++;
                }
            }

            //if subtitle track is not empty
            if (selectedTrack != 0) {

                //set visible subtitle button and text text
                subtitleText.setVisibility(View.VISIBLE);
                // selectedTrack is 0 when no timed text track exists, and also when the first one
                // sits at player index 0, so the button stays hidden in both cases.
                subtitleButton.setVisibility(View.VISIBLE);
            } else {

                //hide subtitle button and text
                subtitleText.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }

        // Returning true marks every info event as handled.
        return true;
    }


    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // currentIndex was already set by initViews, either from the saved index or from
        // Playlist.selectedIndex.
        super.onStartCommand(intent, flags, startId);

        // Each start command reloads the item at currentIndex, so a repeated start restarts that
        // item from the beginning.
        videoPath = Playlist.videos.get(currentIndex).getPath();
        currentPath = videoPath;

        String name = new File(videoPath).getName();
        Log.e("name", videoPath);
        titleText.setText(name);

        // An empty path loads nothing, leaving the title as the empty file name and no progress
        // updates scheduled.
        if (!videoPath.isEmpty()) {
            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.start();
            scheduleProgress();
        }

        // Asks the system to restart the service after it is killed, using the compatibility
        // variant of sticky.
        return START_STICKY_COMPATIBILITY;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps the scheduled progressTask from running while the thumb is being dragged.
        uiHandler.removeCallbacks(progressTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        uiHandler.removeCallbacks(progressTask);
        // Converts the bar's 0 to 100 progress into a time using the current duration, then seeks
        // the video there.
        videoView.seekTo(timeFormatter.progressToTime(seekBar.getProgress(), videoView.getDuration()));
        // Restarts the progress updates that onStartTrackingTouch stopped.
        scheduleProgress();
    }


    /**
     * Both the landscape and portrait repeat buttons get the same icon; a repeatMode outside 0 to
     * 2 leaves them unchanged.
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
        // currentPath is null after closePlayer, so the title is left as it was.
        if (currentPath != null) {
            String name = new File(currentPath).getName();
            titleText.setText(name);

        }
    }

    /*
     * Register a listener for call state changes
     */
    public final void registerPhoneListener() {
        // Kept in a field so onDestroy can unregister the same listener.
        phoneWatcher = new PhoneStateWatcher(this);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            manager.listen(phoneWatcher, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /*
     * Create and start the foreground monitor
     */
    public final void initForegroundMonitor() {
        // The callback is set before start so no update from the monitor is missed.
        monitor = new ForegroundMonitor(this);
        monitor.setCallback(new UpdateCallback(this));
        monitor.start();
    }


    /*
     * Method to toggle overlays
     */
    public void toggleControls() {
        // If the top bar and either bottom bar are showing, all three are hidden; otherwise the
        // bars are shown.
        if (upLayout.isShown() && (bottomLayout.isShown() || bottomLayoutPortrait.isShown())) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
        } else {
            // For a portrait video the wide bottom bar is used only once the popup has been
            // pinched wider than landscapeWidthDp; a landscape video always shows bottomLayout.
            if (videoHeight > videoWidth) {
                if (scaledWidth > dpToPx(AppUtils.landscapeWidthDp)) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomLayoutPortrait.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                    bottomLayoutPortrait.setVisibility(View.VISIBLE);
                }

            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.invalidate();
            }
            upLayout.setVisibility(View.VISIBLE);
            upLayout.invalidate();
        }
    }

    /*
     * starts repeating task that updates seek bar
     */
    public void scheduleProgress() {
        // Posts a single run of progressTask after 100 ms; callers remove any pending run before
        // calling this again.
        uiHandler.postDelayed(progressTask, 100);
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: 200 dp at density 2.75 gives 550 + 0.5 = 550.5, truncated
        // to 550.
        return (int) (dp * (displayMetrics.density) + 0.5f);
    }

    /**
     * Derives the sidecar subtitle path by swapping the part after the last dot for .srt:
     * "/videos/clip.mp4" gives "/videos/clip.srt", "/videos/clip" gives "/videos/clip.srt", and
     * null or an empty path gives "".
     */
    public String subtitlePath(String path) {
        if (path == null)
            return "";
        if (path.length() < 1)
            return "";
        int dot = path.lastIndexOf(".");
        if (dot < 0)
            return path + ".srt";
        return path.substring(0, dot) + ".srt";
    }


    /**
     * Applies the mute state to the given player and to the music stream; after a toggle request
     * it flips muted first, otherwise it reapplies the stored state, as PreparedListener does for
     * each new item.
     */
    public final void applySound(MediaPlayer mp) {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to 30 on every call before either branch runs.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0);
        if (toggleRequested) {

            // Cleared at once so the next call, such as from onPrepared, reapplies the state
            // instead of flipping it again.
            toggleRequested = false;


            // Muted becomes unmuted: volume icon, player volume and stream volume restored.
            if (muted) {
                soundButton.setBackgroundResource(R.drawable.volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);

                mp.setVolume(100, 100);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0);
                muted = false;
            } else {

                // Unmuted becomes muted: stream and player volume go to zero and both buttons show
                // the mute icon.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                mp.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);

                muted = true;
            }
        } else {

            // No toggle requested: the stored state is applied as it stands and muted is not
            // changed.
            if (muted) {

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                mp.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);

            } else {
                soundButton.setBackgroundResource(R.drawable.volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0);
                mp.setVolume(100, 100);
            }
        }
    }


    /**
     * Shows the tracks from onInfo as a single-choice list, with the current track checked; the
     * pick is handled by TrackPickListener.
     */
    @SuppressLint("InlinedApi")
    public void showSubtitleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        builder.setTitle("Subtitle track");
        // An array sized to the list receives the labels in order, so dialog positions match
        // subtitleTracks positions.
        String[] names = new String[subtitleTracks.size()];
        subtitleTracks.toArray(names);
        // The checked row maps the player index back to a dialog position, using the final count
        // of tracks other than timed text. For [video, audio, timed text], selectedTrack 2 and
        // count 2 give 2 - 1 = 1.
        builder.setSingleChoiceItems(names, (selectedTrack - (nonSubtitleCount - 1)),
                new TrackPickListener(this));
        AlertDialog dialog = builder.create();
        // A Service has no activity window, so the dialog takes the popup's overlay window type to
        // appear over other apps.
        dialog.getWindow().setType(layoutParams.type);
        // Touching outside closes the dialog without changing the track.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @SuppressLint("NewApi")
    public void setTimedTextListener(MediaPlayer mp) {
        // Timed text cues from this player go to TimedTextListener; PreparedListener calls this
        // only when timed text is enabled.
        mp.setOnTimedTextListener(new TimedTextListener(this));
    }


    @Override
    public void onClick(View v) {
        // Landscape and portrait buttons with the same role share one case; the subtitle, app,
        // minimize and close buttons exist only once.
        switch (v.getId()) {
            case R.id.fullscreenplayer:
            case R.id.fullscreenplayer_portrait:
                toggleFullscreen();
                break;

            case R.id.backword_btn:
            case R.id.backword_btn_portrait:
                playPrevious();
                break;

            case R.id.forword_btn:
            case R.id.forword_btn_portrait:

                playNext();
                break;

            case R.id.repeat_btn:
            case R.id.repeat_btn_portrait:

                cycleRepeatMode();
                // The icon is refreshed after the mode changes so it shows the new mode.
                updateRepeatIcon();
                break;

            case R.id.subtitle_btn:
                showSubtitleDialog();
                break;

            case R.id.app:
                openApp();
                break;

            case R.id.sound_btn:
            case R.id.sound_btn_portrait:
                toggleSound();
                break;

            case R.id.minimize:
                minimize();
                break;

            case R.id.play_btn:
            case R.id.play_btn_portrait:
                togglePlayPause();
                break;

            case R.id.cross:
                closePlayer();
                break;

        }
    }

    public final void togglePlayPause() {
        // The button shows the action now available: a play icon once paused, a pause icon once
        // playing.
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


    public final void minimize() {
        // Stops the pending auto-hide so it cannot touch views that are about to be removed.
        hideHandler.removeCallbacks(hideControlsTask);
        try {
            // State is captured before the popup is removed so a later instance or the background
            // player can resume from it.
            savedPosition = videoView.getCurrentPosition();
            resumeFlag = 500;
            savedIndex = currentIndex;
            savedSubtitle = subtitleEnabled;
            savedTimedText = timedTextEnabled;
            // Detaches the subtitle view from the video player before the popup goes away.
            if (subtitleView != null)
                subtitleView.setPlayer(null);
            // backgroundPlay comes from settings in initViews, and only on a fresh start rather
            // than a restore.
            if (backgroundPlay) {
                // The popup is removed before background playback starts, so only audio continues.
                windowManager.removeView(popupView);

                startBackgroundPlayback();
            } else {

                Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
                // Without background playback, a notification stays behind and the service stops.
                postNotification(1);

                windowManager.removeView(popupView);
                instance = null;
                // No background player plays, so the next fresh start handles calls on the video.
                resumeFlag = 0;
                stopSelf();
            }
        } catch (Exception ex) {
        }

    }

    public void startBackgroundPlayback() {
        // A fresh player is created instead of reusing the old one, so it starts in the idle state
        // that setDataSource requires.
        backgroundPlayer.release();
        backgroundPlayer = new MediaPlayer();
        try {
            // Prepare is synchronous, so the player is ready for the seek and start below;
            // failures are only printed and execution continues.
            backgroundPlayer.setDataSource(currentPath);
            backgroundPlayer.prepare();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();

        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Resumes from the position minimize saved.
        backgroundPlayer.seekTo(savedPosition);
        backgroundPlayer.start();

        //if audio plays, apply mute and pause state to the background player
        if (backgroundPlayer.isPlaying()) {
            try {


                if (muted) {
                    // The mute state carries over to background audio.
                    backgroundPlayer.setVolume(0, 0);
                }

                //pause background player if video player is not running
                if (videoView.isPlaying()) {
                } else {
                    // If the video was paused at minimize time, the audio is paused too, so the
                    // user's pause survives.
                    backgroundPlayer.pause();

                }

            } catch (Exception ex) {
            }
            // Replaces the foreground notification with one under id 33 that opens
            // OpenVideoPlayer3 when tapped.
            showForegroundNotification(33);

            Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();

            //on background player completion
            backgroundPlayer.setOnCompletionListener(new BackgroundCompletionListener(this));
            return;
        }
        // Only a player that is not playing after start reaches this point: the audio is reported
        // as not supported and the service stops.
        audioOnly = true;
        postNotification(1);


        Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio, Toast.LENGTH_LONG).show();
        instance = null;
        stopSelf();
    }


    //Play next item in a playlist
    public final void playNext() {
        // Controls and subtitle text are cleared before the switch so nothing from the old item
        // stays on screen.
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);

        upLayout.setVisibility(View.GONE);
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }

        // From the last index playback wraps to index 0.
        if (currentIndex >= (playlist.size() - 1)) {
            playItem(0);
        } else {
            // Only the next item's skip flag is checked. For 5 items at index 2 with item 3
            // skipped, item 4 plays; at index 3 with item 4 skipped, playback wraps to 0.
            if (!playlist.get(currentIndex + 1).isSkipped()) {
                playItem(currentIndex + 1);
            } else {
                if (currentIndex < playlist.size() - 2)
                    playItem(currentIndex + 2);

                else
                    playItem(0);
            }
        }
    }

    public final void openApp() {

        // The app is opened only when AppUtils.canOpenApp allows it; any failure to start the
        // activity is ignored.
        if (AppUtils.canOpenApp(getApplicationContext())) {
            try {
                Intent intent = new Intent(this, Splash.class);
                // A Service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(intent);
            } catch (Exception ex) {

            }
        }

    }

    //Play item at the given index
    public final void playItem(int index) {
        try {
            // An out-of-range index throws here before any field changes, and the catch below
            // ignores it.
            videoPath = playlist.get(index).getPath();
            currentIndex = index;
            currentPath = videoPath;

            videoView.setVideoURI(Uri.parse(videoPath));
            // The bar is reset to the start with a fixed range of 0 to 100 for the new item.
            seekBar.setProgress(0);
            seekBar.setMax(100);

            videoView.start();
            updateTitle();

            // Progress updates restart for the new item.
            scheduleProgress();


            // The new item is playing, so both play buttons show the pause icon.
            playButton.setBackgroundResource(R.drawable.pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
        } catch (Exception ex) {

        }
    }


    /**
     * Switches background audio to the item at index while the popup is hidden, updating
     * currentIndex and currentPath like playItem.
     */
    public final void playBackgroundItem(int index) {
        try {
            videoPath = playlist.get(index).getPath();
            currentIndex = index;
            currentPath = videoPath;

            try {
                // reset returns the existing player to idle so it can take a new data source
                // without being recreated.
                backgroundPlayer.reset();
                backgroundPlayer.setDataSource(currentPath);
                backgroundPlayer.prepare();
            } catch (IllegalArgumentException e1) {

                e1.printStackTrace();
            } catch (SecurityException e1) {

                e1.printStackTrace();
            } catch (IllegalStateException e1) {

                e1.printStackTrace();
            } catch (IOException e1) {

                e1.printStackTrace();
            }
            // Started even if preparation failed; isPlaying below decides whether playback took
            // hold.
            backgroundPlayer.start();

            if (backgroundPlayer.isPlaying()) {
                try {

                    if (muted) {
                        backgroundPlayer.setVolume(0, 0);
                    }
                } catch (Exception ex) {
                    showForegroundNotification(33);
                }
            } else {

                // If audio does not start, audioOnly is set, a notification is left and the
                // service stops.
                audioOnly = true;
                postNotification(1);

                Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
                instance = null;
                stopSelf();
            }
        } catch (Exception Ex) {


        }
    }

    //play previous item in list
    public final void playPrevious() {
        // Like playNext, controls and subtitle text are cleared before switching.
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);

        upLayout.setVisibility(View.GONE);
        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }

        // With navDirection 2, currentIndex moves back one before choosing, so the choice below is
        // made from the lower index.
        if (navDirection == 2)
            currentIndex--;

        // Only the previous item's skip flag is checked: from index 3 with item 2 skipped, item 1
        // plays; from index 1 with item 0 skipped, the last item plays.
        if (currentIndex > 0) {
            if (!playlist.get(currentIndex - 1).isSkipped()) {

                playItem(currentIndex - 1);
            } else {

                if (currentIndex > 1)
                    playItem(currentIndex - 2);

                else
                    playItem(playlist.size() - 1);
            }

        } else {
            // From index 0 playback wraps to the last item, or to the one before it if the last is
            // skipped.
            if (playlist.get(playlist.size() - 1).isSkipped())
                playItem(playlist.size() - 2);

            else
                playItem(playlist.size() - 1);
        }
    }

    //toggle volume sound
    public final void toggleSound() {
        // Marks this as a user toggle so applySound flips the mute state.
        toggleRequested = true;


        // The toggle is applied through backgroundPlayer and the music stream, not through the
        // VodView's player.
        applySound(backgroundPlayer);

    }


    @SuppressLint({"WrongConstant", "NewApi"})
    public void exitFullscreen() {
        // Restores the windowed size centered on screen, with the width from the portrait or
        // landscape dp setting and the height from the aspect ratio.
        if (fullscreen) {

            fullscreen = false;

            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);

            if (videoHeight > videoWidth) {
                layoutParams.x = 0;
                layoutParams.y = 0;
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.width = dpToPx(AppUtils.portraitWidthDp);
                // For example a width of 600 px with aspect ratio 0.5625 gives a height of 600 /
                // 0.5625 = 1066 px.
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);

                //stop if the view is not attached
                try {
                    // If the popup is not attached, updateViewLayout throws
                    // IllegalArgumentException, which is ignored here.
                    windowManager.updateViewLayout(popupView, layoutParams);
                } catch (IllegalArgumentException iex) {

                }
                return;

            }

            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.CENTER;
            // A landscape video uses landscapeWidthDp; 1000 px wide at aspect ratio 16/9 gives a
            // height of 562 px.
            layoutParams.width = dpToPx(AppUtils.landscapeWidthDp);
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            layoutParams.height = (int) (layoutParams.width / aspectRatio);
            videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
            windowManager.updateViewLayout(popupView, layoutParams);


        } else {
            // When not fullscreen, every control is made clickable and fully opaque again.
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            rewindButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            soundButton.setClickable(true);
            closeButton.setClickable(true);
            fullscreenButton.setClickable(true);

            fullscreenButton.setAlpha(1.0F);
            appButton.setAlpha(1.0F);
            minimizeButton.setAlpha(1.0F);
            rewindButton.setAlpha(1.0F);
            forwardButton.setAlpha(1.0F);
            playButton.setAlpha(1.0F);
            repeatButton.setAlpha(1.0F);
            soundButton.setAlpha(1.0F);
            closeButton.setAlpha(1.0F);

            fullscreenButtonPortrait.setClickable(true);
            rewindButtonPortrait.setClickable(true);
            forwardButtonPortrait.setClickable(true);
            playButtonPortrait.setClickable(true);
            repeatButtonPortrait.setClickable(true);
            soundButtonPortrait.setClickable(true);

            fullscreenButtonPortrait.setAlpha(1.0F);
            rewindButtonPortrait.setAlpha(1.0F);
            forwardButtonPortrait.setAlpha(1.0F);
            playButtonPortrait.setAlpha(1.0F);
            repeatButtonPortrait.setAlpha(1.0F);

            // The progress flag is cleared only while the progress thread is still alive.
            if (progressThread != null && progressThread.isAlive()) {

                progressEnabled = false;
            }

        }


    }

    //toggle fullscreen mode
    @SuppressLint({"WrongConstant", "NewApi"})
    public final void toggleFullscreen() {
        if (fullscreen) {
            // Leaving fullscreen is handled entirely by exitFullscreen.
            exitFullscreen();

        } else {
            fullscreen = true;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.CENTER;
            // Fits the height to the screen first and then clamps the width: on a 1920 x 1080
            // screen, aspect 4/3 gives 1440 x 1080, while aspect 2.4 gives 2592, which is clamped
            // to 1920 x 800.
            layoutParams.height = screenHeight;
            layoutParams.width = (int) (layoutParams.height * aspectRatio);
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (layoutParams.width > screenWidth) {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (layoutParams.width / aspectRatio);

            }
            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);

            fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);

            // The window is resized first, then the video surface takes the same size.
            windowManager.updateViewLayout(popupView, layoutParams);
            videoView.setVideoDimensions(layoutParams.width, layoutParams.height);

            // Every control is made clickable and fully opaque in fullscreen too.
            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            rewindButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            soundButton.setClickable(true);
            closeButton.setClickable(true);

            fullscreenButton.setAlpha(1.0F);
            appButton.setAlpha(1.0F);
            minimizeButton.setAlpha(1.0F);
            rewindButton.setAlpha(1.0F);
            forwardButton.setAlpha(1.0F);
            playButton.setAlpha(1.0F);
            repeatButton.setAlpha(1.0F);
            soundButton.setAlpha(1.0F);
            closeButton.setAlpha(1.0F);

            fullscreenButtonPortrait.setClickable(true);
            rewindButtonPortrait.setClickable(true);
            forwardButtonPortrait.setClickable(true);
            playButtonPortrait.setClickable(true);
            repeatButtonPortrait.setClickable(true);
            soundButtonPortrait.setClickable(true);

            fullscreenButtonPortrait.setAlpha(1.0F);
            rewindButtonPortrait.setAlpha(1.0F);
            forwardButtonPortrait.setAlpha(1.0F);
            playButtonPortrait.setAlpha(1.0F);
            repeatButtonPortrait.setAlpha(1.0F);
        }
    }

    //close popup player
    public final void closePlayer() {

        // Both scheduled tasks are removed first so neither runs against views that are being torn
        // down.
        uiHandler.removeCallbacks(progressTask);
        hideHandler.removeCallbacks(hideControlsTask);

        try {
            if (subtitleView != null)
                subtitleView.setPlayer(null);

            // Updates the shared playlist state that records this popup slot and the open popup
            // count.
            Playlist.thirdPopupFlag = true;

            currentPath = null;

            Playlist.launchMode = 0;

            Playlist.popupCount--;

            // Once the popup is removed the service clears instance and stops itself; an exception
            // at any step stops the sequence silently.
            windowManager.removeView(popupView);

            instance = null;
            stopSelf();
        } catch (Exception ex) {

        }
    }

    /**
     * Builds a notification that opens OpenVideoPlayer3 and makes it the foreground notification
     * under the given id, replacing the earlier one.
     */
    public Notification showForegroundNotification(int id) {

        Intent intent = new Intent(this, OpenVideoPlayer3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 5 with flags 0.
        final PendingIntent pIntent = PendingIntent.getActivity(this, 5, intent, 0);
        File name = new File(currentPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same id is allowed and leaves it in
            // place.
            NotificationChannel channel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(channel);
            channel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());

            notification = new Notification.Builder(this, channelId).setContentTitle("Video Popup PLayer(3)")
                    .setContentText(name.getName()).setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification).setChannelId(channelId)
                    .build();

        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Video Popup PLayer(3)")
                    .setContentText(name.getName()).setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification).build();
        }
        // Keeps the service in the foreground while audio plays in the background.
        startForeground(id, notification);

        return notification;
    }

    /**
     * Posts an ongoing notification that reopens OpenVideoPlayer3 without making it the foreground
     * notification; used when the service is about to stop.
     */
    public Notification postNotification(int id) {
        Intent intent = new Intent(this, OpenVideoPlayer3.class);
        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent already registered under
        // requestCode.
        final PendingIntent pIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        File name = new File(currentPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());

            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(this, channelId).setContentTitle("Video Popup PLayer(3)")
                    .setContentText(name.getName()).setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification).setChannelId(channelId)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("Video Popup PLayer(3)")
                    .setContentText(name.getName()).setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification).build();

        }

        // The flags are added after build, on top of those the builder set.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under requestCode, so each call replaces the previous one.
        nm.notify(requestCode, notification);

        return notification;
    }

    /**
     * Starts the foreground state under id 600 with a minimal notification; on versions below
     * ICE_CREAM_SANDWICH it does nothing.
     */
    public final void startForegroundNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(channelId,
                        "Video Popup PLayer(3)",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setSound(null, new AudioAttributes.Builder().setContentType
                        (AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build());

                // On API 26 and later the channel must exist before a notification can be posted
                // on it.
                notificationManager.createNotificationChannel(channel);
                Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle("Video Popup PLayer(3)").setChannelId(channelId).build();

                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(600, notification);

            } else {
                Notification notification = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle("Video Popup PLayer(3)").build();

                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(600, notification);

            }
        }
    }

    /*
     * Cycle available repeat modes
     */
    public final void cycleRepeatMode() {
        // Each step shows a short toast for the new mode; mode 0 is never reached from here.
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



    /*
     * Create and initialize views
     */
    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is added straight to the WindowManager.
        popupView = inflater.inflate(R.layout.pop_xml, null);


        // Created here; the touch listener is expected to feed it pinch events.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());


        videoView = (VodView) popupView.findViewById(R.id.videoView);
        seekBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);
        curPosText = (TextView) popupView.findViewById(R.id.mplayer_curpos);
        maxPosText = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        titleText = (TextView) popupView.findViewById(R.id.videoname);
        titleText.setSelected(true);
        repeatButton = (Button) popupView.findViewById(R.id.repeat_btn);


        soundButton = (Button) popupView.findViewById(R.id.sound_btn);
        playButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (RelativeLayout) popupView.findViewById(R.id.bottom_layout);
        upLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        rewindButton = (Button) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);
        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);
        subtitleView = (SubtitleTextView) popupView.findViewById(R.id.subs_box);
        subtitleText = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);
        minimizeButton = (Button) popupView.findViewById(R.id.minimize);
        closeButton = (Button) popupView.findViewById(R.id.cross);

        bottomLayoutPortrait = (RelativeLayout) popupView.findViewById(R.id.bottom_layout_portrait);
        playButtonPortrait = (Button) popupView.findViewById(R.id.play_btn_portrait);
        rewindButtonPortrait = (Button) popupView.findViewById(R.id.backword_btn_portrait);
        forwardButtonPortrait = (Button) popupView.findViewById(R.id.forword_btn_portrait);
        fullscreenButtonPortrait = (Button) popupView.findViewById(R.id.fullscreenplayer_portrait);
        repeatButtonPortrait = (Button) popupView.findViewById(R.id.repeat_btn_portrait);
        soundButtonPortrait = (Button) popupView.findViewById(R.id.sound_btn_portrait);
        seekBarPortrait = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar_portrait);

        // Both bars share this listener, so onStopTrackingTouch seeks from whichever bar was
        // released.
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);
        seekBar.setMax(100);

        seekBarPortrait.setOnSeekBarChangeListener(this);
        seekBarPortrait.setProgress(0);
        seekBarPortrait.setMax(100);


        appButton = (Button) popupView.findViewById(R.id.app);
        // Read before any video is set, so the time labels show whatever the VodView reports at
        // this point.
        final long totalTime = videoView.getDuration();
        final long currentTime = videoView.getCurrentPosition();

        curPosText.setText(timeFormatter.formatTime(currentTime));
        maxPosText.setText(timeFormatter.formatTime(totalTime));


        // The task that hides the controls, run 5 seconds after a single tap.
        hideControlsTask = new HideControlsTask(this);

        // Only a resumeFlag of 600 restores the saved index and subtitle flags, and then clears
        // the flag so a later fresh start is not restored again. Any other value reads them from
        // settings, and only that path sets backgroundPlay.
        if (resumeFlag == 600) {
            currentIndex = savedIndex;
            subtitleEnabled = savedSubtitle;
            timedTextEnabled = savedTimedText;
            resumeFlag = 0;

        } else {
            backgroundPlay = settings.isBackgroundPlayEnabled();
            subtitleEnabled = settings.isShowSubtitles();
            currentIndex = Playlist.selectedIndex;
            timedTextEnabled = settings.isTimedTextEnabled();
        }

        // The subtitle view is only made visible here; PreparedListener hides it if no .srt file
        // exists.
        if (subtitleEnabled)
            subtitleView.setVisibility(View.VISIBLE);


        fullscreenButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        rewindButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        appButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The portrait bar has no case in onClick, so a tap on the bar itself does nothing.
        bottomLayoutPortrait.setOnClickListener(this);
        fullscreenButtonPortrait.setOnClickListener(this);
        playButtonPortrait.setOnClickListener(this);
        rewindButtonPortrait.setOnClickListener(this);
        forwardButtonPortrait.setOnClickListener(this);
        repeatButtonPortrait.setOnClickListener(this);
        soundButtonPortrait.setOnClickListener(this);

        // Error, completion and info events from the video all go through these listeners; info
        // events reach onInfo.
        videoView.setOnErrorListener(new PlaybackErrorListener(this));
        videoView.setOnCompletionListener(new PlaybackCompletionListener2(this));
        videoView.setOnInfoListener(this);


        popupView.setOnTouchListener(new PopupTouchListener2(this));


        try {
            // If the overlay cannot be added, all three popup flags are cleared.
            windowManager.addView(popupView, layoutParams);

        } catch (Exception ex) {
            Playlist.firstPopupFlag = false;
            Playlist.secondPopupFlag = false;
            Playlist.thirdPopupFlag = false;
        }

    }

    /**
     * Resizes the popup during a pinch, starting from the size captured in onScaleBegin and
     * applying each scale factor in turn.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        public boolean onScale(ScaleGestureDetector detector) {


            // Compound assignment casts back to int, so 400 * 1.05 becomes 420 and fractions are
            // dropped on each step.
            scaledWidth *= detector.getScaleFactor();
            scaledHeight *= detector.getScaleFactor();

            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);

            upLayout.setVisibility(View.GONE);
            if (videoHeight > videoWidth) {
                // A portrait video is resized only while wider than portraitWidthDp and shorter
                // than screenWidth; otherwise the size holds.
                if (scaledWidth > dpToPx(AppUtils.portraitWidthDp) && scaledHeight < screenWidth) {

                    layoutParams.width = scaledWidth;
                    layoutParams.height = scaledHeight;
                    videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                    // The frame gets the same size so its background matches the new window.
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, layoutParams);

                }
                return true;

            }

            // A landscape video uses landscapeWidthDp as the lower bound, with screenWidth still
            // as the height limit.
            if (scaledWidth > dpToPx(AppUtils.landscapeWidthDp) && scaledHeight < screenWidth) {

                layoutParams.width = scaledWidth;
                layoutParams.height = scaledHeight;
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height));
                videoFrame.requestLayout();
                videoFrame.invalidate();
                windowManager.updateViewLayout(popupView, layoutParams);

            }
            return true;

        }

        /**
         * Seeds the scaled size from the video's current size, so each pinch scales from what is
         * on screen.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);

            upLayout.setVisibility(View.GONE);
            scaledWidth = videoView.getWidth();
            scaledHeight = videoView.getHeight();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {


        }

    }

    /**
     * Toggles the controls on a confirmed single tap, one that is not part of a double tap.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTapEvent(MotionEvent event) {

            return super.onDoubleTapEvent(event);

        }

        public boolean onSingleTapConfirmed(MotionEvent event) {

            // Each tap restarts the 5-second auto-hide timer.
            hideHandler.removeCallbacks(hideControlsTask);
            hideHandler.postDelayed(hideControlsTask, 5000L);
            toggleControls();

            return true;
        }

    }


    /**
     * Runs each time a new item finishes preparing; it attaches subtitles, sizes the popup to the
     * video and reapplies the sound state.
     */
    class PreparedListener implements OnPreparedListener {

        public void onPrepared(MediaPlayer mp) {
            // The timed text listener is attached only when that setting is on.
            if (timedTextEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setTimedTextListener(mp);
            }
            if (subtitleEnabled && currentPath != null) {
                // Loads the sidecar .srt next to the video when it exists.
                if (AppUtils.fileExists(subtitlePath(currentPath))) {

                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setPlayer(mp);
                    subtitleView.loadSubtitles(subtitlePath(currentPath), "MimeTypes");
                } else {

                    // Without a file the view is cleared, hidden and given a null path.
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    subtitleView.setPlayer(mp);
                    subtitleView.loadSubtitles(null, "MimeTypes");
                }

            }

            videoHeight = mp.getVideoHeight();
            videoWidth = mp.getVideoWidth();

            // Float division, so a zero height yields infinity or NaN rather than an exception.
            aspectRatio = (float) videoWidth / videoHeight;


            // A new item in fullscreen gets the same fit-and-clamp sizing as toggleFullscreen.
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
                // A portrait video uses portraitWidthDp and the narrow portrait control bar.
                layoutParams.width = dpToPx(AppUtils.portraitWidthDp);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                windowManager.updateViewLayout(popupView, layoutParams);
                bottomLayout.setVisibility(View.GONE);
                bottomLayoutPortrait.setVisibility(View.VISIBLE);

            } else {
                // A landscape video uses landscapeWidthDp and the wide control bar.
                layoutParams.width = dpToPx(AppUtils.landscapeWidthDp);
                layoutParams.height = (int) (layoutParams.width / aspectRatio);
                videoView.setVideoDimensions(layoutParams.width, layoutParams.height);
                windowManager.updateViewLayout(popupView, layoutParams);
                bottomLayoutPortrait.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);

            }


            // Reapplies the stored mute state to the new player without flipping it.
            applySound(mp);

            // The top bar is shown at once so the title and buttons of the new item are visible.
            upLayout.setVisibility(View.VISIBLE);


        }
    }
}
