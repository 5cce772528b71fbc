/*
 * Checks the app update offered when the main screen starts, and the camera firmware download run
 * by AppService, against a local test server in cloud. Each test resets the static state that
 * outlives Robolectric's per-test application, seeds the server with files and release entries,
 * and then drives dialogs by their buttons. The server's cutAt and holdAt settings break off or
 * pause a transfer after that many bytes, which lets the tests freeze progress at a known percent
 * or force a failure. Waits poll until the server or the dialogs show the expected state.
 */
package com.milato.hihz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.milato.hihz.Observable.OTADownloadObservable;
import com.milato.hihz.biz.OTAVersionDB;
import com.milato.hihz.common.Type;
import com.milato.hihz.entity.OTAVersionBean;
import com.milato.hihz.support.DvrVersionProgressDialog;
import com.milato.hihz.utils.SPUtils;

import cloud.Cloud;
import dashcam.Dashcam;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** App update (MainActivity.onStart) and firmware download (AppService) against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Cloud cloud;
    private Dashcam cam;
    private byte[] apk;

    @Before
    public void servers() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The download observable is a singleton, so observers left by earlier tests' activities
        // are removed.
        OTADownloadObservable.getInstance().deleteObservers();
        TestEnv.noDevice();
        cloud = TestEnv.cloud();
        // 40 KB of random bytes, the same on every run because the seed is the size.
        apk = bytes(40 * 1024);
        Files.write(new File(cloud.folder, "hihz-2.apk").toPath(), apk);
        // Publishes version code 2, named 1.1, one above the code that the same-version test
        // treats as current.
        cloud.app(app.getPackageName(), 2, "1.1", "Faster file list", "hihz-2.apk");
    }

    @After
    public void stop() {
        cloud.stop();
        if (cam != null) {
            cam.stop();
        }
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /** Starts the main screen and waits for its update dialog. */
    private static AlertDialog updateDialog(MainActivity[] main) throws InterruptedException {
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ProgressDialog is also an AlertDialog, so the download progress is excluded to be sure
        // the offer itself is returned.
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private File apkFile() {
        return new File(app.getExternalFilesDir(null), "DVR/tmp.apk");
    }

    @Test
    public void newerAppIsOfferedDownloadedAndInstalled() throws Exception {
        MainActivity[] main = new MainActivity[1];
        AlertDialog offer = updateDialog(main);
        // The title is the update tip followed by V and the version name.
        assertEquals(main[0].getString(R.string.app_update_tips) + "V1.1", shadowOf(offer).getTitle().toString());
        assertEquals("Faster file list", shadowOf(offer).getMessage().toString());
        // Declining closes the offer; idling the main looper lets the dismissal run.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());

        // A second main screen offers again; accepting downloads the apk and then asks for the
        // permission to install unknown apps.
        updateDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> shadowOf(main[0]).peekNextStartedActivity() != null);
        Intent allow = shadowOf(main[0]).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // The whole file is in place before the permission screen opens.
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        // Granting leads to an ACTION_VIEW of the package type with a content URI whose authority
        // is the package name.
        shadowOf(main[0]).receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName(), install.getData().getAuthority());
    }

    @Test
    public void sameVersionOrFailingServerOffersNothing() throws Exception {
        // The same version offers nothing, and neither does a 500 reply; each step waits for its
        // check request, then settles so that a late dialog would still be seen.
        cloud.releases.clear();
        cloud.app(app.getPackageName(), 1, "1.0", "", "hihz-2.apk");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.waitFor(() -> cloud.requests.size() == 1);
        settle();
        cloud.error = 500;
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.waitFor(() -> cloud.requests.size() == 2);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Lets replies that would change something arrive (for checks that nothing happens). */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 10 ms with the main looper idled give replies about 200 ms to arrive
        // and act.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void brokenDownloadSaysSoAndCancelStopsIt() throws Exception {
        MainActivity[] main = new MainActivity[1];
        // The reply breaks off after 8 KB of the 40 KB.
        cloud.cutAt = 8 * 1024;
        updateDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        TestEnv.waitFor(() -> main[0].getString(R.string.down_failed).equals(shadowOf(progress).getMessage().toString()));
        // The partial apk is deleted after the failure.
        assertFalse(apkFile().exists());

        cloud.cutAt = -1;
        // This time the transfer pauses at 8 KB instead of breaking, so the cancel lands
        // mid-download.
        cloud.holdAt = 8 * 1024;
        updateDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog second = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Max is the size in KB: 40 * 1024 bytes give 40, which shows that the length was read
        // before the hold.
        TestEnv.waitFor(() -> second.getMax() == 40);
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        // Releasing the hold lets the cancelled transfer end; the file must then be removed, and
        // no install permission is asked for.
        cloud.holdAt = -1;
        TestEnv.waitFor(() -> !apkFile().exists());
        assertNull(shadowOf(main[0]).getNextStartedActivityForResult());
    }

    /**
     * Starts the main screen with an HZ camera of that model and storage granted; once the camera is
     * typed, the user leaves and comes back (onRestart asks for its firmware).
     */
    private ActivityController<MainActivity> startWithCamera(String model, String version, String file) throws Exception {
        cam = TestEnv.dashcam("hz", model, 1);
        // Points the app at the test server for its update checks.
        System.setProperty("hihz.server", cloud.url());
        cloud.releases.clear();
        cloud.firmware(model, version, file);
        // OTAVersionDB is a singleton; clearing instance makes it open again for this test's
        // application.
        ReflectionHelpers.setStaticField(OTAVersionDB.class, "instance", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        int type = Type.DeviceType.valueOf(model).getVal();
        // device_type is stored once the camera has been identified; waiting for it means the
        // restart below sees a typed camera.
        TestEnv.waitFor(() -> (Integer) SPUtils.get(app, "device_type", 0) == type);
        // The full pause-to-resume cycle runs onRestart, which starts the firmware check.
        return main.pause().stop().restart().start().resume();
    }

    private static String text(DvrVersionProgressDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private long count(String part) {
        // The server adds requests from its own threads, so the list is read under its lock.
        synchronized (cloud.requests) {
            return cloud.requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    @Test
    public void newerFirmwareIsDownloadedWithProgressAndRecordedOnce() throws Exception {
        byte[] zip = bytes(10 * 1024);
        Files.write(new File(cloud.folder, "HS03_20250101.zip").toPath(), zip);
        // Pausing after 1 KB of 10 KB freezes the progress at 10%.
        cloud.holdAt = 1024;
        ActivityController<MainActivity> main = startWithCamera("HS03", "HS03_20250101", "HS03_20250101.zip");
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DvrVersionProgressDialog
                && "10%".equals(text((DvrVersionProgressDialog) ShadowDialog.getLatestDialog(), R.id.tv_show_download_percent)));
        DvrVersionProgressDialog dialog = (DvrVersionProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("HS03_20250101.zip", text(dialog, R.id.tv_show_download_filename));
        cloud.holdAt = -1;
        TestEnv.waitFor(() -> !dialog.isShowing());
        File local = new File(app.getExternalFilesDir(null), "HiDvr/version/HS03/HS03_20250101.zip");
        assertArrayEquals(zip, Files.readAllBytes(local.toPath()));
        OTAVersionBean row = OTAVersionDB.getInstance().getEntityByType("HS03");
        assertEquals("HS03_20250101", row.getVersionNo());
        assertEquals(local.getPath(), row.getLcoalPath());
        // The recorded row keeps the version, the local path and the length the server reported.
        assertEquals(zip.length, row.getServiceFileLen().longValue());

        // otaType=2 marks the firmware check; another restart must send one more check but no
        // second download, since the recorded version matches.
        long asked = count("otaType=2");
        main.pause().stop().restart().start().resume();
        TestEnv.waitFor(() -> count("otaType=2") == asked + 1);
        settle();
        assertEquals(1, count("/files/HS03_20250101.zip"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedFirmwareDownloadShowsInTheDialogAndTheNextCountsFromZero() throws Exception {
        byte[] zip = bytes(20 * 1024);
        Files.write(new File(cloud.folder, "A60_20250101.zip").toPath(), zip);
        // Holding after 10 KB of 20 KB freezes the progress at 50%.
        cloud.holdAt = 10 * 1024;
        ActivityController<MainActivity> main = startWithCamera("A60", "A60_20250101", "A60_20250101.zip");
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DvrVersionProgressDialog
                && "50%".equals(text((DvrVersionProgressDialog) ShadowDialog.getLatestDialog(), R.id.tv_show_download_percent)));
        DvrVersionProgressDialog dialog = (DvrVersionProgressDialog) ShadowDialog.getLatestDialog();
        // The stalled download fails at the read timeout (8 s).
        TestEnv.waitFor(() -> app.getString(R.string.down_failed).equals(text(dialog, R.id.tv_show_download_decribe)));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iv_show_download_close).performClick();
        assertFalse(dialog.isShowing());
        // The next check downloads it again, counted from zero.
        cloud.holdAt = 1024;
        main.pause().stop().restart().start().resume();
        TestEnv.waitFor(() -> dialog.isShowing() && "5%".equals(text(dialog, R.id.tv_show_download_percent)));
        cloud.holdAt = -1;
        TestEnv.waitFor(() -> !dialog.isShowing());
        assertArrayEquals(zip, Files.readAllBytes(new File(app.getExternalFilesDir(null), "HiDvr/version/A60/A60_20250101.zip").toPath()));
    }
}
