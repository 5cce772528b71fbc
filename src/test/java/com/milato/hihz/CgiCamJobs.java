/*
 * Adds what the CGI cameras need on top of CamJobs. Static flags that outlive activities are
 * cleared before and after each test. open() waits for both detection and connection and then
 * settles. Dated media get the hidden thumbnail the camera keeps beside each video, and preview()
 * checks the started screen against the camera's RTSP url.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.milato.hihz.common.Config;
import com.milato.hihz.protocol.IDeviceProtocol;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of a dashcam that speaks the HZ CGI (HZ and HZPro share the main screen's pages and preview). */
public abstract class CgiCamJobs extends CamJobs {

    CgiCamJobs(String mode, IDeviceProtocol.Type type) {
        super(mode, type);
    }

    @Before
    public void newProcess() {
        // These static fields survive between tests in one JVM; clearing them makes each test
        // start disconnected and without password access.
        MainActivity.isConnected = false;
        Config.isAllowUserSee = false;
    }

    @After
    @Override
    public void stop() {
        super.stop();
        // Cleared again once the screens are gone, so a test that entered the password leaves
        // nothing behind.
        Config.isAllowUserSee = false;
    }

    /** Starts the main screen and waits until the app has found and typed the camera. */
    MainActivity open() throws Exception {
        launch(() -> detected() && MainActivity.isConnected);
        // Settling here keeps the requests sent while connecting out of the test's own checks.
        settle();
        return main.get();
    }

    /** A file on the card, with the thumbnail the camera keeps beside a video. */
    File media(String dir, String name, String time) throws Exception {
        // TestEnv.dated stamps the file with time in yyyyMMdd_HHmmss form. For example,
        // 20240103_070000.MP4 gets a one-byte .20240103_070000.jpg beside it, which is the path
        // the Files page later requests.
        File f = TestEnv.dated(media(dir, name), "yyyyMMdd_HHmmss", time);
        if (name.endsWith(".MP4")) {
            Files.write(new File(f.getParentFile(), "." + name.replace(".MP4", ".jpg")).toPath(), new byte[]{1});
        }
        return f;
    }

    static int fileCount(Fragment page) {
        // getFileCount is called on the page by reflection.
        return ReflectionHelpers.callInstanceMethod(page, "getFileCount");
    }

    /** File i of date row r of a Files page, laid out. */
    static View cell(Fragment page, int r, int i) {
        // A Files page nests a list in each date row: row r of movie_rv, then item i of that row's
        // rv_list.
        return row(row(find(page, R.id.movie_rv), r).findViewById(R.id.rv_list), i);
    }

    PreviewActivity preview() throws Exception {
        click(page(0), R.id.setting_btn_preview);
        // The start is posted, so the wait peeks until an intent is queued without consuming it;
        // started() takes it next.
        TestEnv.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent next = started();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // The url extra must point at the camera's address with the path /liveRTSP/av1.
        assertEquals("rtsp://" + cam.address() + "/liveRTSP/av1", next.getStringExtra("url"));
        return openLive(PreviewActivity.class, next);
    }

    /** Each check is a name and a key the Wi-Fi dialog turns down, and the toast that says why. */
    static void refused(Dialog wifi, EditText name, EditText key, int ok, Object[][] checks) {
        for (Object[] c : checks) {
            name.setText((String) c[0]);
            key.setText((String) c[1]);
            // Each pair must leave the dialog open and produce the toast text c[2]; the fields are
            // overwritten for each check.
            wifi.findViewById(ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(text((Integer) c[2]), toast());
        }
    }
}
