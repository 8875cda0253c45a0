/*
 * Parameterised Robolectric tests that run every lifecycle check against each of the four popup
 * services. Each run resets the static state, writes the four videos, and records every
 * MediaPlayer that is created, so the audio player a minimised popup makes can be found as the
 * last one. Popup drives the services, and the helpers at the end fake hidden TrackInfo objects,
 * set the background_play preference, pick dialog items, and follow a notification back into the
 * service the way Android would.
 */
package braberex.VideoPopupPlayerForAndroid.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import braberex.VideoPopupPlayerForAndroid.Activity.Splash;
import braberex.VideoPopupPlayerForAndroid.R;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.Playlist;
import unnamed.VideoItem;

/** The popup's jobs around its life: subtitles, minimize and back, close, app button, calls, Home. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PopupLifecycleTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Each name is resolved to a class in this package by the constructor.
        return Arrays.asList(new Object[][] {{"VideoPlayerMain"}, {"VideoPlayer1"}, {"VideoPlayer2"}, {"VideoPlayer3"}});
    }

    private final Popup popup;
    private final List<MediaPlayer> created = new ArrayList<>();
    private String[] paths;

    public PopupLifecycleTest(String name) throws Exception {
        popup = new Popup(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Service.class));
    }

    @Before
    public void setUp() throws Exception {
        // Static state is reset both before and after each test, because the services and Playlist
        // keep it across runs.
        Popup.resetStatics();
        paths = Popup.videos();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    @After
    public void tearDown() throws Exception {
        ShadowMediaPlayer.setCreateListener(null);
        Popup.resetStatics();
    }

    @Test
    public void srtBesideTheVideoShowsTheCueAtThePlayersPosition() throws Exception {
        // The .srt file shares b.mp4's base name and folder, which is where the popup looks for
        // it.
        try (FileWriter srt = new FileWriter(paths[1].replace(".mp4", ".srt"))) {
            srt.write("1\n00:00:01,000 --> 00:00:04,000\nHello\n\n2\n00:00:05,000 --> 00:00:06,000\nBye\n");
        }
        popup.open(1);
        MediaPlayer mp = popup.prepare(1280, 720);
        // 2000 ms falls inside the first cue, which runs from 1000 to 4000.
        shadowOf(mp).setCurrentPosition(2000);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, popup.find(R.id.subs_box).getVisibility());
        assertEquals("Hello", popup.text(R.id.subs_box));
        shadowOf(mp).setCurrentPosition(5500);
        // 5500 ms falls inside the second cue, and 200 ms of idling lets the periodic update run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Bye", popup.text(R.id.subs_box));
    }

    @Test
    public void timedTextTrackIsListedOnInfoAndPickedInTheDialog() throws Exception {
        popup.open(0);
        List<Integer> selected = new ArrayList<>();
        // The index in the returned array is what selectTrack receives. The type-3 timed-text
        // track is at index 3, and the type-4 subtitle track at index 2 is never selected.
        MediaPlayer mp = new MediaPlayer() {
            @Override
            public TrackInfo[] getTrackInfo() {
                return new TrackInfo[] {track(1, MediaFormat.createVideoFormat("video/avc", 1280, 720)),
                        track(2, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)),
                        track(4, MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_VTT, "de")),
                        track(3, MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_SUBRIP, "en"))};
            }

            @Override
            public void selectTrack(int index) {
                selected.add(index);
            }
        };
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(popup.video, "mOnInfoListener");
        // A metadata update makes the popup read the tracks, show the subtitle button and select
        // index 3 at once.
        info.onInfo(mp, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0);
        assertEquals(View.VISIBLE, popup.find(R.id.subtitle_btn).getVisibility());
        assertEquals(Arrays.asList(3), selected);
        // The list is cleared so that later checks count only the picks made in the dialog.
        selected.clear();
        popup.click(R.id.subtitle_btn);
        // A service's dialog shows only in the overlay window type that apps may use.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().type);
        // Choosing Track 1 selects index 3 again and shows the subtitle view.
        pick("Track 1");
        assertEquals(Arrays.asList(3), selected);
        assertEquals(View.VISIBLE, popup.find(R.id.SubtitleTextView).getVisibility());
        popup.click(R.id.subtitle_btn);
        pick("Disable");
        assertEquals(View.GONE, popup.find(R.id.SubtitleTextView).getVisibility());
        // A later info event of the same player keeps the pick.
        info.onInfo(mp, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.GONE, popup.find(R.id.SubtitleTextView).getVisibility());
        assertEquals(Arrays.asList(3), selected);
    }

    @Test
    public void minimizeWithBackgroundPlayGoesOnAsAudioAndRepeatsAll() throws Exception {
        popup.open(1);
        // One click on repeat turns on repeat-all.
        popup.click(R.id.repeat_btn);
        // c.mp4 skipped, so repeat-all goes from b.mp4 to d.mp4.
        Playlist.videos.set(2, new VideoItem(paths[2], true));
        // background_play is not set here, and this test expects the minimised popup to keep
        // playing as audio.
        popup.click(R.id.minimize);
        assertFalse(popup.shown());
        // The most recently created MediaPlayer is the audio player made for minimising.
        MediaPlayer audio = created.get(created.size() - 1);
        assertTrue(audio.isPlaying());
        assertEquals("audio of b.mp4", DataSource.toDataSource(paths[1]), shadowOf(audio).getDataSource());
        notice(popup, "b.mp4");
        // Background play keeps the service running.
        assertFalse(shadowOf(popup.service).isStoppedBySelf());
        shadowOf(audio).invokeCompletionListener();
        // On completion, repeat-all skips c.mp4 because it is marked skipped, so playback goes
        // from b.mp4 to d.mp4.
        assertEquals("audio of d.mp4", DataSource.toDataSource(paths[3]), shadowOf(audio).getDataSource());
        assertTrue(audio.isPlaying());
        popup.controller.destroy();
        // Destroying the service releases the audio player, which moves it to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).getState());
    }

    @Test
    public void minimizeWithBackgroundPlayOffNotifiesAndStops() throws Exception {
        // The preference is written before open, so the popup reads it when it starts.
        backgroundPlay(false);
        popup.open(1);
        popup.click(R.id.minimize);
        assertFalse(popup.shown());
        notice(popup, "b.mp4");
        // With background play off, the service stops itself but still leaves a notification
        // naming the file.
        assertTrue(shadowOf(popup.service).isStoppedBySelf());
        popup.controller.destroy();
        // The stopped popup no longer refreshes its time.
        String shown = popup.text(R.id.mplayer_curpos);
        popup.video.seekTo(61000);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(shown, popup.text(R.id.mplayer_curpos));
    }

    @Test
    public void notificationBringsThePopupBackAndALaterTapPlaysTheTappedItem() throws Exception {
        // Next moves off the tapped item, so only the saved index gives c.mp4 back.
        popup.open(1);
        // Forward moves from b.mp4 to c.mp4, so the notification should name c.mp4.
        popup.click(R.id.forword_btn);
        popup.click(R.id.minimize);
        MediaPlayer audio = created.get(created.size() - 1);
        Popup back = reopen(popup, notice(popup, "c.mp4"));
        assertTrue(back.shown());
        assertEquals(paths[2], back.playing());
        assertTrue(back.video.isPlaying());
        // Bringing the popup back releases the audio player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).getState());
        back.click(R.id.cross);

        // The second round runs with background play off, so the service stops itself and reopen
        // has to build a new service.
        backgroundPlay(false);
        // a.mp4 is tapped, and forward then moves to b.mp4, which is what the restored popup must
        // play.
        Popup fresh = new Popup(popup.type).open(0);
        assertEquals(paths[0], fresh.playing());
        fresh.click(R.id.forword_btn);
        fresh.click(R.id.minimize);
        back = reopen(fresh, notice(fresh, "b.mp4"));
        assertTrue(back.shown());
        assertEquals(paths[1], back.playing());
        assertTrue(back.video.isPlaying());
    }

    @Test
    public void closeRemovesThePopupAndStopsTheService() {
        popup.open(0);
        // The video plays once it is open, so this click pauses it before the popup is closed.
        popup.click(R.id.play_btn);
        popup.click(R.id.cross);
        assertFalse(popup.shown());
        assertTrue(shadowOf(popup.service).isStoppedBySelf());
        popup.controller.destroy();
        // The paused video of the stopped popup no longer follows calls.
        TelephonyManager tm = (TelephonyManager) popup.service.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call followed by an idle state would resume a paused video, but only while the
        // service's call handling is still active.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(popup.video.isPlaying());
    }

    @Test
    public void appButtonOpensSplash() {
        popup.open(0);
        popup.click(R.id.app);
        Intent intent = shadowOf(Popup.app()).getNextStartedActivity();
        assertEquals(Splash.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void ringingCallPausesAndIdleResumes() {
        popup.open(0);
        TelephonyManager tm = (TelephonyManager) popup.service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(popup.video.isPlaying());
        // When the call pauses the video, the button shows the play drawable; when the call goes
        // idle, playback resumes and the button shows pause again.
        assertEquals(R.drawable.play_1, popup.background(R.id.play_btn));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(popup.video.isPlaying());
        assertEquals(R.drawable.pause_1, popup.background(R.id.play_btn));
    }

    @Test
    public void afterAMinimizeWithBackgroundPlayOffAFreshTapHandlesCallsOnTheVideo() {
        backgroundPlay(false);
        popup.open(0);
        popup.click(R.id.minimize);
        // The first service stopped itself on minimise, and this second tap must still register
        // for call events on its own video.
        Popup fresh = new Popup(popup.type).open(1);
        TelephonyManager tm = (TelephonyManager) fresh.service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(fresh.video.isPlaying());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(fresh.video.isPlaying());
    }

    @Test
    public void homeLeavesFullscreen() throws Exception {
        popup.open(0);
        // The prepared 1280x720 size gives the window a size to record before fullscreen is
        // entered.
        popup.prepare(1280, 720);
        int width = popup.windowParams().width;
        popup.click(R.id.fullscreenplayer);
        assertNotEquals(width, popup.windowParams().width);
        // The system sends this broadcast with reason homekey when Home is pressed; the popup must
        // then give the window back its earlier width.
        Popup.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertEquals(width, popup.windowParams().width);
    }

    /**
     * TrackInfo's int and MediaFormat constructor is not public, so it is called through
     * reflection.
     */
    private static TrackInfo track(int type, MediaFormat format) {
        return ReflectionHelpers.callConstructor(TrackInfo.class, ClassParameter.from(int.class, type),
                ClassParameter.from(MediaFormat.class, format));
    }

    private static void backgroundPlay(boolean on) {
        // commit writes synchronously, so the service sees the value as soon as it reads it.
        PreferenceManager.getDefaultSharedPreferences(Popup.app()).edit().putBoolean("background_play", on).commit();
    }

    /** Clicks the item of the latest dialog whose label starts with label. */
    private static void pick(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matching on the start of the label lets a test name an item without knowing the rest of
        // its text.
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(label)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        fail(label + " not in " + Arrays.toString(items));
    }

    /** The posted or foreground notification that names the file. */
    private static Notification notice(Popup p, String name) {
        NotificationManager nm = (NotificationManager) Popup.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is added to the posted ones, because a service that keeps
        // running shows its file there instead; it may be null, and the loop skips it.
        List<Notification> all = new ArrayList<>(shadowOf(nm).getAllNotifications());
        all.add(shadowOf(p.service).getLastForegroundNotification());
        for (Notification n : all) {
            // The file name must equal the notification's EXTRA_TEXT exactly.
            if (n != null && name.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        throw new AssertionError("no notification names " + name);
    }

    /** Opens the notification's target and, as Android would, runs the service it starts. */
    private static Popup reopen(Popup old, Notification notification) throws Exception {
        // Creates the activity from the PendingIntent's saved intent. That activity is expected to
        // stop or restart the popup service.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(Class.forName(target.getComponent().getClassName()).asSubclass(Activity.class), target).create();
        // The old service is treated as stopped if the app stopped it or it had already stopped
        // itself.
        boolean stopped = shadowOf(Popup.app()).getNextStoppedService() != null || shadowOf(old.service).isStoppedBySelf();
        Intent started = shadowOf(Popup.app()).getNextStartedService();
        if (stopped) {
            // A stopped service is destroyed and a new one is built from the started intent, as
            // Android would create it again.
            old.controller.destroy();
            return new Popup(old.type).start(started);
        }
        // A running service gets the intent as its second start, with start id 2.
        old.controller.withIntent(started).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        return old;
    }
}
