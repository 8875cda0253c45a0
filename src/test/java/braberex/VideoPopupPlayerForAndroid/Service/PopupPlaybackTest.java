package braberex.VideoPopupPlayerForAndroid.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;

import braberex.VideoPopupPlayerForAndroid.R;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PopupPlaybackTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][] {{"VideoPlayerMain"}, {"VideoPlayer1"}, {"VideoPlayer2"}, {"VideoPlayer3"}});
    }

    private final Popup popup;
    private String[] paths;

    public PopupPlaybackTest(String name) throws Exception {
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
}
