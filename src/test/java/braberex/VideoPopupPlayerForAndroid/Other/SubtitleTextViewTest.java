/*
 * Tests SubtitleTextView under Robolectric with a real temporary .srt file and a shadow
 * MediaPlayer. Each check seeks the player and idles the main looper so the view's periodic update
 * can copy the current cue into its text.
 */
package braberex.VideoPopupPlayerForAndroid.Other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

// .srt cues shown in time with the player, as the popups bind the view
@RunWith(RobolectricTestRunner.class)
public class SubtitleTextViewTest {

    /**
     * There are two cues: one from 1000 to 2500 ms with two lines, and one from 3603000 to 3604000
     * ms, which is one hour and three seconds.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n"
            + "2\n01:00:03,000 --> 01:00:04,000\nLater\n";

    SubtitleTextView view;
    MediaPlayer mp;
    String srt;

    @Before
    public void setUp() throws Exception {
        File f = File.createTempFile("video", ".srt");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(SRT);
        }
        srt = f.getPath();
        // The media is registered as 4,000,000 ms long, so a seek past the hour-mark cue stays
        // inside the video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video.mp4"),
                new ShadowMediaPlayer.MediaInfo(4000000, 0));
        mp = new MediaPlayer();
        mp.setDataSource("video.mp4");
        mp.prepare();
        view = new SubtitleTextView(RuntimeEnvironment.getApplication());
        view.loadSubtitles(srt, "mimetype");
    }

    String shownAt(int ms) {
        mp.seekTo(ms);
        // 500 ms of idling gives the view time to run its update after the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return view.getText().toString();
    }

    @Test
    public void showsCueAtPositionNothingBetweenAndStopsWhenUnbound() {
        view.setPlayer(mp);
        assertEquals("Hello\nworld", shownAt(1500));
        // 2700 ms is after the first cue ends at 2500 and before the second starts at 3603000, so
        // nothing is shown.
        assertEquals("", shownAt(2700));
        assertEquals("Later", shownAt(3603500));
        view.setPlayer(null);
        // After the view is unbound, a seek no longer changes the text, which means updates have
        // stopped.
        assertEquals("Later", shownAt(1500));
    }

    @Test
    public void missingFileOrNullPathGivesNoCues() {
        view.setPlayer(mp);
        // A missing file leaves no cues, and a null path also clears the cues loaded just before
        // it.
        view.loadSubtitles(srt + ".missing", "mimetype");
        assertEquals("", shownAt(1500));
        view.loadSubtitles(srt, "mimetype");
        view.loadSubtitles(null, "mimetype");
        assertEquals("", shownAt(1500));
    }
}
