/*
 * Parses a SubRip file into Cues with start and end times in milliseconds. While a player is
 * attached, it polls the player's position every 200 ms and shows the matching cue. The view is
 * its own Runnable: setPlayer starts or cancels the loop, and run re-posts itself after each
 * check. loadSubtitles can be called at any time to swap the cue list under a running loop.
 */
package braberex.VideoPopupPlayerForAndroid.Other;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Shows the cues of a SubRip (.srt) file in time with a MediaPlayer
public class SubtitleTextView extends TextView implements Runnable {

    // "hh:mm:ss,mmm --> hh:mm:ss,mmm"
    public static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    // How often the shown cue is checked against the player, in ms
    public static final int UPDATE_INTERVAL = 200;

    /**
     * Bound to the main looper so run can touch the view whichever thread calls setPlayer.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<Cue> cues = new ArrayList<>();
    public MediaPlayer player;

    public SubtitleTextView(Context context) {
        super(context);
    }

    public SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Follows the given player; null stops following.
    public void setPlayer(MediaPlayer player) {
        this.player = player;
        // Pending runs are removed first, so calling setPlayer twice does not leave two loops
        // polling at double the rate.
        handler.removeCallbacks(this);
        if (player != null)
            handler.post(this);
    }

    // Replaces the cues with those of the file at path; null, a missing or unreadable file gives none.
    public void loadSubtitles(String path, String mimeType) {
        // Cleared before the null check, so a null path leaves no cues and the view goes blank.
        cues.clear();
        if (path == null)
            return;

        BufferedReader reader = null;
        try {
            // The file is decoded as UTF-8.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            Cue cue = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // A byte-order mark is stripped and the line trimmed. A line of spaces then counts
                // as blank, and a timing line with trailing spaces still matches.
                line = line.replace("\uFEFF", "").trim();
                Matcher m = TIMING.matcher(line);
                // matches() needs the whole line. The cue number line, such as "12", comes after a
                // blank line while cue is null, so it is dropped.
                if (m.matches()) {
                    // Timing line: starts a cue, its text follows up to the next blank line.
                    cue = new Cue(toMillis(m, 1), toMillis(m, 5));
                    cues.add(cue);
                } else if (line.isEmpty()) {
                    cue = null;
                } else if (cue != null) {
                    // Text lines are joined with "\n", so a two-line cue shows on two lines.
                    cue.text = cue.text.isEmpty() ? line : cue.text + "\n" + line;
                }
            }
        } catch (IOException e) {
            // A read error partway through drops every cue parsed so far.
            cues.clear();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            // Positions are in milliseconds, the same unit as the cue times.
            String text = textAt(player.getCurrentPosition());
            // The text is set only when it changes, which avoids a relayout every 200 ms.
            if (!text.contentEquals(getText()))
                setText(text);
        } catch (IllegalStateException e) {
            // Player not in a playable state: leave the text as it is.
        }
        // Re-posted even after an exception, so the loop runs until setPlayer removes it.
        handler.postDelayed(this, UPDATE_INTERVAL);
    }

    // Text of the cue covering the position, "" between cues
    public String textAt(long position) {
        // Linear scan with end exclusive: at exactly cue.end the cue is gone. Where cues overlap,
        // the first one loaded wins.
        for (Cue cue : cues) {
            if (position >= cue.start && position < cue.end)
                return cue.text;
        }
        return "";
    }

    public static long toMillis(Matcher m, int group) {
        // Groups are hours, minutes, seconds and milliseconds. Example: "00:01:02,500" gives 0 +
        // 60000 + 2000 + 500 = 62500. The start uses group 1 and the end uses group 5.
        return Long.parseLong(m.group(group)) * 3600000
                + Long.parseLong(m.group(group + 1)) * 60000
                + Long.parseLong(m.group(group + 2)) * 1000
                + Long.parseLong(m.group(group + 3));
    }

    // One subtitle: shown from start to end, in ms
    public static class Cue {
        public final long start;
        public final long end;
        /**
         * Starts empty and grows as the text lines under the timing line are read.
         */
        public String text = "";

        public Cue(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
