/*
 * Plays items from the shared playlist in a floating overlay window run by a foreground service,
 * and can hand playback over to an audio-only player when the popup is minimized. onCreate builds
 * the overlay parameters, inflates and attaches the popup through initViews, and registers the
 * foreground notification, the call-state listener and the foreground monitor. onStartCommand then
 * loads the item at currentIndex into the VodView. Once a video is prepared, PreparedListener
 * sizes the window from the video's aspect ratio, attaches subtitles and re-applies the mute
 * state, while onInfo builds the list of timed text tracks. Static fields carry the saved
 * position, index, subtitle flags and repeat mode across service instances. closeVideo removes the
 * popup and stops the service, and minimize does the same unless it hands playback to the
 * background audio player.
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

import braberex.VideoPopupPlayerForAndroid.Activity.OpenVideoPlayer2;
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
import unnamed.TrackSelectionListener;
import unnamed.ProgressUpdater2;
import unnamed.CallStateListener2;
import unnamed.ActivityControlsHider;
import unnamed.ErrorRecoveryListener;
import unnamed.CompletionListener2;
import unnamed.DragListener;
import unnamed.PlaybackStateCallbackTwo;
import unnamed.PlaylistCompletionListenerTwo;
import unnamed.SubtitleListenerTwo;
import unnamed.VideoItem;

/**
 * Foreground service that owns the popup window, its controls and the audio player. It is itself
 * the listener for both seek bars, for the video view's info events and for every control click.
 */
@SuppressLint("WrongConstant")
public class VideoPlayer2 extends Service implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener,
        View.OnClickListener {

    /**
     * Set to true by loadAudio and startAudioPlayback when the background player is not playing
     * after start; within this class it is only written.
     */
    public static Boolean audioOnly = false;
    /**
     * Holds this service from onCreate on, and is set back to null just before each stopSelf call
     * in this class.
     */
    public static Context serviceInstance = null;
    /**
     * minimize writes 300 here, then 0 when no audio keeps playing. initViews restores the saved
     * fields only when it finds 400, and then resets this to 0.
     */
    public static int savedState = 0;
    /**
     * Index and playback position captured by minimize; startAudioPlayback seeks the new audio
     * player to savedPosition, in the milliseconds that getCurrentPosition returns.
     */
    public static int savedCurrentIndex = 0;
    public static int savedPosition = 0;
    /**
     * Static, so the chosen mode survives into a new service instance; it starts at 1.
     */
    public static int repeatMode = 1;
    /**
     * Path of the loaded item, kept equal to currentVideoUri by loadVideo, loadAudio and
     * onStartCommand. The notifications take their file name from it, and closeVideo sets it to
     * null.
     */
    public static String currentFilePath = null;
    /**
     * Fetched in onCreate; initViews reads the background play and subtitle flags from it on a
     * fresh start.
     */
    public static AppSettings settings;
    public static boolean savedSubtitleVisible;
    public static boolean savedSubtitleEnabled;
    /**
     * The same list object as Playlist.videos, taken in onCreate. Its indices drive loadVideo,
     * loadAudio and the next and previous steps.
     */
    public ArrayList<VideoItem> playlist;
    public RelativeLayout videoFrame;
    public Thread playbackThread;
    public boolean muted;

    public TextView videoNameView;
    public SeekBar progressBar;
    public TextView currentTimeView;
    public Button forwardButton;
    public Button fullscreenButton;
    public Button appButton;
    public TextView totalTimeView;

    public Button repeatButton;
    public VodView videoView;
    public Button backwardButton;
    public RelativeLayout bottomLayout, upLayout;
    public Button playButton;
    public Button soundButton;
    public SubtitleTextView subtitleView;
    /**
     * Audio-only player used after minimize. startAudioPlayback replaces it with a new instance,
     * and onDestroy releases it.
     */
    public MediaPlayer backgroundPlayer;
    public PhoneStateListener phoneStateListener;
    public Button closeButton;
    public Button minimizeButton;
    public Button subtitleButton;
    public NotificationManager notificationManager;
    /**
     * One parameter object passed to every addView and updateViewLayout call. Fullscreen, exit,
     * pinch and prepare each edit it in place before applying it.
     */
    public WindowManager.LayoutParams mParams;
    public WindowManager windowManager;
    public TextView subtitleText;
    public RelativeLayout bottomLayoutPortrait;
    public Button playButtonPortrait;
    public SeekBar progressBarPortrait;
    public Button backwardButtonPortrait;
    public Button forwardButtonPortrait;
    public Button fullscreenButtonPortrait;
    public Button repeatButtonPortrait;
    public Button soundButtonPortrait;
    // Foreground Notification
    public Notification notification;
    public OverlayHelper controller;
    public AudioManager audioManager;
    /**
     * Count of the tracks other than timed text from the last onInfo pass. It is the offset
     * between raw track indices and subtitleTrackNames positions.
     */
    public int nonSubtitleCount = 0;
    public String channelId = "my_channel_02";
    public String pendingText = "";
    /**
     * Rebuilt by onInfo for each newly scanned player and shown as the choices of
     * showSubtitleDialog.
     */
    public ArrayList<String> subtitleTrackNames = new ArrayList<String>();

    /**
     * Measured once in onCreate as if the device were held in landscape; see the orientation check
     * there.
     */
    public int screenWidth;
    public int screenHeight;
    public View popupView;
    /**
     * Cleared by exitFullscreen when playbackThread is alive.
     */
    public Boolean threadRunning = true;

    /**
     * Read from settings only on the fresh-start path of initViews. It decides whether minimize
     * hands over to audio or stops the service.
     */
    public boolean backgroundPlayback = false;
    public boolean pausedByUser = false;
    /**
     * Position in playlist of the loaded item. initViews sets it from Playlist.selectedIndex or
     * from the saved index before onStartCommand reads it.
     */
    public int currentIndex = 0;
    public TimeFormatter timeFormatter;
    /**
     * True while the popup is sized to the screen. toggleFullscreen flips it, and onPrepared keeps
     * fullscreen sizing for a new video while it holds.
     */
    public boolean expanded = false;
    public ScaleGestureDetector scaleGestureDetector;
    /**
     * viewWidth and viewHeight follow the pinch size from ScaleListener; videoWidth, videoHeight
     * and aspectRatio come from the prepared player.
     */
    public int viewWidth, viewHeight, videoWidth, videoHeight;
    public float aspectRatio;
    /**
     * When this is 2, playPrevious steps back one extra position before it chooses.
     */
    public int playMode = 1;
    /**
     * Last player whose tracks onInfo scanned, so each player is scanned once.
     */
    public MediaPlayer trackPlayer;
    public GestureDetector controlsVisibilityDetector;
    public boolean keepPaused = false;
    public int notificationId = 2;
    /**
     * Runs progressUpdater; onStartTrackingTouch, onStopTrackingTouch, closeVideo and onDestroy
     * remove it.
     */
    public Handler handler = new Handler();
    /**
     * Separate handler for controlsAutoHide, so cancelling the auto-hide leaves the progress
     * updates alone.
     */
    public Handler controlsAutoHideHandler = new Handler();
    public Runnable progressUpdater = new ProgressUpdater2(this);
    public Runnable controlsAutoHide;
    public ForegroundMonitor foregroundMonitor;
    public int lastIndex = 1;

    /**
     * Raw track index of the chosen timed text track, or 0 when none was chosen.
     */
    public int selectedSubtitleTrack = 0;
    public boolean subtitleEnabled = false;
    public boolean subtitleVisible = false;

    /**
     * Set by requestMute so the next toggleMute flips muted. Without it, toggleMute only
     * re-applies the current state.
     */
    public boolean muteRequested = false;
    public String currentVideoUri = "";

    /**
     * Static accessor pairs read or write fields of a given instance. Each setter returns the
     * value it stored, and playVideoAt and playAudioAt forward to loadVideo and loadAudio.
     */
    public static int getCurrentIndex(VideoPlayer2 player) {
        return player.currentIndex;
    }

    public static int setCurrentIndex(VideoPlayer2 player, int index) {
        player.currentIndex = index;
        return index;
    }

    public static String getCurrentVideoUri(VideoPlayer2 player) {
        return player.currentVideoUri;
    }

    public static String setCurrentVideoUri(VideoPlayer2 player, String uri) {
        player.currentVideoUri = uri;
        return uri;
    }

    public static void playVideoAt(VideoPlayer2 player, int index) {
        player.loadVideo(index);
    }

    public static void playAudioAt(VideoPlayer2 player, int index) {
        player.loadAudio(index);
    }

    public static WindowManager.LayoutParams getLayoutParams(VideoPlayer2 player) {
        return player.mParams;
    }

    public static ScaleGestureDetector getScaleDetector(VideoPlayer2 player) {
        return player.scaleGestureDetector;
    }

    public static GestureDetector getGestureDetector(VideoPlayer2 player) {
        return player.controlsVisibilityDetector;
    }

    public static WindowManager getWindowManager(VideoPlayer2 player) {
        return player.windowManager;
    }

    public static View getPopupView(VideoPlayer2 player) {
        return player.popupView;
    }

    public static Handler getHandler(VideoPlayer2 player) {
        return player.handler;
    }

    /**
     * Saves position, index and subtitle flags into the static fields. It then either keeps
     * playing as audio when backgroundPlayback is set, or posts a notification and stops the
     * service. An exception at any step, such as removeView on a popup that is not attached, ends
     * the method there with nothing done afterward.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public final void minimize() {
        // Cancelled first, so a pending auto-hide does not run against the popup after it is
        // removed.
        controlsAutoHideHandler.removeCallbacks(controlsAutoHide);
        try {
            savedPosition = videoView.getCurrentPosition();
            savedState = 300;
            savedCurrentIndex = currentIndex;
            savedSubtitleVisible = subtitleVisible;
            savedSubtitleEnabled = subtitleEnabled;

            if (subtitleView != null) {
                subtitleView.setPlayer(null);
            }

            if (backgroundPlayback) {
                // The popup goes first, and startAudioPlayback then seeks to the savedPosition
                // captured above.
                windowManager.removeView(popupView);
                startAudioPlayback();
            } else {
                // Without background play the position is not resumed here; the posted
                // notification opens OpenVideoPlayer2 and the service ends.
                Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();

                showNotification(1);
                windowManager.removeView(popupView);

                serviceInstance = null;
                // No background player plays, so the next fresh start handles calls on the video.
                savedState = 0;
                stopSelf();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: 101 dp at density 1.5 gives
     * 151.5 + 0.5 = 152.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public String getSubtitlePath(String videoPath) {
        if (videoPath == null) {
            return "";
        }

        if (videoPath.length() < 1) {
            return "";
        }

        // Replaces everything after the last dot with srt, so /videos/clip.mp4 becomes
        // /videos/clip.srt. The cut uses the last dot anywhere in the path, not only in the file
        // name.
        return videoPath.substring(0, videoPath.lastIndexOf(".")) + ".srt";
    }

    /**
     * Applies the mute state to the given player and to both sound buttons. With muteRequested
     * set, it flips muted and clears the request. Otherwise it re-applies muted as it stands,
     * which is how onPrepared carries the state over to each new video.
     */
    public final void toggleMute(MediaPlayer player) {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The music stream is set to 30 on every call, before the branches below pick the final
        // level.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0);

        if (muteRequested) {
            muteRequested = false;

            if (muted) {
                soundButton.setBackgroundResource(R.drawable.volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);
                player.setVolume(100, 100);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 30, 0); //Unmute here
                muted = false;
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                player.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);
                muted = true;
            }
        } else {
            if (muted) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                player.setVolume(0, 0);
                soundButton.setBackgroundResource(R.drawable.mute_blue_60);
                soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);
            } else {
                soundButton.setBackgroundResource(R.drawable.volume_icon);
                soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0); //Unmute here
                player.setVolume(100, 100);
            }
        }

    }

    //Method to show list of subtitles track
    @SuppressLint("InlinedApi")
    public void showSubtitleDialog() {
        // The choices come from subtitleTrackNames as built by the last onInfo pass, and a tap
        // goes to TrackSelectionListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

        builder.setTitle("Subtitle track");
        String[] trackNameArray = new String[subtitleTrackNames.size()];

        subtitleTrackNames.toArray(trackNameArray);
        // The checked item reuses the offset from onInfo: selectedSubtitleTrack 2 with
        // nonSubtitleCount 2 checks position 1. Both fields come from the latest onInfo pass.
        builder.setSingleChoiceItems(trackNameArray, selectedSubtitleTrack - (nonSubtitleCount - 1), new TrackSelectionListener(this));
        AlertDialog subtitleDialog = builder.create();
        // The popup's overlay window type lets the dialog show from a service, which has no
        // activity window to attach to.
        subtitleDialog.getWindow().setType(mParams.type);
        subtitleDialog.setCanceledOnTouchOutside(true);
        subtitleDialog.show();
    }

    //Bind Timed text listener in onPrepared of videoview
    @SuppressLint("NewApi")
    public void bindTimedTextListener(MediaPlayer mp) {
        // Called from onPrepared only while subtitleEnabled holds, so timed text events from each
        // prepared player reach SubtitleListenerTwo.
        mp.setOnTimedTextListener(new SubtitleListenerTwo(this));

    }

    /**
     * Sets up in a fixed order: shared state and the foreground notification first, then screen
     * size and overlay parameters, then initViews, which needs mParams and the windowManager field
     * to attach the popup, and the listeners last. The prepared listener comes after initViews
     * because videoView only exists once the layout is inflated.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onCreate() {
        super.onCreate();
        Log.e("hello", "VideoPlayer2");

        int overlayType;
        backgroundPlayer = new MediaPlayer();
        // Shares the list object, so changes made to Playlist.videos elsewhere show up here.
        playlist = Playlist.videos;

        // currentVideoUri is still empty at this point; onStartCommand replaces both values with
        // the selected item's path.
        currentFilePath = currentVideoUri;
        timeFormatter = new TimeFormatter();
        serviceInstance = this;
        settings = AppSettings.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Goes to the foreground at once with a bare notification under id 500;
        // showForegroundNotification replaces it later.
        startForegroundCompat();

        // Code to Check orientation of the screen
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The orientation decides which display side goes into which field, so screenWidth holds
        // the landscape width. A 1080x1920 portrait display gives screenWidth 1920 and
        // screenHeight 1080, the same as a landscape reading.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        } else {
            screenHeight = windowManager.getDefaultDisplay().getWidth();
            screenWidth = windowManager.getDefaultDisplay().getHeight();
        }

        controller = new OverlayHelper(this);
        controlsVisibilityDetector = new GestureDetector(this, new GestureListener());

        // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_LAYOUT_IN_SCREEN keeps the popup within the screen, while FLAG_LAYOUT_NO_LIMITS
        // lets it extend past the edges. FLAG_NOT_FOCUSABLE in both leaves key input and outside
        // touches to the apps behind.
        if (settings.isKeepInsideScreen()) {
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        }
        mParams.gravity = Gravity.CENTER;
        // The field is set here because the local variable of the same name above shadows it, and
        // initViews reads the field.
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        initViews();

        startWatcher();
        registerPhoneStateListener();

        videoView.setOnPreparedListener(new PreparedListener());

    }

    /**
     * Starts the foreground monitor with a callback bound to this service; onDestroy stops it.
     */
    public final void startWatcher() {
        foregroundMonitor = new ForegroundMonitor(this);
        foregroundMonitor.setCallback(new PlaybackStateCallbackTwo(this));
        foregroundMonitor.start();
    }

    /**
     * Makes the service a foreground service on API 14 and later. On API 26 and later it first
     * creates channel channelId with its sound set to null, so posts on that channel make no
     * sound.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public final void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= 14) {
            if (Build.VERSION.SDK_INT >= 26) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Video Popup PLayer(2)", importance);
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                notificationChannel.setSound(null, attributes);
                notificationManager.createNotificationChannel(notificationChannel);

                Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle("Video Popup PLayer(2)").setChannelId(channelId).build();
                // FLAG_ONGOING_EVENT keeps the entry from being swiped away.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                // Id 500 is used only for this first foreground notification, apart from
                // notificationId (2) and the 22 of background audio.
                startForeground(500, notification);
            } else {
                Notification notification = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle("Video Popup PLayer(2)").build();
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                startForeground(500, notification);
            }
        }
    }

    /**
     * Builds a notification that shows the current file's name and opens OpenVideoPlayer2, and
     * makes it the service's foreground notification under foregroundId.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public Notification showForegroundNotification(int foregroundId) {
        Intent resultIntent = new Intent(this, OpenVideoPlayer2.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context rather than from an activity.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5, resultIntent, 0);
        // The content text comes from currentFilePath, so callers must set the path before
        // calling.
        File file = new File(currentFilePath);

        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", importance);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            notificationChannel.setSound(null, attributes);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, channelId).setContentTitle("Video Popup PLayer(2)")
                    .setContentText(file.getName()).setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification).setChannelId(channelId).build();
        } else {

            notification = new Notification.Builder(this).setContentTitle("Video Popup PLayer(2)")
                    .setContentText(file.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification)
                    .build();
        }

        startForeground(foregroundId, notification);
        return notification;
    }

    /**
     * Posts an ordinary notification under notificationId rather than a foreground one. minimize
     * and failed audio starts call it just before the service stops, so the entry stays after the
     * foreground notification goes.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public Notification showNotification(int unused) {
        Intent resultIntent = new Intent(this, OpenVideoPlayer2.class);
        // FLAG_UPDATE_CURRENT lets a repeated post update the existing pending intent with the
        // same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        File file = new File(currentFilePath);

        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", importance);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            notificationChannel.setSound(null, attributes);
            notificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this, channelId).setContentTitle("Video Popup PLayer(2)")
                    .setContentText(file.getName()).setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true).setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification).setChannelId(channelId).build();
        } else {
            notification = new Notification.Builder(this).setContentTitle("Video Popup PLayer(2)")
                    .setContentText(file.getName())
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent).setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(R.drawable.notification)
                    .build();
        }

        // FLAG_AUTO_CANCEL is added on top of setAutoCancel(false), so the final flags remove the
        // entry when it is tapped.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(notificationId, notification);

        return notification;
    }

    /**
     * Loads playlist item position into backgroundPlayer and starts it. Setup errors are printed
     * and start still runs. If the player is then not playing, the service sets audioOnly, posts
     * the notification, shows a toast and stops. Any other exception, such as an index outside the
     * list, is swallowed by the outer catch.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public final void loadAudio(int position) {
        try {
            currentVideoUri = playlist.get(position).getPath();
            currentIndex = position;
            currentFilePath = currentVideoUri;

            try {
                // reset returns the player that has already played to its idle state, which
                // setDataSource requires.
                backgroundPlayer.reset();
                backgroundPlayer.setDataSource(currentFilePath);
                backgroundPlayer.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            backgroundPlayer.start();

            if (backgroundPlayer.isPlaying()) {
                try {
                    if (muted) {
                        backgroundPlayer.setVolume(0, 0);
                    }
                } catch (Exception e) {
                    // A failure while applying mute posts the foreground notification under id 22.
                    showForegroundNotification(22);
                }
            } else {
                audioOnly = true;

                showNotification(1);

                Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();

                serviceInstance = null;
                stopSelf();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Continues the minimized video as audio: it opens currentFilePath on a new player, seeks to
     * savedPosition and starts it. If it plays, it keeps the video's mute and pause state, moves
     * the foreground notification to id 22 and attaches the playlist completion listener. If not,
     * it posts the notification and stops the service.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void startAudioPlayback() {
        // A new player begins in the idle state, which setDataSource requires. The one it
        // replaces is released.
        backgroundPlayer.release();
        backgroundPlayer = new MediaPlayer();

        try {
            backgroundPlayer.setDataSource(currentFilePath);
            backgroundPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        backgroundPlayer.seekTo(savedPosition);
        backgroundPlayer.start();

        if (backgroundPlayer.isPlaying()) {
            try {
                if (muted) {
                    backgroundPlayer.setVolume(0, 0);
                }

                // A paused video leaves the audio paused at the same position, ready for a later
                // start.
                if (!videoView.isPlaying()) {
                    backgroundPlayer.pause();
                }
            } catch (Exception e) {
            }
            showForegroundNotification(22);
            Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
            backgroundPlayer.setOnCompletionListener(new PlaylistCompletionListenerTwo(this));
            return;
        }

        audioOnly = true;
        showNotification(1);
        Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio, Toast.LENGTH_LONG).show();
        serviceInstance = null;
        stopSelf();
    }

    /**
     * Unregistering with LISTEN_NONE needs the same listener object that
     * registerPhoneStateListener passed in, which the field keeps.
     */
    @Override
    public void onDestroy() {
        if (foregroundMonitor != null) {
            foregroundMonitor.stop();
        }
        // The call listener and the progress refresh end with the service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        handler.removeCallbacks(progressUpdater);
        // Audio playing on after a minimize ends with the service.
        backgroundPlayer.release();
        backgroundPlayer = null;

        super.onDestroy();
    }

    /**
     * Registers for call-state changes only. When getSystemService returns null, no listener is
     * registered and calls are not watched.
     */
    public final void registerPhoneStateListener() {
        phoneStateListener = new CallStateListener2(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Inflates the popup, binds every control of the landscape and portrait bars, chooses the
     * starting index and subtitle flags, wires the listeners and attaches the popup last. Because
     * attaching comes last, a failed addView leaves the views built but not shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = layoutInflater.inflate(R.layout.pop_xml, null);

        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        videoView = (VodView) popupView.findViewById(R.id.videoView);
        progressBar = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar);

        currentTimeView = (TextView) popupView.findViewById(R.id.mplayer_curpos);

        totalTimeView = (TextView) popupView.findViewById(R.id.mplayer_maxpos);
        repeatButton = (Button) popupView.findViewById(R.id.repeat_btn);
        soundButton = (Button) popupView.findViewById(R.id.sound_btn);
        playButton = (Button) popupView.findViewById(R.id.play_btn);
        bottomLayout = (RelativeLayout) popupView.findViewById(R.id.bottom_layout);
        upLayout = (RelativeLayout) popupView.findViewById(R.id.up_layout);
        videoNameView = (TextView) popupView.findViewById(R.id.videoname);
        // When the layout sets marquee ellipsizing, the selected state is what lets a long name
        // scroll.
        videoNameView.setSelected(true);
        forwardButton = (Button) popupView.findViewById(R.id.forword_btn);
        backwardButton = (Button) popupView.findViewById(R.id.backword_btn);
        videoFrame = (RelativeLayout) popupView.findViewById(R.id.video_frame);

        subtitleView = (SubtitleTextView) popupView.findViewById(R.id.subs_box);
        subtitleText = (TextView) popupView.findViewById(R.id.SubtitleTextView);
        subtitleButton = (Button) popupView.findViewById(R.id.subtitle_btn);

        fullscreenButton = (Button) popupView.findViewById(R.id.fullscreenplayer);
        appButton = (Button) popupView.findViewById(R.id.app);
        minimizeButton = (Button) popupView.findViewById(R.id.minimize);
        closeButton = (Button) popupView.findViewById(R.id.cross);

        bottomLayoutPortrait = (RelativeLayout) popupView.findViewById(R.id.bottom_layout_portrait);
        playButtonPortrait = (Button) popupView.findViewById(R.id.play_btn_portrait);
        backwardButtonPortrait = (Button) popupView.findViewById(R.id.backword_btn_portrait);
        forwardButtonPortrait = (Button) popupView.findViewById(R.id.forword_btn_portrait);
        fullscreenButtonPortrait = (Button) popupView.findViewById(R.id.fullscreenplayer_portrait);

        repeatButtonPortrait = (Button) popupView.findViewById(R.id.repeat_btn_portrait);
        soundButtonPortrait = (Button) popupView.findViewById(R.id.sound_btn_portrait);
        progressBarPortrait = (SeekBar) popupView.findViewById(R.id.mplayer_seekbar_portrait);

        // Both seek bars use a 0 to 100 scale; onStopTrackingTouch turns the value back into a
        // time with progressToTime and the duration.
        progressBar.setOnSeekBarChangeListener(this);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        progressBarPortrait.setOnSeekBarChangeListener(this);
        progressBarPortrait.setProgress(0);
        progressBarPortrait.setMax(100);

        // Read before any video is set on the view.
        long totalDuration = videoView.getDuration();
        long currentPosition = videoView.getCurrentPosition();

        currentTimeView.setText(timeFormatter.formatTime(currentPosition));
        totalTimeView.setText(timeFormatter.formatTime(totalDuration));

        // Created before the click listeners are wired, so the runnable exists when
        // GestureListener first posts it.
        controlsAutoHide = new ActivityControlsHider(this);

        // 400 restores the index and subtitle flags saved earlier and is then cleared, so a later
        // fresh start takes the tapped item. Any other value reads fresh settings and
        // Playlist.selectedIndex, and only that path reads backgroundPlayback from settings.
        if (savedState == 400) {
            currentIndex = savedCurrentIndex;
            subtitleVisible = savedSubtitleVisible;
            subtitleEnabled = savedSubtitleEnabled;
            savedState = 0;
        } else {
            backgroundPlayback = settings.isBackgroundPlayEnabled();
            subtitleVisible = settings.isShowSubtitles();
            currentIndex = Playlist.selectedIndex;
            subtitleEnabled = settings.isTimedTextEnabled();
        }

        // Only turned visible here; onPrepared hides it per video when no subtitle file exists.
        if (subtitleVisible == true) {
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

        // Error, info and completion events go to the video view's player; onInfo is this class's
        // own method.
        videoView.setOnErrorListener(new ErrorRecoveryListener(this));
        videoView.setOnInfoListener(this);
        videoView.setOnCompletionListener(new CompletionListener2(this));
        popupView.setOnTouchListener(new DragListener(this));

        try {
            // A failed addView is recorded in the Playlist flags, and the service keeps running
            // without a visible popup.
            windowManager.addView(popupView, mParams);
        } catch (Exception e) {
            Playlist.overlayActive = false;
            Playlist.popupClosed = false;
            Playlist.overlayFailed = true;
        }
    }

    /**
     * Pauses progress updates for the length of the drag; onStopTrackingTouch schedules them
     * again.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing again before rescheduling keeps one pending run, since postDelayed would
        // otherwise queue the runnable a second time.
        handler.removeCallbacks(progressUpdater);
        videoView.seekTo(timeFormatter.progressToTime(seekBar.getProgress(), videoView.getDuration()));

        scheduleProgressUpdate();
    }

    /**
     * Posts progressUpdater once, 100 ms from now.
     */
    public void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When expanded, shrinks the popup back to the preset width for the video's shape, centred,
     * with the height taken from the aspect ratio: a 1280x720 video has aspectRatio 1.777, so a
     * 600 px width gives a height of 337. When not expanded, it re-enables the controls at full
     * opacity.
     */
    @SuppressLint("NewApi")
    public void exitFullscreen() {
        if (expanded) {
            expanded = false;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);

            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);

            if (videoHeight > videoWidth) {
                mParams.x = 0;
                mParams.y = 0;
                mParams.gravity = Gravity.CENTER;
                mParams.width = dpToPx(AppUtils.portraitWidthDp);
                mParams.height = (int) (mParams.width / aspectRatio);
                mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                videoView.setVideoDimensions(mParams.width, mParams.height);

                try {
                    windowManager.updateViewLayout(popupView, mParams);
                } catch (IllegalArgumentException e) {
                    // updateViewLayout throws IllegalArgumentException when the popup is not
                    // attached, for example after a failed addView. The method then returns with
                    // the fields changed but no layout change.
                    return;
                }
                return;
            }

            mParams.x = 0;
            mParams.y = 0;
            mParams.gravity = Gravity.CENTER;
            mParams.width = dpToPx(AppUtils.landscapeWidthDp);
            mParams.height = (int) (mParams.width / aspectRatio);
            mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            videoView.setVideoDimensions(mParams.width, mParams.height);
            windowManager.updateViewLayout(popupView, mParams);
        } else {
            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            backwardButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            soundButton.setClickable(true);
            closeButton.setClickable(true);
            fullscreenButton.setAlpha(1f);
            appButton.setAlpha(1f);
            minimizeButton.setAlpha(1f);
            backwardButton.setAlpha(1f);
            forwardButton.setAlpha(1f);
            playButton.setAlpha(1f);
            repeatButton.setAlpha(1f);
            soundButton.setAlpha(1f);
            closeButton.setAlpha(1f);

            fullscreenButtonPortrait.setClickable(true);
            backwardButtonPortrait.setClickable(true);
            forwardButtonPortrait.setClickable(true);
            playButtonPortrait.setClickable(true);
            repeatButtonPortrait.setClickable(true);
            soundButtonPortrait.setClickable(true);
            fullscreenButtonPortrait.setAlpha(1f);
            backwardButtonPortrait.setAlpha(1f);
            forwardButtonPortrait.setAlpha(1f);
            playButtonPortrait.setAlpha(1f);
            repeatButtonPortrait.setAlpha(1f);

            // threadRunning is cleared only when playbackThread exists and is alive.
            if (playbackThread != null) {
                if (playbackThread.isAlive()) {
                    threadRunning = false;
                }
            }
        }
    }

    /**
     * Hides the controls and clears the subtitle text, then loads the previous item that is not
     * marked skipped, wrapping to the end. With 5 items: at 3 with item 2 playable it loads 2, and
     * with item 2 skipped it loads 1. At 1 with item 0 skipped it wraps to 4. At 0 it loads 4, or
     * 3 if 4 is skipped.
     */
    public final void playPrevious() {
        bottomLayout.setVisibility(View.GONE);
        bottomLayoutPortrait.setVisibility(View.GONE);
        upLayout.setVisibility(View.GONE);

        if (subtitleView != null) {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
            subtitleView.setPlayer(null);
        }

        // With playMode 2 the index drops by one first, so the choice below starts one item
        // further back.
        if (playMode == 2) {
            currentIndex = currentIndex - 1;
        }

        if (currentIndex > 0) {
            if (!playlist.get(currentIndex - 1).isSkipped()) {
                loadVideo(currentIndex - 1);
            } else if (currentIndex > 1) {
                loadVideo(currentIndex - 2);
            } else {
                loadVideo(playlist.size() - 1);
            }
        } else {
            if (playlist.get(playlist.size() - 1).isSkipped()) {
                loadVideo(playlist.size() - 2);
            } else {
                loadVideo(playlist.size() - 1);
            }
        }
    }

    /**
     * Mirrors playPrevious without the playMode step and wraps to 0. With 5 items: at 2 it loads
     * 3, or 4 when 3 is skipped; at 3 with 4 skipped it loads 0; at 4 it loads 0.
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

        if (currentIndex < playlist.size() - 1) {
            if (!playlist.get(currentIndex + 1).isSkipped()) {
                loadVideo(currentIndex + 1);
            } else if (currentIndex < playlist.size() - 2) {
                loadVideo(currentIndex + 2);
            } else {
                loadVideo(0);
            }
        } else {
            loadVideo(0);
        }
    }

    /**
     * Turns a confirmed single tap into a show or hide of the controls. onSingleTapConfirmed fires
     * only after a double tap is ruled out, so double taps do not toggle them.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Removing before posting restarts the 5 second hide timer on each tap instead of
            // stacking several runs.
            controlsAutoHideHandler.removeCallbacks(controlsAutoHide);
            controlsAutoHideHandler.postDelayed(controlsAutoHide, 5000);
            toggleControls();
            return true;

        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }
    }

    /**
     * Hides every bar when the top bar and either bottom bar are showing; otherwise it shows the
     * top bar and the bottom bar that fits. A portrait video gets the wide bar only when the
     * pinched width exceeds the landscape preset in pixels. Before any pinch viewWidth is 0, so it
     * gets the portrait bar.
     */
    public void toggleControls() {
        if (upLayout.isShown() && (bottomLayout.isShown() || bottomLayoutPortrait.isShown())) {
            upLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
        } else {
            if (videoHeight > videoWidth) {
                if (viewWidth > dpToPx(AppUtils.landscapeWidthDp)) {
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

    /**
     * Routes each button id to its action. The landscape and portrait bars map to the same
     * methods, while the subtitle, close, minimize and app buttons exist only once.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forword_btn:
                playNext();
                break;
            case R.id.backword_btn:
                playPrevious();
                break;
            case R.id.cross:
                closeVideo();
                break;
            case R.id.subtitle_btn:
                showSubtitleDialog();
                break;
            // Cycle first, then redraw, so the icon matches the new mode.
            case R.id.repeat_btn:
                cycleRepeatMode();
                updateRepeatIcon();
                break;
            case R.id.play_btn:
                togglePlayPause();
                break;
            case R.id.minimize:
                minimize();
                break;
            case R.id.fullscreenplayer:
                toggleFullscreen();
                break;
            case R.id.sound_btn:
                requestMute();
                break;
            case R.id.app:
                openSplash();
                break;
            case R.id.backword_btn_portrait:
                playPrevious();
                break;
            case R.id.forword_btn_portrait:
                playNext();
                break;
            case R.id.play_btn_portrait:
                togglePlayPause();
                break;
            case R.id.repeat_btn_portrait:
                cycleRepeatMode();
                updateRepeatIcon();
                break;
            case R.id.sound_btn_portrait:
                requestMute();
                break;
            case R.id.fullscreenplayer_portrait:
                toggleFullscreen();
                break;
        }
    }

    /**
     * Opens the Splash activity as a launcher start in a new task, only when AppUtils.canOpenApp
     * allows it. A failure to start is ignored.
     */
    public final void openSplash() {
        if (AppUtils.canOpenApp(getApplicationContext())) {
            try {
                Intent i = new Intent(this, Splash.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(i);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Either leaves fullscreen through exitFullscreen, or sizes the popup to the screen height at
     * the video's aspect ratio, capped at the screen width.
     */
    public final void toggleFullscreen() {
        if (expanded) {
            exitFullscreen();
        } else {
            expanded = true;
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);

            mParams.x = 0;
            mParams.y = 0;
            mParams.gravity = Gravity.CENTER;
            // With screenWidth 1920 and screenHeight 1080, a 4:3 video gets 1440x1080. A ratio of
            // 2.4 gives a width of 2592, which is over the cap, so the size becomes 1920x800.
            mParams.height = screenHeight;
            mParams.width = (int) (mParams.height * aspectRatio);
            mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            if (mParams.width > screenWidth) {
                mParams.width = screenWidth;
                mParams.height = (int) (mParams.width / aspectRatio);
            }

            fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
            fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);
            windowManager.updateViewLayout(popupView, mParams);
            videoView.setVideoDimensions(mParams.width, mParams.height);

            fullscreenButton.setClickable(true);
            appButton.setClickable(true);
            minimizeButton.setClickable(true);
            backwardButton.setClickable(true);
            forwardButton.setClickable(true);
            playButton.setClickable(true);
            repeatButton.setClickable(true);
            soundButton.setClickable(true);
            closeButton.setClickable(true);
            fullscreenButton.setAlpha(1f);
            appButton.setAlpha(1f);
            minimizeButton.setAlpha(1f);
            backwardButton.setAlpha(1f);
            forwardButton.setAlpha(1f);
            playButton.setAlpha(1f);
            repeatButton.setAlpha(1f);
            soundButton.setAlpha(1f);
            closeButton.setAlpha(1f);

            fullscreenButtonPortrait.setClickable(true);
            backwardButtonPortrait.setClickable(true);
            forwardButtonPortrait.setClickable(true);
            playButtonPortrait.setClickable(true);
            repeatButtonPortrait.setClickable(true);
            soundButtonPortrait.setClickable(true);
            fullscreenButtonPortrait.setAlpha(1f);
            backwardButtonPortrait.setAlpha(1f);
            forwardButtonPortrait.setAlpha(1f);
            playButtonPortrait.setAlpha(1f);
            repeatButtonPortrait.setAlpha(1f);
        }
    }

    /**
     * Flips the mute state through toggleMute and applies the volume change to backgroundPlayer.
     */
    public final void requestMute() {
        muteRequested = true;
        toggleMute(backgroundPlayer);
    }

    /**
     * Ends the popup for good. It cancels both timers, detaches the subtitles, records in Playlist
     * that the popup closed and that one fewer player is open, removes the view and stops the
     * service. An exception at any step skips every step after it.
     */
    public final void closeVideo() {
        handler.removeCallbacks(progressUpdater);
        controlsAutoHideHandler.removeCallbacks(controlsAutoHide);

        try {
            if (subtitleView != null) {
                subtitleView.setPlayer(null);
            }

            Playlist.popupClosed = true;
            currentFilePath = null;
            Playlist.playerState = 4;
            Playlist.openPlayerCount = Playlist.openPlayerCount - 1;
            windowManager.removeView(popupView);

            serviceInstance = null;
            stopSelf();
        } catch (Exception e) {

        }
    }

    /**
     * Moves 0 to 1, 1 to 2 and 2 back to 1, so once 0 is left this method never returns to it; any
     * other value stays as it is.
     */
    public final void cycleRepeatMode() {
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
     * Gives both repeat buttons the icon for repeatMode 0, 1 or 2; any other value leaves the
     * icons unchanged.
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

    /**
     * Decides from videoView.isPlaying, so both bars behave the same, and both play buttons get
     * the same icon to stay in step.
     */
    public final void togglePlayPause() {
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

    /**
     * Called for every info event from the video's player, but does its work only while subtitles
     * are enabled and mp differs from the last scanned player. It selects the first timed text
     * track, then shows the subtitle text and button only when selectedSubtitleTrack ended up
     * nonzero. It returns true for every event.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Each player is scanned once, so a later info event keeps the user's pick.
        if (subtitleEnabled && mp != trackPlayer) {
            //check if media includes timed text track (i.e. SRT, SSA)
            trackPlayer = mp;
            MediaPlayer.TrackInfo[] trackInfo = mp.getTrackInfo();
            boolean firstTrackFound = false;

            if (!subtitleTrackNames.isEmpty()) {
                subtitleTrackNames.clear();
            }

            selectedSubtitleTrack = 0;
            // Position 0 is always "Disable". The list is rebuilt from scratch for each player
            // while subtitles are enabled.
            subtitleTrackNames.add(0, "Disable");
            nonSubtitleCount = 0;

            // Track indices are raw positions in trackInfo. nonSubtitleCount counts the tracks
            // other than timed text seen so far, and a timed text track at index x goes to list
            // position x - (nonSubtitleCount - 1). Example: video, audio, text gives x = 2 and
            // count = 2, so position 1, right after "Disable" at 0.
            for (int x = 0; x < trackInfo.length; ++x) {
                if (trackInfo[x].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    nonSubtitleCount++;
                }

                if (trackInfo[x].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    subtitleTrackNames.add(x - (nonSubtitleCount - 1), "Track " + (x - (nonSubtitleCount - 1)) + " - [" + trackInfo[x].getLanguage() + "]");

                    //automatically select the first available timed text track
                    if (!firstTrackFound) {
                        mp.selectTrack(x);
                        firstTrackFound = true;
                        // Stores the raw index, which showSubtitleDialog turns back into a list
                        // position.
                        selectedSubtitleTrack = x;
                    }
                }

                // Video, subtitle and metadata tracks count too, so text entries stay in order.
                if (trackInfo[x].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                        && trackInfo[x].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    nonSubtitleCount++;
                }
            }

            if (selectedSubtitleTrack != 0) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleButton.setVisibility(View.VISIBLE);
            } else {
                subtitleText.setVisibility(View.GONE);
                subtitleButton.setVisibility(View.GONE);
            }
        }

        return true;
    }

    /**
     * Loads the item at currentIndex, which initViews set, into the video view and starts it with
     * progress updates; each start command reloads that item. START_STICKY_COMPATIBILITY asks the
     * system to recreate the service if it is killed, without a promise that onStartCommand runs
     * again.
     */
    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        currentVideoUri = Playlist.videos.get(currentIndex).getPath();
        currentFilePath = currentVideoUri;
        File file = new File(currentVideoUri);
        String name = file.getName();
        Log.e("name", currentVideoUri);
        videoNameView.setText(name);

        // An empty path skips playback, but the name label has already been set.
        if (!currentVideoUri.isEmpty()) {
            videoView.setVideoURI(Uri.parse(currentVideoUri));
            videoView.start();
            scheduleProgressUpdate();
        }

        return START_STICKY_COMPATIBILITY;
    }

    /**
     * The null check covers closeVideo, which clears currentFilePath.
     */
    public void updateVideoName() {
        if (currentFilePath != null) {
            File file = new File(currentFilePath);
            String name = file.getName();
            videoNameView.setText(name);
        }
    }

    /**
     * Switches the popup to playlist item position and starts it, resetting both seek bars and
     * showing the pause icon. An index outside the list makes playlist.get throw before any field
     * changes, and the catch leaves everything as it was.
     */
    public final void loadVideo(int position) {
        try {
            currentVideoUri = playlist.get(position).getPath();

            currentIndex = position;

            Uri videoUrl = Uri.parse(currentVideoUri);
            currentFilePath = currentVideoUri;
            videoView.setVideoURI(videoUrl);

            progressBar.setProgress(0);
            progressBar.setMax(100);
            progressBarPortrait.setProgress(0);
            progressBarPortrait.setMax(100);

            videoView.start();

            updateVideoName();
            scheduleProgressUpdate();
            playButton.setBackgroundResource(R.drawable.pause_1);
            playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
        } catch (Exception e) {

        }
    }

    /**
     * Resizes the popup by pinch. onScaleBegin takes the current video view size, and each onScale
     * multiplies it by the step factor and applies it only while it stays wider than the preset
     * for the video's shape and shorter than screenWidth.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors compound across steps: 600x338 with factors 1.1 and then 1.1 gives 660x371
            // and then 726x408, each truncated to whole pixels.
            viewWidth = (int) (viewWidth * detector.getScaleFactor());
            viewHeight = (int) (viewHeight * detector.getScaleFactor());
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);

            if (videoHeight > videoWidth) {
                // The height limit uses screenWidth, the long side as measured in onCreate.
                if (viewWidth > dpToPx(AppUtils.portraitWidthDp) && viewHeight < screenWidth) {
                    mParams.width = viewWidth;
                    mParams.height = viewHeight;
                    videoView.setVideoDimensions(mParams.width, mParams.height);
                    // videoFrame gets the same size, so the frame and the window grow together.
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(mParams.width, mParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, mParams);
                }
            } else {
                if (viewWidth > dpToPx(AppUtils.landscapeWidthDp) && viewHeight < screenWidth) {
                    mParams.width = viewWidth;
                    mParams.height = viewHeight;
                    videoView.setVideoDimensions(mParams.width, mParams.height);
                    videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(mParams.width, mParams.height));
                    videoFrame.requestLayout();
                    videoFrame.invalidate();
                    windowManager.updateViewLayout(popupView, mParams);
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            videoFrame.setBackgroundResource(R.color.popup_background_transparent);
            bottomLayout.setVisibility(View.GONE);
            bottomLayoutPortrait.setVisibility(View.GONE);
            upLayout.setVisibility(View.GONE);
            viewWidth = videoView.getWidth();
            viewHeight = videoView.getHeight();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Runs once each video is ready. It binds timed text, loads an .srt file next to the video
     * when one exists, sizes the window from the video's shape and re-applies mute.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (subtitleEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bindTimedTextListener(mp);
            }

            if (subtitleVisible == true) {
                if (currentFilePath != null) {
                    String subtitle = getSubtitlePath(currentFilePath);

                    // When the .srt file exists the view shows it; otherwise the view is cleared
                    // and hidden but still bound to mp.
                    if (AppUtils.fileExists(subtitle)) {
                        subtitleView.setVisibility(View.VISIBLE);
                        subtitleView.setPlayer(mp);
                        subtitleView.loadSubtitles(getSubtitlePath(currentFilePath), "mimetype");
                    } else {
                        subtitleView.setText("");
                        subtitleView.setVisibility(View.GONE);
                        subtitleView.setPlayer(mp);
                        subtitleView.loadSubtitles(null, "mimetype");
                    }
                }
            }

            videoHeight = mp.getVideoHeight();
            videoWidth = mp.getVideoWidth();
            // Float division: 1280x720 gives 1.777 and 720x1280 gives 0.5625.
            aspectRatio = (float) videoWidth / videoHeight;

            // While expanded, a new video keeps fullscreen sizing, with the same screen fit as
            // toggleFullscreen.
            if (expanded) {
                mParams.x = 0;
                mParams.y = 0;
                mParams.gravity = Gravity.CENTER;
                mParams.height = screenHeight;
                mParams.width = (int) (mParams.height * aspectRatio);

                if (mParams.width > screenWidth) {
                    mParams.width = screenWidth;
                    mParams.height = (int) (mParams.width / aspectRatio);
                }

                videoView.setVideoDimensions(mParams.width, mParams.height);
                fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
                fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);
                windowManager.updateViewLayout(popupView, mParams);
            } else {
                // A video taller than wide takes the portrait preset width and the narrow control
                // bar; any other shape takes the landscape preset width and the wide bar.
                if (videoHeight > videoWidth) {
                    mParams.width = dpToPx(AppUtils.portraitWidthDp);
                    mParams.height = (int) (mParams.width / aspectRatio);
                    videoView.setVideoDimensions(mParams.width, mParams.height);
                    windowManager.updateViewLayout(popupView, mParams);
                    bottomLayout.setVisibility(View.GONE);
                    bottomLayoutPortrait.setVisibility(View.VISIBLE);
                } else {
                    mParams.width = dpToPx(AppUtils.landscapeWidthDp);
                    mParams.height = (int) (mParams.width / aspectRatio);
                    videoView.setVideoDimensions(mParams.width, mParams.height);
                    windowManager.updateViewLayout(popupView, mParams);
                    bottomLayoutPortrait.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }

            // Called without a pending request, since requestMute clears its own in the same call,
            // so toggleMute carries the current muted state over to this new player.
            toggleMute(mp);
            upLayout.setVisibility(View.VISIBLE);
        }
    }

}
