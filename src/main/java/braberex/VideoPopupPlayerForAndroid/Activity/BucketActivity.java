/*
 * Walks the public Movies folder recursively and shows every video file name in a ListView,
 * refreshing on each resume. videoPaths and videoNames are filled in step, so a list position
 * indexes both. A tap copies all paths into the static Playlist with the tapped position as the
 * start. It then starts whichever of the four popup player services has no live instance. A banner
 * ad is created and loaded once in onCreate.
 */
package braberex.VideoPopupPlayerForAndroid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import braberex.VideoPopupPlayerForAndroid.R;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer1;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer2;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayer3;
import braberex.VideoPopupPlayerForAndroid.Service.VideoPlayerMain;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.BannerAdListener;
import unnamed.BucketRefreshResetTask;
import unnamed.Playlist;
import unnamed.VideoItem;

/**
 * The video list: every video file under the Movies folder, subfolders included, by name. A tap
 * plays the list from the tapped item in the first popup that is not open.
 */
public class BucketActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * A file matches only with a dot before the extension, in any case: "Clip.MP4" matches, a file
     * named just "mp4" does not.
     */
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "mkv", "webm", "3gp", "avi", "mov", "m4v"};

    /**
     * Set by loadVideos and cleared by BucketRefreshResetTask one second later; while set, a
     * resume does not load the list again.
     */
    public boolean refreshing;
    /**
     * Parallel to videoNames: index i in both lists is the same file, and onItemClick relies on
     * that when it uses the tapped position.
     */
    public ArrayList<String> videoPaths = new ArrayList<>();
    public ArrayList<String> videoNames = new ArrayList<>();
    public ArrayAdapter<String> adapter;
    public ListView listView;
    public AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bucket);
        listView = (ListView) findViewById(R.id.video_list);
        // The adapter is backed directly by videoNames, so refilling that list and calling
        // notifyDataSetChanged updates the view without a new adapter.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, videoNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        adView = new AdView(this, getString(R.string.banner_placement_id), AdSize.BANNER_HEIGHT_50);
        ((LinearLayout) findViewById(R.id.banner_container)).addView(adView);
        adView.setAdListener(new BannerAdListener(this));
        adView.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this gives the first load as well as later
        // refreshes.
        if (!refreshing) {
            loadVideos();
        }
    }

    public void loadVideos() {
        refreshing = true;
        // Both lists are cleared first so a reload does not append duplicates.
        videoPaths.clear();
        videoNames.clear();
        addVideos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
        // Notified once, after both lists are complete, so the view never shows a half-built list.
        adapter.notifyDataSetChanged();
        // The Handler is made on the calling thread, here the main thread from onResume. A resume
        // within the next 1000 ms finds refreshing still set and skips the reload.
        new Handler().postDelayed(new BucketRefreshResetTask(this), 1000L);
    }

    /**
     * Adds the video files of dir and its subfolders, each folder in name order; a missing folder
     * adds nothing.
     */
    public void addVideos(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is missing, is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        // File ordering compares path names, so a subfolder's videos appear at that subfolder's
        // place among its siblings.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addVideos(file);
            } else if (isVideo(file.getName())) {
                videoPaths.add(file.getPath());
                videoNames.add(file.getName());
            }
        }
    }

    public static boolean isVideo(String name) {
        // Locale.US keeps the lowercasing independent of the device language.
        String lower = name.toLowerCase(Locale.US);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lower.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A fresh list is built on every tap from the current videoPaths, in list order.
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (String path : videoPaths) {
            videos.add(new VideoItem(path, false));
        }
        Playlist.videos = videos;
        // The tapped position indexes videoPaths as well, because both lists were filled together.
        Playlist.selectedIndex = position;

        // The first popup that is not open plays it; with all four open, none starts.
        if (VideoPlayerMain.instance == null) {
            Intent intent = new Intent(this, VideoPlayerMain.class);
            // Only the main player gets the "mode" extra.
            intent.putExtra("mode", "popup");
            startService(intent);
        } else if (VideoPlayer1.instance == null) {
            startService(new Intent(this, VideoPlayer1.class));
        } else if (VideoPlayer2.serviceInstance == null) {
            startService(new Intent(this, VideoPlayer2.class));
        } else if (VideoPlayer3.instance == null) {
            startService(new Intent(this, VideoPlayer3.class));
        }
    }
}
