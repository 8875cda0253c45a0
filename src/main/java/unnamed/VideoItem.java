/*
 * Immutable playlist value that pairs a video path with a skipped flag, both read back through the
 * getters.
 */
package unnamed;

// Playlist entry: a file path and whether it is skipped
public class VideoItem {

    public final String path;
    public final boolean skipped;

    public VideoItem(String path, boolean skipped) {
        this.path = path;
        this.skipped = skipped;
    }

    public String getPath() {
        return path;
    }

    public boolean isSkipped() {
        return skipped;
    }
}
