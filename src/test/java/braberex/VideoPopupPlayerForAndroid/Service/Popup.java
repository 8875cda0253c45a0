/*
 * Test helper that opens one of the four popup services the way a user would. It marks every
 * service before it as open, taps a row in a fresh BucketActivity, and builds the service from the
 * intent that was started. It then finds the popup's window among the shadow WindowManager's
 * views, and offers access to its views, video, layout and MediaPlayer. Services and Playlist keep
 * state in static fields, so the helper records their values once and can put them back between
 * tests.
 */
package braberex.VideoPopupPlayerForAndroid.Service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import braberex.VideoPopupPlayerForAndroid.Activity.BucketActivity;
import braberex.VideoPopupPlayerForAndroid.Other.VodView;
import braberex.VideoPopupPlayerForAndroid.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Playlist;

/**
 * Test helper: starts a popup service as the app does (a tap in the video list, then the service
 * built from the intent the list started) and reaches the views of the popup it added.
 */
final class Popup {

    /** The four services in the order the list opens them, with the static field that marks each open. */
    static final Object[][] SERVICES = {
            {VideoPlayerMain.class, "instance"},
            {VideoPlayer1.class, "instance"},
            {VideoPlayer2.class, "serviceInstance"},
            {VideoPlayer3.class, "instance"},
    };
    /**
     * Four files give the playlist room to step forward, skip an entry and wrap around.
     */
    static final String[] NAMES = {"a.mp4", "b.mp4", "c.mp4", "d.mp4"};
    /**
     * Maps each static field to the value it held when Popup was first initialised, before any
     * test changed it.
     */
    private static final Map<Field, Object> DEFAULTS = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[] {VideoPlayerMain.class, VideoPlayer1.class, VideoPlayer2.class,
                VideoPlayer3.class, Playlist.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-final fields are recorded. Final ones can neither change nor be
                // written back through Field.set.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    DEFAULTS.put(f, ReflectionHelpers.getStaticField(f));
                }
            }
        }
    }

    /**
     * The service class this helper opens; start refuses an intent for any other class.
     */
    final Class<? extends Service> type;
    /**
     * The fields below are filled by start. view is null when no window was added, and video is
     * then null too.
     */
    ServiceController<? extends Service> controller;
    Service service;
    View view;
    VodView video;

    Popup(Class<? extends Service> type) {
        this.type = type;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the services' and Playlist's statics back to their first values. */
    static void resetStatics() throws Exception {
        for (Map.Entry<Field, Object> e : DEFAULTS.entrySet()) {
            // The fields were made accessible in the static block, which lets set write private
            // statics. The recorded object itself is put back, not a fresh copy.
            e.getKey().set(null, e.getValue());
        }
    }

    /** Writes the videos into the Movies folder and makes each playable by MediaPlayer. */
    static String[] videos() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        String[] paths = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            File file = new File(movies, NAMES[i]);
            file.createNewFile();
            paths[i] = file.getPath();
            // Each path is registered as a 60000 ms video, so a MediaPlayer given the same path
            // string can be prepared.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        return paths;
    }

    /**
     * Writes the static field that marks the given service open; a class that is not in SERVICES
     * is ignored.
     */
    static void setOpen(Class<?> type, Object value) {
        for (Object[] s : SERVICES) {
            if (s[0] == type) {
                ReflectionHelpers.setStaticField((Class<?>) s[0], (String) s[1], value);
            }
        }
    }

    /**
     * Returns false for any class that is not in SERVICES.
     */
    static boolean isOpen(Class<?> type) {
        for (Object[] s : SERVICES) {
            if (s[0] == type) {
                return ReflectionHelpers.getStaticField((Class<?>) s[0], (String) s[1]) != null;
            }
        }
        return false;
    }

    /** Taps item index in the video list while the services before this one are open, and starts this one. */
    Popup open(int index) {
        // Every service listed before this type gets a built but uncreated instance, so the list
        // sees it open. For example, with VideoPlayer2 the Main and 1 fields are set, so the tap
        // starts VideoPlayer2.
        for (Object[] s : SERVICES) {
            if (s[0] == type) {
                break;
            }
            setOpen((Class<?>) s[0], Robolectric.buildService(((Class<?>) s[0]).asSubclass(Service.class)).get());
        }
        BucketActivity list = Robolectric.buildActivity(BucketActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.video_list);
        listView.performItemClick(null, index, index);
        // Once the tap is done, the other services' markers are cleared, leaving only the started
        // service's own field as it is.
        for (Object[] s : SERVICES) {
            if (s[0] != type) {
                setOpen((Class<?>) s[0], null);
            }
        }
        return start(shadowOf(app()).getNextStartedService());
    }

    /** Builds the service from a started intent, as Android would, and finds the popup it added. */
    Popup start(Intent intent) {
        // Makes sure the list started this type and not another service.
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent);
        }
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, like the first start
        // Android gives a service.
        controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        service = controller.get();
        // Idling lets posted work add the popup window before the window list is read.
        ShadowLooper.idleMainLooper();
        List<View> views = windowViews();
        // The most recently added window is taken to be this service's popup.
        view = views.isEmpty() ? null : views.get(views.size() - 1);
        video = view == null ? null : view.findViewById(R.id.videoView);
        return this;
    }

    static List<View> windowViews() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        return shadow.getViews();
    }

    boolean shown() {
        return windowViews().contains(view);
    }

    /** Tells the popup its video is prepared, as the VideoView does once the file is open. */
    MediaPlayer prepare(int width, int height) throws Exception {
        // The player is opened on the file the popup is showing; videos() must have registered
        // that path for prepare to succeed.
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(playing());
        mp.prepare();
        ShadowMediaPlayer shadow = Shadow.extract(mp);
        // The shadow's size fields are set directly, so getVideoWidth and getVideoHeight report
        // the size that was asked for.
        ReflectionHelpers.setField(shadow, "videoWidth", width);
        ReflectionHelpers.setField(shadow, "videoHeight", height);
        // Calls the VideoView's own prepared listener, which is how the popup receives the player.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** The popup window's own copy of its layout, which only updateViewLayout changes. */
    WindowManager.LayoutParams windowParams() {
        // Read from ViewRootImpl, because the LayoutParams object the service holds can change
        // without reaching the window.
        return ReflectionHelpers.getField(view.getViewRootImpl(), "mWindowAttributes");
    }

    String playing() {
        return shadowOf(video).getVideoURIString();
    }

    View find(int id) {
        return view.findViewById(id);
    }

    void click(int id) {
        find(id).performClick();
    }

    String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** The drawable id last set as the view's background. */
    int background(int id) {
        // Gives the resource id the drawable was created from, so a test can compare it with
        // R.drawable values.
        return shadowOf(find(id).getBackground()).getCreatedFromResId();
    }
}
