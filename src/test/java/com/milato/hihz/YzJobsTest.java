/*
 * Runs the shared AppCamJobs checks against the dashcam in yz mode, supplying the YZ protocol
 * type, its screen classes, the RTSP video address and the recorder-mode check.
 */
package com.milato.hihz;

import static org.junit.Assert.assertTrue;

import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.yz.YZFileBrowserFragment;
import com.milato.hihz.yz.YZPreviewActivity;
import com.milato.hihz.yz.YZSettingsFragment;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job of a YZ dashcam against the stand-in in yz mode. */
@RunWith(RobolectricTestRunner.class)
public class YzJobsTest extends AppCamJobs {

    public YzJobsTest() {
        super("yz", IDeviceProtocol.Type.YZ, YZFileBrowserFragment.class, YZSettingsFragment.class, YZPreviewActivity.class);
    }

    @Override
    String videoUrl(String name) {
        return "rtsp://" + cam.address() + ":554/" + name;
    }

    @Override
    void recorderMode() throws Exception {
        // AppMode answers enterrecorder and exitrecorder only in yz mode, so this check belongs to
        // YZ; the exit can arrive later, hence the wait rather than an assert.
        assertTrue(before("enterrecorder", "getmediainfo"));
        TestEnv.waitFor(() -> asked("exitrecorder"));
    }
}
