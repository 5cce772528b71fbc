/*
 * Runs the shared app-camera jobs for an SGK dashcam and adds a detection check in which the YZ
 * protocol wins.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;

import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.sgk.SGKFileBrowserFragment;
import com.milato.hihz.sgk.SGKPreviewActivity;
import com.milato.hihz.sgk.SGKSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every job of an SGK dashcam against the stand-in in sgk mode. */
@RunWith(RobolectricTestRunner.class)
public class SgkJobsTest extends AppCamJobs {

    public SgkJobsTest() {
        super("sgk", IDeviceProtocol.Type.SGK, SGKFileBrowserFragment.class, SGKSettingsFragment.class, SGKPreviewActivity.class);
    }

    @Override
    String videoUrl(String name) {
        // Video files are fetched from the camera's root by name alone.
        return "http://" + cam.address() + "/" + name;
    }

    @Override
    void recorderMode() {
        // SGK has no recorder mode.
        assertEquals(0, requests().stream().filter(r -> r.contains("recorder")).count());
    }

    /** YZ asks the same /app/getdeviceattr first and takes every firmware but an F86 one. */
    @Test
    public void yzIsTriedFirstAndTakesFirmwareOtherThanF86() throws Exception {
        // Model DVR_V2.0 is not an F86 firmware, so detection must settle on YZ rather than SGK.
        camera("DVR_V2.0", 1);
        launch(() -> ProtocolManager.get().getCurrentType() == IDeviceProtocol.Type.YZ);
    }
}
