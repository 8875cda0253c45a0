/*
 * Runs a floating video player as a started foreground service: onCreate builds overlay window
 * parameters, inflates the popup with its landscape and portrait control bars, adds it to the
 * WindowManager and starts the call and foreground watchers, then onStartCommand loads the chosen
 * playlist item into the VodView. Taps, pinches, the seek bars and the buttons all come back into
 * this class, which resizes the window, steps through the shared Playlist.videos list and keeps
 * the play, mute and repeat icons in step. Minimizing either stops the service or hands playback
 * to a MediaPlayer that plays the audio only. Static fields carry the position, index, subtitle
 * flags and a state code (0, 1000, 2000 or 3) from minimize to a later start command, so this code
 * depends on the order of those calls.
 */
package braberex.VideoPopupPlayerForAndroid.Service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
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

import braberex.VideoPopupPlayerForAndroid.Activity.OpenVideoPlayerMain;
import braberex.VideoPopupPlayerForAndroid.Activity.Splash;
import braberex.VideoPopupPlayerForAndroid.Other.SubtitleTextView;
import braberex.VideoPopupPlayerForAndroid.Other.VodView;
import braberex.VideoPopupPlayerForAndroid.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AutoHideRunnable;
import unnamed.CallStateListener3;
import unnamed.CompletionListener;
import unnamed.ErrorListener;
import unnamed.ForegroundMonitor;
import unnamed.OverlayHelper;
import unnamed.PlaybackCompletionListener;
import unnamed.Playlist;
import unnamed.PopupTouchListener;
import unnamed.PreparedListener;
import unnamed.ProgressRunnable;
import unnamed.StateChangeListener;
import unnamed.SubtitleSelectListener;
import unnamed.TimeFormatter;
import unnamed.TimedTextListener2;
import unnamed.VideoItem;

/**
 * Also serves as the seek bar, media info and click listener for its own views, so every control
 * in the popup ends up in one of this class's callbacks.
 */
@SuppressLint("WrongConstant")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class VideoPlayerMain extends Service implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener,
		View.OnClickListener {
	/**
	 * Set in onCreate and set back to null when the popup closes, when a minimize stops the
	 * service, and when background audio cannot start, so a non-null value means a live player
	 * service.
	 */
	public static VideoPlayerMain instance;
	/**
	 * Written by minimizePopup and read back by createPopupView when savedServiceState is 2000.
	 */
	public static int savedIndex;
	/**
	 * Playback position in milliseconds: saved from the video on minimize, used as the start point
	 * for background audio, and then replaced by the audio player's position when the popup
	 * returns.
	 */
	public static int savedPosition;
	/**
	 * Path of the media now playing, shared with the notifications and background audio;
	 * closePopup sets it to null, and the notification builders pass it straight to new File.
	 */
	public static String videoPath;
	/**
	 * Holds 0, 1 or 2; toggleRepeatMode steps it and updateRepeatIcon maps each value to an icon,
	 * and being static it keeps its value when the service is created again.
	 */
	public static int repeatMode = 1;
	public static AppSettings settings;
	public static boolean savedTrackInfoEnabled;
	public static boolean savedSubtitlesVisible;
	/**
	 * Values used here: 1000 after a minimize, 0 after a minimize that stops the service, 2000 to
	 * restore saved state, and 3 once onStartCommand has dealt with a 1000 or 2000 start.
	 */
	public static int savedServiceState;
	/**
	 * Set to true when the background MediaPlayer is not playing right after start; onStartCommand
	 * checks it for null and true before trusting backgroundPlay, and clears it on the 2000 path.
	 */
	public static Boolean audioUnsupported = false;

	public TextView currentTimeText;
	public VodView videoView;
	/**
	 * Working popup width in pixels during a pinch, seeded from the video view in onScaleBegin and
	 * multiplied on each scale event; toggleControls also reads it to pick a control bar.
	 */
	public int scaledWidth;
	public int videoWidth;
	/**
	 * Used as width divided by height: fullscreen computes width as height times this value, and
	 * the default sizes compute height as width divided by it.
	 */
	public float aspectRatio;
	public int videoHeight;
	public RelativeLayout videoFrame;
	public TextView videoNameText;
	public WindowManager windowManager;
	public Button forwardButton;
	public Button forwardButtonPortrait;
	public Button fullscreenButton;
	public Button fullscreenButtonPortrait;
	public MediaPlayer mplayer;
	public CallStateListener3 stateListener;
	public GestureDetector gestureDetector;
	public ForegroundMonitor stateWatcher;
	public Runnable hideRunnable;
	public ScaleGestureDetector scaleDetector;
	/**
	 * The MediaPlayer whose track list onInfo last read, so later info events from the same player
	 * leave the subtitle list and the user's choice alone.
	 */
	public MediaPlayer infoPlayer;
	public Button minimizeButton;
	public Notification notification;
	public View popupView;
	public NotificationManager notificationManager;
	public WindowManager.LayoutParams layoutParams;
	public Button playButton;
	public Button playButtonPortrait;
	public Button repeatButton;
	public Button repeatButtonPortrait;
	public OverlayHelper overlayHelper;
	/**
	 * Long and short sides of the display in pixels, fixed in onCreate; pinch resizing caps the
	 * height below maxWidth, and fullscreen fills maxHeight and caps the width at maxWidth.
	 */
	public int maxWidth;
	public int maxHeight;
	public SeekBar seekBar;
	public SeekBar seekBarPortrait;
	public ArrayList<VideoItem> playlist;
	public Button soundButton;
	public Button appButton;
	public Thread progressThread;
	public Button soundButtonPortrait;
	public Button subtitleButton;
	public Button backwardButton;
	public TextView subsBoxText;
	public Button backwardButtonPortrait;
	public SubtitleTextView subsBox;
	public RelativeLayout bottomLayout;
	public TextView durationText;
	public RelativeLayout bottomLayoutPortrait;
	public RelativeLayout upLayout;
	public Button crossButton;
	public String selectedPath;
	public int scaledHeight;
	public TimeFormatter timeFormatter;
	/**
	 * Count of tracks other than timed text, used to turn a raw MediaPlayer track index into a
	 * position in subtitleTracks and back.
	 */
	public int nonSubtitleCount = 0;
	public String channelId = "my_channel_50";
	public String mode = "";
	/**
	 * Labels for the subtitle dialog; position 0 is always "Disable" once onInfo has run, followed
	 * by one "Track n" entry for each timed-text track.
	 */
	public ArrayList<String> subtitleTracks = new ArrayList<>();
	/**
	 * Cleared by exitFullscreen only while progressThread is alive and the popup is not in
	 * fullscreen.
	 */
	public Boolean progressEnabled = true;
	public boolean backgroundPlay = false;
	public int currentIndex = 0;
	/**
	 * When this is 2, playPrevious first steps currentIndex back by one more before choosing an
	 * item.
	 */
	public int navDirection = 1;
	public boolean fullscreenMode = false;
	public boolean wasPlaying = false;
	public boolean muted = false;
	public boolean paused = false;
	/**
	 * Used both as the PendingIntent request code and as the id for notify in showNotification, so
	 * each call replaces the previous notice instead of adding another.
	 */
	public int notificationId = 4;
	public boolean userSeeking = false;
	public boolean touched = false;
	/**
	 * Both handlers are created together with the service object and run their tasks on that
	 * thread's looper, the same thread that handles touch and click callbacks here.
	 */
	public Handler uiHandler = new Handler();
	public Handler hideHandler = new Handler();
	/**
	 * Posted 100 ms ahead by scheduleProgressUpdate and removed while the user drags a seek bar or
	 * when the popup closes or the service ends.
	 */
	public Runnable progressRunnable = new ProgressRunnable(this);
	public int display = 1;
	/**
	 * Raw MediaPlayer track index of the selected timed-text track, with 0 meaning none was found;
	 * showSubtitleDialog turns it back into a list position.
	 */
	public int selectedSubtitleTrack = 0;
	public boolean trackInfoEnabled = false;
	public boolean subtitlesVisible = false;
	/**
	 * Set by reloadCurrentVideo so that the next toggleMute call flips the mute state rather than
	 * just applying the current one again.
	 */
	public boolean muteToggleRequested = false;
	public String lastVideoPath = "";

	/**
	 * These static getters and setters let the helper listeners that receive this service reach
	 * its fields; each setter stores the value and returns it.
	 */
	public static Handler getUiHandler(VideoPlayerMain main) {
		return main.uiHandler;
	}

	public static int getScaledWidth(VideoPlayerMain main) {
		return main.scaledWidth;
	}

	public static String getLastVideoPath(VideoPlayerMain main) {
		return main.lastVideoPath;
	}

	public static ScaleGestureDetector getScaleDetector(VideoPlayerMain main) {
		return main.scaleDetector;
	}

	public static GestureDetector getGestureDetector(VideoPlayerMain main) {
		return main.gestureDetector;
	}

	public static int getScaledHeight(VideoPlayerMain main) {
		return main.scaledHeight;
	}

	public static WindowManager.LayoutParams getLayoutParams(VideoPlayerMain main) {
		return main.layoutParams;
	}

	public static View getPopupView(VideoPlayerMain main) {
		return main.popupView;
	}

	public static WindowManager getWindowManager(VideoPlayerMain main) {
		return main.windowManager;
	}

	public static Handler getHideHandler(VideoPlayerMain main) {
		return main.hideHandler;
	}

	public static int getCurrentIndex(VideoPlayerMain main) {
		return main.currentIndex;
	}

	public static int setScaledWidth(VideoPlayerMain main, int x) {
		main.scaledWidth = x;
		return x;
	}

	/**
	 * Static forwarders so the helper classes can start a playlist item as video or as background
	 * audio without calling the instance methods directly.
	 */
	public static void playVideo(VideoPlayerMain main, int index) {
		main.playVideoAt(index);
	}

	public static void playAudio(VideoPlayerMain main, int index) {
		main.playAudioAt(index);
	}

	public static int setScaledHeight(VideoPlayerMain main, int y) {
		main.scaledHeight = y;
		return y;
	}

	public static int setCurrentIndex(VideoPlayerMain main, int index) {
		main.currentIndex = index;
		return index;
	}

	/**
	 * Static way in to toggleMute for helpers that hold a MediaPlayer.
	 */
	public static void applyMute(VideoPlayerMain main, MediaPlayer player) {
		main.toggleMute(player);
	}

	@Override
	public void onCreate() {
		// The notification manager has to exist before startForegroundChannel, which uses it to
		// create the channel on API 26 and above.
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		startForegroundChannel();
		timeFormatter = new TimeFormatter();
		// The instance is published before the popup is built, so anything that reads
		// VideoPlayerMain.instance during setup already finds this service.
		instance = this;
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Settings are loaded before the window flags are chosen and before createPopupView, since
		// both read from them.
		settings = AppSettings.getInstance(this);

		// Swapping the sizes in portrait keeps maxWidth as the long side and maxHeight as the short
		// side, whichever way the device was held at start.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.maxWidth = manager.getDefaultDisplay().getWidth();
			this.maxHeight = manager.getDefaultDisplay().getHeight();
		} else {
			// For a portrait display 1080 by 2340 pixels, maxHeight becomes 1080 and maxWidth
			// 2340.
			this.maxHeight = manager.getDefaultDisplay().getWidth();
			this.maxWidth = manager.getDefaultDisplay().getHeight();
		}

		overlayHelper = new OverlayHelper(this);

		// The tap detector is reached through getGestureDetector; a single confirmed tap shows or
		// hides the controls.
		gestureDetector = new GestureDetector(this, new TapGestureListener());
		int overlayType;
		// From API 26 an app's overlay windows must use TYPE_APPLICATION_OVERLAY, so TYPE_PHONE is
		// kept only for older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			overlayType = WindowManager.LayoutParams.TYPE_PHONE;
		}
		// FLAG_LAYOUT_IN_SCREEN keeps the popup inside the screen, FLAG_LAYOUT_NO_LIMITS lets it
		// move past the edges
		if (settings.isKeepInsideScreen()) {
			// WRAP_CONTENT lets the window take the size of the inflated view, FLAG_NOT_FOCUSABLE
			// keeps key input going to whatever app lies underneath, and TRANSLUCENT allows the
			// transparent frame background.
			this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		} else {
			this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, overlayType,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
		}
		// The x and y offsets count from the screen centre.
		this.layoutParams.gravity = Gravity.CENTER;
		// The window manager must be set before createPopupView, which adds the popup to it
		// straight away.
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// The popup is built before the watchers start, so their callbacks find the views already
		// in place.
		createPopupView();
		startStateWatcher();
		registerCallListener();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only ever started, never bound, so no binder is returned.
		return null;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the timed refresh so the progress task does not move the thumb while the user is
		// dragging it.
		uiHandler.removeCallbacks(progressRunnable);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		uiHandler.removeCallbacks(progressRunnable);
		// Both bars run from 0 to 100, as createPopupView and playVideoAt set them, and
		// progressToTime maps that value onto the video's duration before the seek.
		videoView.seekTo(timeFormatter.progressToTime(seekBar.getProgress(), videoView.getDuration()));
		// The refresh stopped in onStartTrackingTouch resumes once the seek has been issued.
		scheduleProgressUpdate();
	}

	/**
	 * Nothing happens while dragging; the position is applied only when the finger lifts, in
	 * onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * Inflates the popup, binds both the landscape control set and the portrait one, sets up the
	 * seek bars and listeners, chooses restored or fresh state, and adds the view as an overlay
	 * window.
	 */
	public void createPopupView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// No parent is passed because the inflated view becomes the root of its own window.
		this.popupView = inflater.inflate(R.layout.pop_xml, null);
		this.scaleDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
		this.videoView = this.popupView.findViewById(R.id.videoView);
		this.seekBar = this.popupView.findViewById(R.id.mplayer_seekbar);
		this.currentTimeText = this.popupView.findViewById(R.id.mplayer_curpos);
		this.durationText = this.popupView.findViewById(R.id.mplayer_maxpos);
		this.videoNameText = this.popupView.findViewById(R.id.videoname);
		this.videoNameText.setSelected(true);
		this.repeatButton = this.popupView.findViewById(R.id.repeat_btn);
		this.soundButton = this.popupView.findViewById(R.id.sound_btn);
		this.playButton = this.popupView.findViewById(R.id.play_btn);

		this.bottomLayout = this.popupView.findViewById(R.id.bottom_layout);
		this.upLayout = this.popupView.findViewById(R.id.up_layout);
		this.forwardButton = this.popupView.findViewById(R.id.forword_btn);
		this.backwardButton = this.popupView.findViewById(R.id.backword_btn);
		this.videoFrame = this.popupView.findViewById(R.id.video_frame);
		this.subsBox = this.popupView.findViewById(R.id.subs_box);
		this.subsBoxText = this.popupView.findViewById(R.id.SubtitleTextView);
		this.subtitleButton = this.popupView.findViewById(R.id.subtitle_btn);
		this.fullscreenButton = this.popupView.findViewById(R.id.fullscreenplayer);
		this.minimizeButton = this.popupView.findViewById(R.id.minimize);
		this.crossButton = this.popupView.findViewById(R.id.cross);
		this.appButton = this.popupView.findViewById(R.id.app);

		this.bottomLayoutPortrait = this.popupView.findViewById(R.id.bottom_layout_portrait);
		this.playButtonPortrait = this.popupView.findViewById(R.id.play_btn_portrait);
		this.backwardButtonPortrait = this.popupView.findViewById(R.id.backword_btn_portrait);
		this.forwardButtonPortrait = this.popupView.findViewById(R.id.forword_btn_portrait);
		this.fullscreenButtonPortrait = this.popupView.findViewById(R.id.fullscreenplayer_portrait);
		this.repeatButtonPortrait = this.popupView.findViewById(R.id.repeat_btn_portrait);
		this.soundButtonPortrait = this.popupView.findViewById(R.id.sound_btn_portrait);
		this.seekBarPortrait = this.popupView.findViewById(R.id.mplayer_seekbar_portrait);
		this.seekBar.setOnSeekBarChangeListener(this);
		// Both bars get the same 0 to 100 range, so one progress value fits whichever bar is on
		// screen.
		this.seekBar.setProgress(0);
		this.seekBar.setMax(100);
		this.seekBarPortrait.setOnSeekBarChangeListener(this);
		this.seekBarPortrait.setProgress(0);
		this.seekBarPortrait.setMax(100);

		// The time labels are filled from whatever the video view reports at this point, before
		// any media is set on it.
		long totalDuration = this.videoView.getDuration();

		long currentPosition = this.videoView.getCurrentPosition();
		this.currentTimeText.setText(this.timeFormatter.formatTime(currentPosition));
		this.durationText.setText(this.timeFormatter.formatTime(totalDuration));
		// The auto-hide task is created here and first posted 5 seconds ahead by onStartCommand.
		this.hideRunnable = new AutoHideRunnable(this);
		// 2000: restoring the popup after background audio playback
		if (savedServiceState == 2000) {
			this.currentIndex = savedIndex;
			this.subtitlesVisible = savedSubtitlesVisible;
			this.trackInfoEnabled = savedTrackInfoEnabled;
		} else {
			// On a fresh start the item comes from Playlist.selectedIndex and the flags from
			// settings; backgroundPlay is loaded only on this path, so on the restore path it
			// keeps its current value.
			this.currentIndex = Playlist.selectedIndex;
			this.backgroundPlay = settings.isBackgroundPlayEnabled();
			this.subtitlesVisible = settings.isShowSubtitles();
			this.trackInfoEnabled = settings.isTimedTextEnabled();
		}
		// The subtitle box is only ever made visible here, so when subtitles are off it keeps the
		// visibility set in the layout.
		if (this.subtitlesVisible) {
			this.subsBox.setVisibility(View.VISIBLE);
		}

		// Every button, and the portrait bottom layout itself, sends its clicks to onClick; a
		// click on the layout matches no case and does nothing.
		this.fullscreenButton.setOnClickListener(this);
		this.forwardButton.setOnClickListener(this);
		this.backwardButton.setOnClickListener(this);
		this.repeatButton.setOnClickListener(this);
		this.subtitleButton.setOnClickListener(this);
		this.appButton.setOnClickListener(this);
		this.soundButton.setOnClickListener(this);
		this.playButton.setOnClickListener(this);
		this.minimizeButton.setOnClickListener(this);
		this.crossButton.setOnClickListener(this);
		this.bottomLayoutPortrait.setOnClickListener(this);
		this.fullscreenButtonPortrait.setOnClickListener(this);
		this.playButtonPortrait.setOnClickListener(this);
		this.backwardButtonPortrait.setOnClickListener(this);
		this.forwardButtonPortrait.setOnClickListener(this);
		this.repeatButtonPortrait.setOnClickListener(this);
		this.soundButtonPortrait.setOnClickListener(this);

		// Error and completion handling for the video and dragging of the popup are handed to
		// helper listeners built around this service.
		this.videoView.setOnErrorListener(new ErrorListener(this));
		this.videoView.setOnCompletionListener(new CompletionListener(this));
		this.popupView.setOnTouchListener(new PopupTouchListener(this));
		// If the window cannot be added, the exception is ignored and the service carries on
		// without a visible popup.
		try {
			windowManager.addView(this.popupView, this.layoutParams);
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Puts the service in the foreground under id 900 with a plain titled notification; on API 26
	 * and above it first creates the channel, which that builder needs.
	 */
	public final void startForegroundChannel() {
		Notification notification;

		if (Build.VERSION.SDK_INT >= 14) {
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
				// Passing a null sound makes notifications posted on this channel silent.
				notificationChannel.setSound(null, new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_ALARM).build());

				notificationManager.createNotificationChannel(notificationChannel);

				notification = new Notification.Builder(getApplicationContext(), channelId)
						.setSmallIcon(R.drawable.notification)
						.setContentTitle("Video Popup PLayer(1)")
						.setChannelId(channelId)
						.build();
				// FLAG_ONGOING_EVENT keeps the notice from being swiped away while the service
				// runs.
				notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;

				this.startForeground(900, notification);
			} else {
				notification = new Notification.Builder(getApplicationContext())
						.setSmallIcon(R.drawable.notification)
						.setContentTitle("Video Popup PLayer(1)")
						.build();
				notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
				this.startForeground(900, notification);
			}
		}
	}

	/**
	 * Shows only the last path segment, so "/movies/clip.mp4" displays as "clip.mp4"; with a null
	 * path the old text stays.
	 */
	public void updateVideoName() {
		if (videoPath != null) {
			String videoName = new File(videoPath).getName();
			this.videoNameText.setText(videoName);
		}
	}

	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 101 dp at density 1.5 gives
	 * 151.5 + 0.5 = 152.
	 */
	public int dpToPixels(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Each call posts one more run of progressRunnable 100 ms later.
	 */
	public void scheduleProgressUpdate() {
		uiHandler.postDelayed(progressRunnable, 100);
	}

	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		public TapGestureListener() {
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Removing the pending hide before posting again restarts the 5 second countdown on
			// every tap instead of stacking hides.
			VideoPlayerMain.getHideHandler(VideoPlayerMain.this).removeCallbacks(VideoPlayerMain.this.hideRunnable);
			VideoPlayerMain.getHideHandler(VideoPlayerMain.this).postDelayed(VideoPlayerMain.this.hideRunnable, 5000);
			VideoPlayerMain.this.toggleControls();
			return true;
		}
	}

	/**
	 * Hides all controls when the top bar and either bottom bar are showing; otherwise shows the
	 * top bar and the bottom bar that fits the video's shape and the popup's width.
	 */
	public void toggleControls() {
		// isShown is true only when the view and all of its ancestors are visible and attached, so
		// a bar inside a hidden parent counts as hidden.
		if (this.upLayout.isShown() && (this.bottomLayout.isShown() || this.bottomLayoutPortrait.isShown())) {
			this.upLayout.setVisibility(View.GONE);
			this.bottomLayout.setVisibility(View.GONE);
			this.bottomLayoutPortrait.setVisibility(View.GONE);
			return;
		}
		// Landscape or square videos always use the landscape bar; in this branch the portrait bar
		// keeps whatever visibility it had.
		if (videoHeight <= videoWidth) {
			this.bottomLayout.setVisibility(View.VISIBLE);
			this.bottomLayout.invalidate();
		} else if (this.scaledWidth > dpToPixels(AppUtils.portraitWidthDp)) {
			this.bottomLayout.setVisibility(View.VISIBLE);
			this.bottomLayoutPortrait.setVisibility(View.GONE);
		} else {
			this.bottomLayout.setVisibility(View.GONE);
			this.bottomLayoutPortrait.setVisibility(View.VISIBLE);
		}
		this.upLayout.setVisibility(View.VISIBLE);
		this.upLayout.invalidate();
	}

	private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		public ScaleGestureListener() {
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// The pinch starts from the video view's real size, which becomes the base that each
			// scale event multiplies.
			VideoPlayerMain.this.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
			VideoPlayerMain.this.bottomLayout.setVisibility(View.GONE);
			VideoPlayerMain.this.bottomLayoutPortrait.setVisibility(View.GONE);
			VideoPlayerMain.this.upLayout.setVisibility(View.GONE);
			VideoPlayerMain.setScaledWidth(VideoPlayerMain.this, VideoPlayerMain.this.videoView.getWidth());
			VideoPlayerMain.setScaledHeight(VideoPlayerMain.this, VideoPlayerMain.this.videoView.getHeight());
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			VideoPlayerMain main = VideoPlayerMain.this;
			// getScaleFactor is relative to the previous event, so the size compounds: 600 by 338
			// scaled by 1.1 becomes 660 by 371, with the fraction dropped at each step.
			VideoPlayerMain.setScaledWidth(main, (int) (VideoPlayerMain.getScaledWidth(main) * detector.getScaleFactor()));
			VideoPlayerMain.setScaledHeight(main, (int) (VideoPlayerMain.getScaledHeight(main) * detector.getScaleFactor()));
			main.bottomLayout.setVisibility(View.GONE);
			main.bottomLayoutPortrait.setVisibility(View.GONE);
			main.upLayout.setVisibility(View.GONE);
			// The scaled values keep changing even when a step is rejected, so a later step is
			// checked against the running value rather than the window's actual size.
			if (main.videoWidth > main.videoHeight) {
				// A landscape video is resized only while wider than landscapeWidthDp in pixels
				// and shorter than the display's long side; otherwise the window keeps its last
				// accepted size.
				if (VideoPlayerMain.getScaledWidth(main) > main.dpToPixels(AppUtils.landscapeWidthDp) && VideoPlayerMain.getScaledHeight(main) < main.maxWidth) {
					VideoPlayerMain.getLayoutParams(main).width = VideoPlayerMain.getScaledWidth(main);
					VideoPlayerMain.getLayoutParams(main).height = VideoPlayerMain.getScaledHeight(main);
					// The video view, the frame and the window are all given the same width and
					// height, so the picture and the window match.
					main.videoView.setVideoDimensions(VideoPlayerMain.getLayoutParams(main).width, VideoPlayerMain.getLayoutParams(main).height);
					main.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(VideoPlayerMain.getLayoutParams(main).width, VideoPlayerMain.getLayoutParams(main).height));
					main.videoFrame.requestLayout();
					main.videoFrame.invalidate();
					VideoPlayerMain.getWindowManager(main).updateViewLayout(VideoPlayerMain.getPopupView(main), VideoPlayerMain.getLayoutParams(main));
				}
			} else if (VideoPlayerMain.getScaledWidth(main) > main.dpToPixels(AppUtils.portraitWidthDp) && VideoPlayerMain.getScaledHeight(main) < main.maxWidth) {
				VideoPlayerMain.getLayoutParams(main).width = VideoPlayerMain.getScaledWidth(main);
				VideoPlayerMain.getLayoutParams(main).height = VideoPlayerMain.getScaledHeight(main);
				main.videoView.setVideoDimensions(VideoPlayerMain.getLayoutParams(main).width, VideoPlayerMain.getLayoutParams(main).height);
				main.videoFrame.setLayoutParams(new RelativeLayout.LayoutParams(VideoPlayerMain.getLayoutParams(main).width, VideoPlayerMain.getLayoutParams(main).height));
				main.videoFrame.requestLayout();
				main.videoFrame.invalidate();
				VideoPlayerMain.getWindowManager(main).updateViewLayout(VideoPlayerMain.getPopupView(main), VideoPlayerMain.getLayoutParams(main));
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.sound_btn:
			case R.id.sound_btn_portrait:
				// The sound buttons reload the current video and set muteToggleRequested, so the
				// next toggleMute call flips the mute state.
				reloadCurrentVideo();
				return;
			case R.id.subtitle_btn:
				showSubtitleDialog();
				return;
			case R.id.minimize:
				minimizePopup();
				return;
			case R.id.cross:
				closePopup();
				return;
			case R.id.fullscreenplayer:
			case R.id.fullscreenplayer_portrait:
				enterFullscreen();
				return;
			case R.id.backword_btn:
			case R.id.backword_btn_portrait:
				playPrevious();
				return;
			case R.id.forword_btn:
			case R.id.forword_btn_portrait:
				playNext();
				return;
			case R.id.play_btn:
			case R.id.play_btn_portrait:
				togglePlayPause();
				return;
			case R.id.repeat_btn:
			case R.id.repeat_btn_portrait:
				// The icon is refreshed right after the mode changes so it shows the new mode.
				toggleRepeatMode();
				updateRepeatIcon();
				return;
			case R.id.app:
				openMainActivity();
				return;
			default:
				return;
		}
	}

	/**
	 * Restarts the current file at the same position: it records the position, detaches the
	 * subtitle view from the old player, sets the URI again and starts. Any exception stops the
	 * remaining steps with no message.
	 */
	public final void reloadCurrentVideo() {
		this.muteToggleRequested = true;
		try {
			int position = this.videoView.getCurrentPosition();
			Uri videoUri = Uri.parse(videoPath);
			if (this.subsBox != null) {
				this.subsBox.setPlayer(null);
			}
			this.videoView.setVideoURI(videoUri);
			this.videoView.seekTo(position);
			this.playButton.setBackgroundResource(R.drawable.pause_1);
			this.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
			this.videoView.start();
		} catch (Exception e) {
		}
	}

	/**
	 * With muteToggleRequested set, flips muted and applies the new state, clearing the flag;
	 * without it, applies the current muted state again to the given player and icons.
	 */
	public final void toggleMute(MediaPlayer player) {
		if (this.muteToggleRequested) {
			this.muteToggleRequested = false;
			if (this.muted) {
				this.soundButton.setBackgroundResource(R.drawable.volume_icon);
				this.soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);
				player.setVolume(100.0f, 100.0f);
				this.muted = false;
				return;
			} else {
				player.setVolume(0.0f, 0.0f);
				this.soundButton.setBackgroundResource(R.drawable.mute_blue_60);
				this.soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);
				this.muted = true;
				return;
			}
		}
		if (this.muted) {
			player.setVolume(0.0f, 0.0f);
			this.soundButton.setBackgroundResource(R.drawable.mute_blue_60);
			this.soundButtonPortrait.setBackgroundResource(R.drawable.mute_blue_60);
		} else {
			this.soundButton.setBackgroundResource(R.drawable.volume_icon);
			this.soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);
			player.setVolume(100.0f, 100.0f);
		}
	}

	/**
	 * Cycles 0 to 1, 1 to 2 and 2 back to 1, showing a toast for each; any other value is left as
	 * it is.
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
	 * Clears the controls and subtitles, then plays the next item, jumping over one skipped item
	 * and wrapping to 0 at the end of the list.
	 */
	public final void playNext() {
		bottomLayout.setVisibility(View.GONE);
		bottomLayoutPortrait.setVisibility(View.GONE);
		upLayout.setVisibility(View.GONE);
		if (subsBox != null) {
			subsBox.setText("");
			subsBox.setVisibility(View.GONE);
			subsBox.setPlayer(null);
		}
		// With 5 items: from index 4 this plays 0; from 2 with item 3 skipped it plays 4; from 3
		// with item 4 skipped it plays 0. Only the next item is checked for being skipped, never
		// the one after it.
		if (currentIndex >= playlist.size() - 1) {
			playVideoAt(0);
		} else {
			if (!playlist.get(currentIndex + 1).isSkipped()) {
				playVideoAt(currentIndex + 1);
			} else if (currentIndex < playlist.size() - 2) {
				playVideoAt(currentIndex + 2);
			} else {
				playVideoAt(0);
			}
		}
	}

	/**
	 * Clears the controls and subtitles, then plays the previous item, jumping over one skipped
	 * item and wrapping to the end of the list.
	 */
	public final void playPrevious() {
		bottomLayout.setVisibility(View.GONE);
		bottomLayoutPortrait.setVisibility(View.GONE);
		upLayout.setVisibility(View.GONE);
		if (subsBox != null) {
			subsBox.setText("");
			subsBox.setVisibility(View.GONE);
			subsBox.setPlayer(null);
		}

		// With navDirection 2 and currentIndex 0, the index drops to -1 and the wrap branch below
		// plays the last item.
		if (this.navDirection == 2) {
			currentIndex--;
		}
		// With 5 items: from 3 with item 2 skipped this plays 1; from 1 with item 0 skipped it
		// plays 4; from 0 with item 4 skipped it plays 3 without checking that item.
		if (this.currentIndex > 0) {
			if (!this.playlist.get(this.currentIndex - 1).isSkipped()) {
				playVideoAt(this.currentIndex - 1);
			} else {
				if (this.currentIndex > 1) {
					playVideoAt(this.currentIndex - 2);
				} else {
					playVideoAt(this.playlist.size() - 1);
				}
			}
		} else if (this.playlist.get(this.playlist.size() - 1).isSkipped()) {
			playVideoAt(this.playlist.size() - 2);
		} else {
			playVideoAt(this.playlist.size() - 1);
		}
	}

	/**
	 * Loads and starts the playlist item at index as video and resets the bars, name, progress
	 * task and icon. The item is fetched first, so a bad index throws before any field changes,
	 * and the exception is dropped.
	 */
	public final void playVideoAt(int index) {
		try {
			String newVideoPath = this.playlist.get(index).getPath();
			this.currentIndex = index;
			this.lastVideoPath = newVideoPath;
			videoPath = newVideoPath;
			// The URI is set before the bars are reset and playback starts, so the progress task
			// posted below reads the new file.
			this.videoView.setVideoURI(Uri.parse(newVideoPath));
			this.seekBar.setProgress(0);
			this.seekBar.setMax(100);
			this.seekBarPortrait.setProgress(0);
			this.seekBarPortrait.setMax(100);
			this.videoView.start();
			updateVideoName();
			scheduleProgressUpdate();
			this.playButton.setBackgroundResource(R.drawable.pause_1);
			this.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the item at index through the background MediaPlayer, which must already exist; reset,
	 * setDataSource and prepare follow the order MediaPlayer needs before start. Errors in
	 * preparation are only logged, and start then runs anyway.
	 */
	public final void playAudioAt(int index) {
		try {
			this.lastVideoPath = this.playlist.get(index).getPath();
			this.currentIndex = index;
			videoPath = this.lastVideoPath;
			try {
				this.mplayer.reset();
				this.mplayer.setDataSource(videoPath);
				this.mplayer.prepare();
			} catch (IllegalArgumentException e2) {
				e2.printStackTrace();
			} catch (SecurityException e3) {
				e3.printStackTrace();
			} catch (IllegalStateException e4) {
				e4.printStackTrace();
			} catch (IOException e5) {
				e5.printStackTrace();
			}
			this.mplayer.start();
			// Whether playback is really running is judged right after start; if it is not, the
			// file is treated as unsupported for background audio and the service stops.
			if (this.mplayer.isPlaying()) {
				try {
					if (this.muted) {
						this.mplayer.setVolume(0.0f, 0.0f);
					}
				} catch (Exception e) {
					// A failure to mute falls back to showing the foreground notification under id
					// 44.
					showForegroundNotification(44);
				}
			} else {
				audioUnsupported = true;
				showNotification(1);
				Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
				instance = null;
				stopSelf();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the progress and hide tasks, detaches subtitles, clears videoPath, updates the
	 * Playlist counters, removes the popup window and stops the service. An exception from
	 * removeView skips the remaining steps, so instance stays set and stopSelf is not called.
	 */
	public final void closePopup() {
		uiHandler.removeCallbacks(progressRunnable);
		hideHandler.removeCallbacks(hideRunnable);
		try {
			if (this.subsBox != null) {
				this.subsBox.setPlayer(null);
			}
			videoPath = null;
			Playlist.closeState = 1;
			Playlist.openCount--;
			windowManager.removeView(popupView);
			instance = null;
			stopSelf();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the app's launcher entry from the popup when AppUtils.canOpenApp allows it; any
	 * exception from startActivity is dropped.
	 */
	public final void openMainActivity() {
		if (AppUtils.canOpenApp(getApplicationContext())) {
			try {
				Intent intent = new Intent(this, Splash.class);
				// An activity started from a service context requires FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the position, index and subtitle flags for a later restore. With background play it
	 * removes the popup and continues the sound in a MediaPlayer; otherwise it posts a notice and
	 * stops the service.
	 */
	public final void minimizePopup() {
		hideHandler.removeCallbacks(hideRunnable);
		try {
			savedPosition = this.videoView.getCurrentPosition();
			// 1000 marks a minimize. onStartCommand checks it, together with backgroundPlay, to
			// bring the popup back from audio playback.
			savedServiceState = 1000;
			savedIndex = this.currentIndex;
			savedSubtitlesVisible = this.subtitlesVisible;
			savedTrackInfoEnabled = this.trackInfoEnabled;
			if (this.subsBox != null) {
				this.subsBox.setPlayer(null);
			}
			// startAudioPlayback reads savedPosition and the video's playing state, so both must
			// be in place before it is called, and the popup must already be gone.
			if (this.backgroundPlay) {
				windowManager.removeView(popupView);
				startAudioPlayback();
			} else {
				Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
				// The notice is built from videoPath, which the branch above has not cleared, so
				// the file name is still available here.
				showNotification(1);

				windowManager.removeView(popupView);
				instance = null;
				// No background player plays, so the next fresh start handles calls on the video.
				savedServiceState = 0;
				stopSelf();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the display with the video at its aspect ratio, or leaves fullscreen if already there,
	 * and then makes every control clickable and opaque again.
	 */
	public final void enterFullscreen() {
		if (this.fullscreenMode) {
			exitFullscreen();
			return;
		}
		this.fullscreenMode = true;
		this.videoFrame.setBackgroundResource(R.color.popup_background_transparent);

		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.gravity = Gravity.CENTER;

		// The height starts at the short side and the width follows from the aspect ratio; if that
		// is too wide, the width is capped and the height is derived again. With 2340 by 1080
		// pixels: ratio 16/9 gives 1920 by 1080, and ratio 2.4 gives 2592, capped to 2340 by 975.
		layoutParams.height = this.maxHeight;
		layoutParams.width = (int) (layoutParams.height * this.aspectRatio);
		// exitFullscreen sets portrait.
		this.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		if (this.layoutParams.width > this.maxWidth) {
			this.layoutParams.width = this.maxWidth;
			this.layoutParams.height = (int) (this.layoutParams.width / this.aspectRatio);
		}
		this.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
		this.fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);

		// The window is resized before the video view, so the new dimensions apply inside a window
		// that already has its new size.
		windowManager.updateViewLayout(this.popupView, this.layoutParams);
		this.videoView.setVideoDimensions(this.layoutParams.width, this.layoutParams.height);
		this.fullscreenButton.setClickable(true);
		this.appButton.setClickable(true);
		this.minimizeButton.setClickable(true);
		this.backwardButton.setClickable(true);
		this.forwardButton.setClickable(true);
		this.playButton.setClickable(true);
		this.repeatButton.setClickable(true);
		this.soundButton.setClickable(true);
		this.crossButton.setClickable(true);
		this.fullscreenButton.setAlpha(1.0f);
		this.appButton.setAlpha(1.0f);
		this.minimizeButton.setAlpha(1.0f);
		this.backwardButton.setAlpha(1.0f);
		this.forwardButton.setAlpha(1.0f);
		this.playButton.setAlpha(1.0f);
		this.repeatButton.setAlpha(1.0f);
		this.soundButton.setAlpha(1.0f);
		this.crossButton.setAlpha(1.0f);
		this.fullscreenButtonPortrait.setClickable(true);
		this.backwardButtonPortrait.setClickable(true);
		this.forwardButtonPortrait.setClickable(true);
		this.playButtonPortrait.setClickable(true);
		this.repeatButtonPortrait.setClickable(true);
		this.soundButtonPortrait.setClickable(true);
		this.fullscreenButtonPortrait.setAlpha(1.0f);
		this.backwardButtonPortrait.setAlpha(1.0f);
		this.forwardButtonPortrait.setAlpha(1.0f);
		this.playButtonPortrait.setAlpha(1.0f);
		this.repeatButtonPortrait.setAlpha(1.0f);
	}

	/**
	 * When in fullscreen, puts the popup back in the centre at its default width for the video's
	 * shape, with the height derived from the aspect ratio. Otherwise it only makes the controls
	 * usable again and may clear progressEnabled.
	 */
	@SuppressLint("NewApi")
	public void exitFullscreen() {
		if (this.fullscreenMode) {
			this.fullscreenMode = false;
			this.videoFrame.setBackgroundResource(R.color.popup_background_transparent);
			this.fullscreenButton.setBackgroundResource(R.drawable.screen_zoomin_popup);
			this.fullscreenButtonPortrait.setBackgroundResource(R.drawable.screen_zoomin_popup);
			if (videoWidth > videoHeight) {
				layoutParams.x = 0;
				layoutParams.y = 0;
				layoutParams.gravity = Gravity.CENTER;
				// Landscape videos go back to landscapeWidthDp; with 600 px and a ratio of 1.5 the
				// popup becomes 600 by 400.
				layoutParams.width = dpToPixels(AppUtils.landscapeWidthDp);
				this.layoutParams.height = (int) (this.layoutParams.width / this.aspectRatio);
				this.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

				this.videoView.setVideoDimensions(this.layoutParams.width, this.layoutParams.height);
				// Only this landscape branch catches an IllegalArgumentException from
				// updateViewLayout, which is thrown when the popup is not attached.
				try {
					windowManager.updateViewLayout(this.popupView, this.layoutParams);
				} catch (IllegalArgumentException e) {
					return;
				}
				return;
			}
			layoutParams.x = 0;
			layoutParams.y = 0;
			layoutParams.gravity = Gravity.CENTER;
			// Portrait and square videos go back to the narrower portraitWidthDp, with the height
			// again derived from the aspect ratio.
			layoutParams.width = dpToPixels(AppUtils.portraitWidthDp);
			this.layoutParams.height = (int) (this.layoutParams.width / this.aspectRatio);
			this.layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			this.videoView.setVideoDimensions(this.layoutParams.width, this.layoutParams.height);
			windowManager.updateViewLayout(this.popupView, this.layoutParams);
			return;
		}

		// This part runs only when fullscreenMode was already false, because both branches above
		// return.
		this.fullscreenButton.setClickable(true);
		this.appButton.setClickable(true);
		this.minimizeButton.setClickable(true);
		this.backwardButton.setClickable(true);
		this.forwardButton.setClickable(true);
		this.playButton.setClickable(true);
		this.repeatButton.setClickable(true);
		this.soundButton.setClickable(true);
		this.crossButton.setClickable(true);
		this.fullscreenButton.setAlpha(1.0f);
		this.appButton.setAlpha(1.0f);
		this.minimizeButton.setAlpha(1.0f);
		this.backwardButton.setAlpha(1.0f);
		this.forwardButton.setAlpha(1.0f);
		this.playButton.setAlpha(1.0f);
		this.repeatButton.setAlpha(1.0f);
		this.soundButton.setAlpha(1.0f);
		this.crossButton.setAlpha(1.0f);
		this.fullscreenButtonPortrait.setClickable(true);
		this.backwardButtonPortrait.setClickable(true);
		this.forwardButtonPortrait.setClickable(true);
		this.playButtonPortrait.setClickable(true);
		this.repeatButtonPortrait.setClickable(true);
		this.soundButtonPortrait.setClickable(true);
		this.fullscreenButtonPortrait.setAlpha(1.0f);
		this.backwardButtonPortrait.setAlpha(1.0f);
		this.forwardButtonPortrait.setAlpha(1.0f);
		this.playButtonPortrait.setAlpha(1.0f);
		this.repeatButtonPortrait.setAlpha(1.0f);
		if (this.progressThread != null && this.progressThread.isAlive()) {
			this.progressEnabled = false;
		}
	}

	/**
	 * Registers a helper that hears call-state changes for the service's whole life; onDestroy
	 * unregisters the same listener object.
	 */
	public final void registerCallListener() {
		this.stateListener = new CallStateListener3(this);
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			// Without telephony the manager is null and no listener is registered.
			manager.listen(this.stateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Starts a helper that watches the foreground state and reports to a callback built on this
	 * service; onDestroy stops it.
	 */
	public final void startStateWatcher() {
		this.stateWatcher = new ForegroundMonitor(this);
		this.stateWatcher.setCallback(new StateChangeListener(this));
		this.stateWatcher.start();
	}

	@Override
	public void onDestroy() {
		// The watcher is stopped first; the null check covers a service destroyed before onCreate
		// finished.
		if (this.stateWatcher != null) {
			this.stateWatcher.stop();
		}
		// The call listener, the progress refresh and the background audio end with the service.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			manager.listen(this.stateListener, PhoneStateListener.LISTEN_NONE);
		}
		uiHandler.removeCallbacks(progressRunnable);
		// Releases the background player if one was ever created, so its decoder does not outlive
		// the service.
		if (this.mplayer != null) {
			this.mplayer.release();
		}
		super.onDestroy();
	}

	/**
	 * Builds the subtitle list from the player's timed-text tracks and selects the first one, but
	 * only while track info is enabled and only for a player not seen before. It always returns
	 * true, marking the event handled.
	 */
	@Override
	@SuppressLint({"NewApi"})
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (this.trackInfoEnabled && mp != this.infoPlayer) {
			// The track list is rebuilt from scratch once for each player, so it follows the most
			// recent player and a later info event keeps the user's pick.
			this.infoPlayer = mp;
			MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
			if (!this.subtitleTracks.isEmpty()) {
				this.subtitleTracks.clear();
			}
			this.selectedSubtitleTrack = 0;
			// After the clear, "Disable" is inserted at position 0, so the first text entry lands
			// at position 1.
			this.subtitleTracks.add(0, "Disable");
			this.nonSubtitleCount = 0;
			boolean firstTrack = true;
			for (int i = 0; i < tracks.length; i++) {
				// Audio tracks raise the count before the text check and the other tracks after it,
				// so only tracks that come before a text track shift its number.
				if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					this.nonSubtitleCount++;
				}
				if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					// Timed-text entries are numbered by their index minus the other tracks seen
					// before them. For tracks [video, audio, text], the count is 2 at
					// i=2, so the entry is "Track 1" at list position 1, right after "Disable" at
					// 0.
					this.subtitleTracks.add(i - (this.nonSubtitleCount - 1), "Track " + (i - (this.nonSubtitleCount - 1)) + " - [" + tracks[i].getLanguage() + "]");
					if (firstTrack) {
						// The first timed-text track found is switched on at once and its raw
						// index stored for the dialog.
						mp.selectTrack(i);
						this.selectedSubtitleTrack = i;
						firstTrack = false;
					}
				}
				// Video, subtitle and metadata tracks count too, so text entries stay in order.
				if (tracks[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
						&& tracks[i].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					this.nonSubtitleCount++;
				}
			}
			// The subtitle text and its button are shown only when a timed-text track was selected
			// above.
			if (this.selectedSubtitleTrack != 0) {
				this.subsBoxText.setVisibility(View.VISIBLE);
				this.subtitleButton.setVisibility(View.VISIBLE);
			} else {
				this.subsBoxText.setVisibility(View.GONE);
				this.subtitleButton.setVisibility(View.GONE);
			}
		}
		return true;
	}

	/**
	 * Shows the subtitle choices as a single-choice list in a themed dialog, with the current pick
	 * checked, and passes the choice to SubtitleSelectListener.
	 */
	public void showSubtitleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		builder.setTitle("Subtitle track");
		String[] tracksArray = new String[this.subtitleTracks.size()];
		this.subtitleTracks.toArray(tracksArray);
		// The checked item is the raw index minus (nonSubtitleCount - 1): for [video, audio, text]
		// it is 2 - 1 = 1, "Track 1"; with no text track it is 0 - 1 = -1, so nothing is checked.
		builder.setSingleChoiceItems(tracksArray, this.selectedSubtitleTrack - (this.nonSubtitleCount - 1), new SubtitleSelectListener(this));
		AlertDialog dialog = builder.create();
		// A service has no activity window token, so the dialog is given the popup's overlay
		// window type to be shown at all.
		dialog.getWindow().setType(this.layoutParams.type);
		// The dialog closes on an outside touch without a choice being made.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@SuppressLint({"NewApi"})
	public void setTimedTextListener(MediaPlayer player) {
		// Timed-text events from this player go to TimedTextListener2, which receives this
		// service.
		player.setOnTimedTextListener(new TimedTextListener2(this));
	}

	/**
	 * Gives the subtitle path beside a media file by swapping the text after the last dot for
	 * ".srt", so "/a/clip.mp4" becomes "/a/clip.srt" and "/a/clip" becomes "/a/clip.srt"; null or
	 * empty input gives "".
	 */
	public String srtPathFor(String videoPath) {
		if (videoPath == null) {
			return "";
		}
		if (videoPath.length() < 1) {
			return "";
		}
		int dotIndex = videoPath.lastIndexOf(".");
		if (dotIndex < 0) {
			return videoPath + ".srt";
		}
		return videoPath.substring(0, dotIndex) + ".srt";
	}

	@Override
	@SuppressLint({"NewApi"})
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The mode extra decides whether a new item is loaded; only "popup" sets a URI and starts
		// playback on the fresh path.
		this.mode = intent.getStringExtra("mode");
		this.playlist = Playlist.videos;
		// Any subtitle text left from the previous item is cleared and the view detached before
		// new media loads.
		if (this.subsBox != null) {
			this.subsBox.setText("");
			this.subsBox.setVisibility(View.GONE);
			this.subsBox.setPlayer(null);
		}

		try {
			// Controls hide 5 seconds after each start command; hideRunnable exists once
			// createPopupView has run.
			hideHandler.postDelayed(hideRunnable, 5000);
		} catch (Exception e) {
		}
		if (this.wasPlaying) {
			this.videoView.start();
			this.playButton.setBackgroundResource(R.drawable.pause_1);
			this.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
		}
		// On a 2000 start with background play, the popup comes back, the audio player's position
		// is kept and that player is released. The mute is reset to unmuted icons and fullscreen
		// is left before the video reloads at that position.
		if (savedServiceState == 2000) {
			if (this.backgroundPlay) {
				try {
					windowManager.addView(this.popupView, this.layoutParams);
				} catch (WindowManager.BadTokenException e2) {
				}
				savedPosition = this.mplayer.getCurrentPosition();
				this.mplayer.stop();
				this.mplayer.release();
				if (this.muted) {
					this.soundButton.setBackgroundResource(R.drawable.volume_icon);
					this.soundButtonPortrait.setBackgroundResource(R.drawable.volume_icon);
					this.muted = false;
				}
				if (this.fullscreenMode) {
					exitFullscreen();
				}
			}
			// The video reloads at savedPosition whether or not background play was active, so a
			// restore always resumes where the last saved state left off.
			try {
				this.videoView.setVideoURI(Uri.parse(videoPath));
				this.videoView.seekTo(savedPosition);
				this.playButton.setBackgroundResource(R.drawable.pause_1);
				this.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
				this.videoView.start();
				updateVideoName();
				scheduleProgressUpdate();
			} catch (Exception ex) {
			}
		}
		if (savedServiceState == 2000) {
			// After an unsupported-audio stop, backgroundPlay is read again from settings, since
			// the restore path did not load it in createPopupView.
			if (audioUnsupported != null && audioUnsupported) {
				this.backgroundPlay = settings.isBackgroundPlayEnabled();
				audioUnsupported = false;
			}
			// Setting 3 marks the restore as handled, so a later start command takes the fresh
			// path.
			savedServiceState = 3;
		} else {
			// On the fresh path the index always comes from Playlist.selectedIndex, whatever was
			// saved.
			this.currentIndex = Playlist.selectedIndex;

			// Runs only when coming back from background audio, which needs state 1000, background
			// play and audio not flagged unsupported. It shows the popup again, keeps the audio
			// player's position for the video and releases that player.
			if (!(audioUnsupported == null || audioUnsupported || !this.backgroundPlay || savedServiceState != 1000)) {
				windowManager.addView(this.popupView, this.layoutParams);
				savedPosition = this.mplayer.getCurrentPosition();
				this.mplayer.stop();
				this.mplayer.release();
			}
			// The selected path is fetched from the playlist and stored in videoPath before the
			// URI is set, so the notifications and background audio use the same file.
			if (this.mode.equals("popup")) {
				this.selectedPath = this.playlist.get(Playlist.selectedIndex).getPath();
				videoPath = this.selectedPath;
				this.videoView.setVideoURI(Uri.parse(videoPath));
			}
			// Once the return from background audio is handled, state 3 keeps the next start
			// command from releasing the audio player again.
			if (this.backgroundPlay && savedServiceState == 1000) {
				savedServiceState = 3;
			}
			// Playback starts and the bars reset only in popup mode, after the URI above has been
			// set.
			if (this.mode.equals("popup")) {
				this.videoView.start();
				this.seekBar.setProgress(0);
				this.seekBar.setMax(100);
				this.seekBarPortrait.setProgress(0);
				this.seekBarPortrait.setMax(100);
				updateVideoName();
				scheduleProgressUpdate();
			}
		}
		// VideoView.setOnInfoListener needs API 17, so on older releases onInfo never runs and the
		// subtitle list stays empty.
		if (Build.VERSION.SDK_INT >= 17) {
			this.videoView.setOnInfoListener(this);
		}
		// A new prepared listener is attached on every start command, after the URI has been set.
		this.videoView.setOnPreparedListener(new PreparedListener(this));

		updateRepeatIcon();
		// START_NOT_STICKY means the system does not recreate the service after killing it, since
		// the playlist and mode come only from a real start.
		return START_NOT_STICKY;
	}

	@SuppressLint({"NewApi"})
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * videoPath must be non-null, since new File(null) throws NullPointerException. Request code
	 * notificationId keeps this PendingIntent apart from the one in showForegroundNotification, which
	 * uses 5.
	 */
	public Notification showNotification(int state) {
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and refreshes its
		// intent, so tapping the notice opens OpenVideoPlayerMain.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, notificationId,
				new Intent(this, OpenVideoPlayerMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
		File file = new File(videoPath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not add a second one, so calling
			// this again is harmless.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setSound(null, new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM).build());
			notificationManager.createNotificationChannel(notificationChannel);

			this.notification = new Notification.Builder(this, channelId)
					.setContentTitle("Video Popup PLayer(1)")
					.setContentText(file.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pendingNotificationIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.notification)
					.setChannelId(channelId)
					.build();
		} else {
			this.notification = new Notification.Builder(this)
					.setContentTitle("Video Popup PLayer(1)")
					.setContentText(file.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(pendingNotificationIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.notification)
					.build();
		}

		// The flags are added after build, on top of what the builder already set.
		this.notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, this.notification);
		return this.notification;
	}

	/**
	 * Builds the playing-file notice and makes it the service's foreground notification under
	 * foregroundId, with request code 5 opening OpenVideoPlayerMain in a new task.
	 */
	public Notification showForegroundNotification(int foregroundId) {
		Intent intent = new Intent(this, OpenVideoPlayerMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 5, intent, 0);
		File mediaFile = new File(videoPath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, "Video Popup PLayer(1)", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setSound(null, new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_ALARM).build());
			notificationManager.createNotificationChannel(notificationChannel);

			this.notification = new Notification.Builder(this, channelId)
					.setContentTitle("Video Popup Player(1)")
					.setContentText(mediaFile.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.notification)
					.setChannelId(channelId)
					.build();
		} else {
			this.notification = new Notification.Builder(this)
					.setContentTitle("Video Popup Player(1)")
					.setContentText(mediaFile.getName())
					.setTicker("Notification!")
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setOngoing(true)
					.setAutoCancel(false)
					.setSmallIcon(R.drawable.notification)
					.build();
		}

		// The id passed in becomes the foreground notification's id.
		startForeground(foregroundId, this.notification);
		return this.notification;
	}

	/**
	 * Plays the current file's sound in a new MediaPlayer from savedPosition after the popup is
	 * removed. If it starts, the mute and paused states are copied from the video and the
	 * foreground notice goes up; otherwise audio is marked unsupported and the service stops.
	 */
	public void startAudioPlayback() {
		this.mplayer = new MediaPlayer();
		try {
			this.mplayer.setDataSource(videoPath);
			// prepare runs on the calling thread until the file is ready; its errors are only
			// logged and the seek and start below still run.
			this.mplayer.prepare();
		} catch (IllegalArgumentException e2) {
			e2.printStackTrace();
		} catch (SecurityException e3) {
			e3.printStackTrace();
		} catch (IllegalStateException e4) {
			e4.printStackTrace();
		} catch (IOException e5) {
			e5.printStackTrace();
		}
		this.mplayer.seekTo(savedPosition);
		this.mplayer.start();
		if (this.mplayer.isPlaying()) {
			try {
				if (this.muted) {
					this.mplayer.setVolume(0.0f, 0.0f);
				}
				// The popup's video view still reports whether it was playing, so audio that
				// starts over paused video is paused at once to match it.
				if (!this.videoView.isPlaying()) {
					this.mplayer.pause();
				}
			} catch (Exception e) {
			}
			showForegroundNotification(44);
			Toast.makeText(getApplicationContext(), R.string.minimize, Toast.LENGTH_LONG).show();
			// Completion of the audio is handled by PlaybackCompletionListener, which is given
			// this service.
			this.mplayer.setOnCompletionListener(new PlaybackCompletionListener(this));
			return;
		}
		audioUnsupported = true;
		showNotification(1);

		Toast.makeText(getApplicationContext(), R.string.NotSupportedAudio, Toast.LENGTH_LONG).show();
		instance = null;
		stopSelf();
	}

	/**
	 * Switches the video between playing and paused, checking isPlaying first, and keeps both play
	 * icons in step with the new state.
	 */
	public final void togglePlayPause() {
		if (this.videoView.isPlaying()) {
			this.playButton.setBackgroundResource(R.drawable.play_1);
			this.playButtonPortrait.setBackgroundResource(R.drawable.play_1);
			this.videoView.pause();
			return;
		}
		this.playButton.setBackgroundResource(R.drawable.pause_1);
		this.playButtonPortrait.setBackgroundResource(R.drawable.pause_1);
		this.videoView.start();
	}

	/**
	 * Sets both repeat buttons to the icon for repeatMode 0, 1 or 2; any other value leaves the
	 * icons unchanged.
	 */
	public final void updateRepeatIcon() {
		if (repeatMode == 0) {
			this.repeatButton.setBackgroundResource(R.drawable.popup_pause_one);
			this.repeatButtonPortrait.setBackgroundResource(R.drawable.popup_pause_one);
		} else if (repeatMode == 1) {
			this.repeatButton.setBackgroundResource(R.drawable.popup_reapeat_one);
			this.repeatButtonPortrait.setBackgroundResource(R.drawable.popup_reapeat_one);
		} else if (repeatMode == 2) {
			this.repeatButton.setBackgroundResource(R.drawable.popup_reapeat_list);
			this.repeatButtonPortrait.setBackgroundResource(R.drawable.popup_reapeat_list);
		}
	}
}
