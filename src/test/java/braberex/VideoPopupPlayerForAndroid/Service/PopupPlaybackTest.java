/*
 * Runs one set of popup playback checks against each of four player services, so every test runs
 * four times under Robolectric. The constructor turns each name into a Service class of this
 * package and wraps it in a Popup. Through it, a test opens the popup on a playlist index, clicks
 * buttons, prepares a video of a given size and feeds touches and player callbacks. It then
 * asserts on views, window layout params and the VideoView. Popup.resetStatics runs before and
 * after every test, so static state left by one run does not reach the next.
 */
package braberex.VideoPopupPlayerForAndroid.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.SeekBar;

import braberex.VideoPopupPlayerForAndroid.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.AppUtils;
import unnamed.Playlist;
import unnamed.VideoItem;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PopupPlaybackTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Each name must be a Service subclass in this package, since the constructor loads it
        // with Class.forName; the {0} pattern puts the name in each run's title.
        return Arrays.asList(new Object[][] {{"VideoPlayerMain"}, {"VideoPlayer1"}, {"VideoPlayer2"}, {"VideoPlayer3"}});
    }

    private final Popup popup;
    /**
     * Playlist file paths, indexed like the arguments of open() and skip(); read again after each
     * reset.
     */
    private String[] paths;
    /**
     * Time of the latest ACTION_DOWN, given to every later event so a move or up belongs to the
     * same gesture.
     */
    private long downTime;

    public PopupPlaybackTest(String name) throws Exception {
        // asSubclass throws ClassCastException for a class that is not a Service, so a wrong name
        // fails when the run is built.
        popup = new Popup(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Service.class));
    }

    @Before
    public void setUp() throws Exception {
        Popup.resetStatics();
        paths = Popup.videos();
    }

    @After
    public void tearDown() throws Exception {
        Popup.resetStatics();
    }

    @Test
    public void playsTheTappedVideoAndShowsItsName() throws Exception {
        popup.open(2);
        assertTrue(popup.shown());
        assertEquals(paths[2], popup.playing());
        assertTrue(popup.video.isPlaying());
        popup.prepare(1280, 720);
        assertEquals("c.mp4", popup.text(R.id.videoname));
    }

    @Test
    public void timeLabelsAndSeekBarsFollowThePlayingVideo() {
        popup.open(0);
        shadowOf(popup.video).setDuration(125000);
        // The host's VideoView does not advance by itself: the seek stands for 61 s of play.
        popup.video.seekTo(61000);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("1:01", popup.text(R.id.mplayer_curpos));
        assertEquals("2:05", popup.text(R.id.mplayer_maxpos));
        // 61000 / 125000 is 48.8%, so both bars must hold 48: progress is truncated, not rounded,
        // and both orientation bars get the same value.
        assertEquals(48, ((SeekBar) popup.find(R.id.mplayer_seekbar)).getProgress());
        assertEquals(48, ((SeekBar) popup.find(R.id.mplayer_seekbar_portrait)).getProgress());
    }

    @Test
    public void playButtonPausesAndResumes() {
        popup.open(0);
        // The landscape and portrait play buttons drive one player: a pause from one is undone
        // from the other, and the play icon shows only while paused.
        popup.click(R.id.play_btn);
        assertFalse(popup.video.isPlaying());
        assertEquals(R.drawable.play_1, popup.background(R.id.play_btn));
        popup.click(R.id.play_btn_portrait);
        assertTrue(popup.video.isPlaying());
        assertEquals(R.drawable.pause_1, popup.background(R.id.play_btn_portrait));
    }

    @Test
    public void nextAndPreviousWrapAtTheEndsAndStepOverASkippedItem() {
        popup.open(3);
        skip(1);
        // With 4 items and item 1 skipped: next from 3 wraps to 0, next from 0 steps over 1 to 2,
        // back from 2 steps over 1 to 0, and back from 0 wraps to 3.
        popup.click(R.id.forword_btn);
        assertEquals(paths[0], popup.playing());
        popup.click(R.id.forword_btn_portrait);
        assertEquals(paths[2], popup.playing());
        assertEquals("c.mp4", popup.text(R.id.videoname));
        popup.click(R.id.backword_btn);
        assertEquals(paths[0], popup.playing());
        popup.click(R.id.backword_btn_portrait);
        assertEquals(paths[3], popup.playing());
    }

    @Test
    public void repeatButtonCyclesOneTwoOneWithItsIcon() {
        popup.open(0);
        // Starting in mode 1, a click gives mode 2 and the list icon on both button sets; a click
        // on the other set returns to mode 1 and the one icon.
        popup.click(R.id.repeat_btn);
        assertEquals(R.drawable.popup_reapeat_list, popup.background(R.id.repeat_btn));
        assertEquals(R.drawable.popup_reapeat_list, popup.background(R.id.repeat_btn_portrait));
        popup.click(R.id.repeat_btn_portrait);
        assertEquals(R.drawable.popup_reapeat_one, popup.background(R.id.repeat_btn));
        assertEquals(R.drawable.popup_reapeat_one, popup.background(R.id.repeat_btn_portrait));
    }

    @Test
    public void completionReplaysInModeOneAndMovesOnInModeTwo() {
        popup.open(0);
        skip(2);
        // Fetched once and reused after the mode change, so the repeat mode must be read when
        // completion fires; null is passed as the player, so the listener must not use it.
        MediaPlayer.OnCompletionListener done = shadowOf(popup.video).getOnCompletionListener();
        // The ended video has stopped; mode 1 starts it again.
        popup.video.stopPlayback();
        done.onCompletion(null);
        assertEquals(paths[0], popup.playing());
        assertTrue(popup.video.isPlaying());
        popup.click(R.id.repeat_btn);
        // Mode 2 with item 2 skipped: 0 goes to 1, 1 steps over 2 to 3, and 3 wraps to 0.
        done.onCompletion(null);
        assertEquals(paths[1], popup.playing());
        done.onCompletion(null);
        assertEquals(paths[3], popup.playing());
        done.onCompletion(null);
        assertEquals(paths[0], popup.playing());
    }

    @Test
    public void errorMovesToTheNextItemAndAtTheLastClosesThePopup() {
        popup.open(2);
        MediaPlayer.OnErrorListener error = shadowOf(popup.video).getOnErrorListener();
        // An error at index 2 moves to 3 with the service running; a second error at the last item
        // closes the popup and stops the service instead of wrapping to 0.
        error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(paths[3], popup.playing());
        assertEquals("d.mp4", popup.text(R.id.videoname));
        assertTrue(popup.shown());
        assertFalse(shadowOf(popup.service).isStoppedBySelf());
        error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(popup.shown());
        assertTrue(shadowOf(popup.service).isStoppedBySelf());
    }

    @Test
    public void soundButtonMutesAndUnmutes() throws Exception {
        popup.open(0);
        // New players start at volume 1 here and at 0 below, so each volume read was set by the popup.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> player.setVolume(1f, 1f));
        popup.click(R.id.sound_btn);
        // prepare returns the player just created; the create listener gave it volume 1, so a left
        // volume of 0 means the mute reached it.
        MediaPlayer mp = popup.prepare(1280, 720);
        assertEquals(R.drawable.mute_blue_60, popup.background(R.id.sound_btn));
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        ShadowMediaPlayer.setCreateListener(null);
        popup.click(R.id.sound_btn_portrait);
        mp = popup.prepare(1280, 720);
        assertEquals(R.drawable.volume_icon, popup.background(R.id.sound_btn_portrait));
        assertTrue(shadowOf(mp).getLeftVolume() > 0f);
    }

    // Density 2, so a width left in dp shows.
    @Test
    @Config(qualifiers = "xhdpi")
    public void fullscreenFillsTheScreenHeightAndBackGivesTheDefaultWidth() throws Exception {
        popup.open(0);
        fullscreenAndBack(640, 480, AppUtils.landscapeWidthDp);
        fullscreenAndBack(480, 640, AppUtils.portraitWidthDp);
    }

    /**
     * Fullscreen sets the window height to the screen's short side and the width from the video
     * ratio; back gives the default width in pixels and the height from the ratio. For a 480x640
     * video (ratio 0.75) and a 640 px short side, fullscreen is 480x640, and a 300 dp default at
     * density 2 gives 600x800. The int casts truncate.
     */
    private void fullscreenAndBack(int w, int h, int defaultDp) throws Exception {
        DisplayMetrics screen = Popup.app().getResources().getDisplayMetrics();
        // The short side, whichever way the screen is turned.
        int height = Math.min(screen.widthPixels, screen.heightPixels);
        float ratio = w / (float) h;
        popup.prepare(w, h);
        popup.click(R.id.fullscreenplayer);
        assertEquals(height, popup.windowParams().height);
        assertEquals((int) (height * ratio), popup.windowParams().width);
        popup.click(R.id.fullscreenplayer_portrait);
        // Adding 0.5 before the cast rounds the dp-to-pixel value to the nearest pixel.
        int width = (int) (defaultDp * screen.density + 0.5f);
        assertEquals(width, popup.windowParams().width);
        assertEquals((int) (width / ratio), popup.windowParams().height);
    }

    @Test
    public void everyShownControlLiesInsideThePopupAtItsDefaultSize() throws Exception {
        popup.open(0);
        controlsInside(1280, 720, R.id.mplayer_curpos, R.id.mplayer_seekbar, R.id.mplayer_maxpos, R.id.repeat_btn,
                R.id.backword_btn, R.id.play_btn, R.id.forword_btn, R.id.sound_btn, R.id.fullscreenplayer);
        controlsInside(720, 1280, R.id.mplayer_seekbar_portrait, R.id.repeat_btn_portrait, R.id.backword_btn_portrait,
                R.id.play_btn_portrait, R.id.forword_btn_portrait, R.id.sound_btn_portrait, R.id.fullscreenplayer_portrait);
    }

    /** Lays the popup out at the window size its prepared video gives and checks each control's bounds. */
    private void controlsInside(int w, int h, int... barIds) throws Exception {
        popup.prepare(w, h);
        // Subs shows for a video with subtitles.
        popup.find(R.id.subtitle_btn).setVisibility(View.VISIBLE);
        WindowManager.LayoutParams window = popup.windowParams();
        // Measuring exactly at the window size and laying out at 0,0 makes getLocationInWindow
        // give offsets inside the popup's own bounds.
        popup.view.measure(View.MeasureSpec.makeMeasureSpec(window.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.height, View.MeasureSpec.EXACTLY));
        popup.view.layout(0, 0, window.width, window.height);
        int[] topIds = {R.id.videoname, R.id.subtitle_btn, R.id.app, R.id.minimize, R.id.cross};
        for (int[] ids : new int[][] {topIds, barIds}) {
            for (int id : ids) {
                View control = popup.find(id);
                int[] at = new int[2];
                control.getLocationInWindow(at);
                String name = Popup.app().getResources().getResourceEntryName(id);
                // isShown also requires every ancestor to be visible, and the size check catches a
                // control squeezed to nothing.
                assertTrue(name + " shown", control.isShown() && control.getWidth() > 0 && control.getHeight() > 0);
                assertTrue(name + " inside", at[0] >= 0 && at[0] + control.getWidth() <= window.width
                        && at[1] >= 0 && at[1] + control.getHeight() <= window.height);
            }
        }
    }

    @Test
    public void tapShowsOrHidesTheControlsAndTheyHideAgainAfterFiveSeconds() throws Exception {
        popup.open(0);
        tapTwiceAndWait(1280, 720, R.id.bottom_layout, R.id.bottom_layout_portrait);
        tapTwiceAndWait(720, 1280, R.id.bottom_layout_portrait, R.id.bottom_layout);
    }

    private void tapTwiceAndWait(int w, int h, int bar, int otherBar) throws Exception {
        popup.prepare(w, h);
        tap();
        // After the first tap all three are GONE; the second tap shows only the top layout and
        // this orientation's bar, and the other bar stays GONE.
        assertControls(View.GONE, View.GONE, View.GONE, bar, otherBar);
        tap();
        assertControls(View.VISIBLE, View.VISIBLE, View.GONE, bar, otherBar);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertControls(View.GONE, View.GONE, View.GONE, bar, otherBar);
    }

    private void assertControls(int up, int bar, int otherBar, int barId, int otherBarId) {
        assertEquals(up, popup.find(R.id.up_layout).getVisibility());
        assertEquals(bar, popup.find(barId).getVisibility());
        assertEquals(otherBar, popup.find(otherBarId).getVisibility());
    }

    @Test
    public void dragMovesThePopupWithinHalfTheScreen() {
        popup.open(0);
        DisplayMetrics screen = Popup.app().getResources().getDisplayMetrics();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 80);
        // The window follows the finger's delta from the down point: (130-100, 80-100) gives x 30
        // and y -20.
        assertEquals(30, popup.windowParams().x);
        assertEquals(-20, popup.windowParams().y);
        touch(MotionEvent.ACTION_MOVE, 10000, -10000);
        // A far move is clamped to half the screen in pixels, by integer division, on both axes
        // and in both directions.
        assertEquals(screen.widthPixels / 2, popup.windowParams().x);
        assertEquals(-(screen.heightPixels / 2), popup.windowParams().y);
        touch(MotionEvent.ACTION_MOVE, -10000, 10000);
        assertEquals(-(screen.widthPixels / 2), popup.windowParams().x);
        assertEquals(screen.heightPixels / 2, popup.windowParams().y);
    }

    @Test
    public void seekBarsSeekToTheirShareOfTheDuration() {
        popup.open(0);
        shadowOf(popup.video).setDuration(60000);
        seek(R.id.mplayer_seekbar, 25);
        // Progress reads as a percentage: 25 of 60000 ms is 15000 ms, and 50 gives 30000 ms, from
        // either bar.
        assertEquals(15000, popup.video.getCurrentPosition());
        seek(R.id.mplayer_seekbar_portrait, 50);
        assertEquals(30000, popup.video.getCurrentPosition());
    }

    private void seek(int id, int progress) {
        SeekBar bar = (SeekBar) popup.find(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking around setProgress mimic a drag; setProgress called from code
        // reports fromUser as false to onProgressChanged.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    /** Marks item index skipped in the list the services share. */
    private void skip(int index) {
        Playlist.videos.set(index, new VideoItem(paths[index], true));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        popup.view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A single tap, confirmed once the double-tap timeout has passed. */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        // The extra 50 ms puts the looper past the timeout, so a pending wait for a second tap has
        // expired before the next check.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 50, TimeUnit.MILLISECONDS);
    }
}
