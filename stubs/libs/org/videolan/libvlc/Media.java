// Stand-in for libVLC's Media: a URI plus its options; holds no native media.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri mUri;
    final List<String> mOptions = new ArrayList<>();

    public static class VideoTrack {
        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;
    }

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    /**
     * Ignored, unlike libVLC, where this chooses hardware or software decoding for the media.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    public void release() {
    }
}
