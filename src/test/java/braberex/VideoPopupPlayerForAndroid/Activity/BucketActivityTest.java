/*
 * Tests BucketActivity under Robolectric against real files in the Movies folder: which files it
 * lists, how a resume reloads the list, and what a tap starts. The activity walks Movies and its
 * subfolders and keeps only video names. A tap copies every listed path into the static Playlist
 * and starts the first of VideoPlayerMain, VideoPlayer1, VideoPlayer2 and VideoPlayer3 whose
 * static instance field is still null. Because all of this state is static, it is cleared after
 * every test.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import unnamed.Playlist;
import unnamed.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class BucketActivityTest {

    /**
     * Every test path is resolved inside the public Movies directory, which is the folder the
     * activity scans.
     */
    private static File movies(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name);
    }

    /**
     * Playlist and the four services keep their state in static fields, which outlive a test.
     * Without this reset, a service marked open in one test would change which service a tap
     * starts in the next.
     */
    @After
    public void resetStatics() {
        Playlist.videos = new ArrayList<>();
        Playlist.selectedIndex = 0;
        VideoPlayerMain.instance = null;
        VideoPlayer1.instance = null;
        VideoPlayer2.serviceInstance = null;
        VideoPlayer3.instance = null;
    }

    // Movies holds a.mp4, notes.txt and sub/b.MKV.
    private static void makeMovies() throws Exception {
        // The sub folder must exist before sub/b.MKV is created, because createNewFile does not
        // create parent folders.
        movies("sub").mkdirs();
        for (String name : new String[] {"a.mp4", "notes.txt", "sub/b.MKV"}) {
            movies(name).createNewFile();
        }
    }

    /**
     * Reads the adapter's items through the ListView in adapter order, whether or not rows have
     * been drawn.
     */
    private static List<String> shown(BucketActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.listView.getCount(); i++) {
            names.add((String) activity.listView.getItemAtPosition(i));
        }
        return names;
    }

    /**
     * Clicks with a null view and uses the position as the id. It returns the next service intent
     * the application started, or null when the tap started none.
     */
    private static Intent tap(BucketActivity activity, int position) {
        activity.listView.performItemClick(null, position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void listsVideosOfMoviesAndSubfoldersOnly() throws Exception {
        makeMovies();
        BucketActivity activity = Robolectric.buildActivity(BucketActivity.class).setup().get();
        // notes.txt is left out, b.MKV is listed by file name only without its folder, and an
        // upper-case extension still counts as video.
        assertEquals(Arrays.asList("a.mp4", "b.MKV"), shown(activity));
    }

    @Test
    public void visibleListShowsARowForEachVideo() throws Exception {
        makeMovies();
        BucketActivity activity = Robolectric.buildActivity(BucketActivity.class).setup().visible().get();
        // Idling the main looper lets the pending layout pass run. After that, getChildCount
        // counts drawn rows, whereas getCount counts adapter items.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.listView.getHeight() > 0);
        assertEquals(2, activity.listView.getChildCount());
    }

    @Test
    public void resumeReloadsAtMostOnceASecondAndEmptyOrMissingFolderListsNone() throws Exception {
        // Setup runs before any file exists, so the first load lists nothing.
        ActivityController<BucketActivity> controller = Robolectric.buildActivity(BucketActivity.class).setup();
        BucketActivity activity = controller.get();
        assertEquals(0, activity.listView.getCount());
        // Robolectric always creates Movies; on a device it may be missing.
        activity.addVideos(movies("missing"));
        assertTrue(activity.videoPaths.isEmpty());
        // refreshing is still true straight after a load; it clears only once a second has passed.
        assertTrue(activity.refreshing);
        makeMovies();
        controller.pause().resume();
        // This resume falls inside that second, so it does not reload and the new files stay
        // unlisted.
        assertEquals(0, activity.listView.getCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.refreshing);
        controller.pause().resume();
        // After one second refreshing is false, so the next resume reloads and finds both videos.
        assertEquals(2, activity.listView.getCount());
    }

    @Test
    public void tapFillsPlaylistAndStartsMainPopup() throws Exception {
        makeMovies();
        BucketActivity activity = Robolectric.buildActivity(BucketActivity.class).setup().get();
        // With no service open, tapping position 1 (b.MKV) starts VideoPlayerMain in popup mode.
        // It sets selectedIndex to 1 and fills the playlist with the full path of every listed
        // file, in list order, none of them skipped.
        Intent started = tap(activity, 1);
        assertEquals(VideoPlayerMain.class.getName(), started.getComponent().getClassName());
        assertEquals("popup", started.getStringExtra("mode"));
        assertEquals(1, Playlist.selectedIndex);
        List<String> paths = new ArrayList<>();
        for (VideoItem item : Playlist.videos) {
            assertFalse(item.isSkipped());
            paths.add(item.getPath());
        }
        assertEquals(Arrays.asList(movies("a.mp4").getPath(), movies("sub/b.MKV").getPath()), paths);
    }

    @Test
    public void tapStartsFirstPopupNotOpenAndNoneWhenAllOpen() throws Exception {
        makeMovies();
        BucketActivity activity = Robolectric.buildActivity(BucketActivity.class).setup().get();
        // Only whether a field is null decides if a service counts as open, so any object can be
        // assigned, here the activity itself.
        VideoPlayerMain.instance = new VideoPlayerMain();
        VideoPlayer1.instance = activity;
        // Main and 1 are open, so the tap starts VideoPlayer2, the first service in order that is
        // still closed.
        assertEquals(VideoPlayer2.class.getName(), tap(activity, 0).getComponent().getClassName());
        VideoPlayer2.serviceInstance = activity;
        VideoPlayer3.instance = activity;
        // All four services are marked open, so the tap starts nothing and the shadow returns
        // null.
        assertNull(tap(activity, 0));
    }
}
