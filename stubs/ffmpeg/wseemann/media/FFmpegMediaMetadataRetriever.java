// Stand-in for FFmpegMediaMetadataRetriever (wseemann.media), a frame and metadata reader whose native FFmpeg
// libraries cannot load on this JVM: it hands every call on to android.media.MediaMetadataRetriever, mapping
// FFmpeg's string metadata keys to the Android ones.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    public void setDataSource(String path) throws IllegalArgumentException {
        retriever.setDataSource(path);
    }

    public Bitmap getFrameAtTime() {
        return retriever.getFrameAtTime();
    }

    /** The frame nearest (sync frame) to timeUs microseconds. */
    public Bitmap getFrameAtTime(long timeUs) {
        return retriever.getFrameAtTime(timeUs);
    }

    /** FFmpeg keys: "duration" (ms), "rotate" (degrees); null for an unknown key or a missing value. */
    public String extractMetadata(String key) {
        if ("duration".equals(key)) {
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } else if ("rotate".equals(key)) {
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        }
        // Any other key gives null here, unlike FFmpeg, which reports many more.
        return null;
    }
}
