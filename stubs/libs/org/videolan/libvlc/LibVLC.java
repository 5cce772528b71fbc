// Stand-in for libVLC's LibVLC (native): loadLibraries() is a no-op, an instance only carries its options.
package org.videolan.libvlc;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class LibVLC {
    private static final String TAG = "LibVLC";

    public LibVLC(Context context, List<String> options) {
        Log.d(TAG, "new LibVLC " + options);
    }

    public static void loadLibraries() {
    }

    /**
     * Does nothing, unlike libVLC, where release frees the native instance.
     */
    public void release() {
    }
}
