/*
 * Runs each job of a JXW dashcam from the main screen against the test camera in JXW mode, whose
 * requests are logged as `GET /?custom=1&cmd=...`. The `@Before` step clears the static connection
 * flags, camera count and JXW mode so no test inherits detection state. `connect` waits for
 * detection and the JXW connect flag. The `tab` and `click` overrides idle the main looper and
 * call `settle` so the camera's replies have landed before the asserts run. `list` and `cell` read
 * the Files tab; `media` puts a dated file and its hidden thumbnail on the card. Other tests check
 * a refused setting, reply matching at detection, and per-camera file lists.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.common.Config;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.JXWProtocol;
import com.milato.hihz.protocol.ProtocolCallback;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.widget.AdvancedIJKVideoPlayer;
import com.sun.net.httpserver.HttpServer;

import dashcam.JxwMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Every job of a JXW dashcam, from the main screen, against the stand-in in JXW mode. */
@RunWith(RobolectricTestRunner.class)
public class JxwJobsTest extends CamJobs {

    /**
     * Runs the shared jobs with the test camera in "jxw" mode, detected as the JXW type.
     */
    public JxwJobsTest() {
        super("jxw", IDeviceProtocol.Type.JXW);
    }

    @Before
    public void newProcess() {
        // These are static, so without this reset a test would begin with the previous test's
        // connection and camera count.
        MainActivity.isConnected = false;
        Config.CAMERACOUNT = 0;
        Config.JXW_DVR_MODE = null;
    }

    /** Starts the main screen on the JXW stand-in and waits until its pages are in the tabs. */
    MainActivity connect(int cameras) throws Exception {
        camera(null, cameras);
        // `detected()` alone would return too early; the JXW pages only replace the tabs once
        // `isOtherConnectDvr` is set.
        launch(() -> detected() && Config.isOtherConnectDvr);
        settle();
        return main.get();
    }

    /** Selects a tab, then waits for the camera's replies. */
    @Override
    void tab(int i) throws Exception {
        super.tab(i);
        settle();
    }

    View find(int page, int id) {
        return find(page(page), id);
    }

    boolean sent(String query) {
        // Exact match on the query part, so the parameters must be given in the order the app
        // sends them.
        return cam.requests.contains("GET /?custom=1&" + query);
    }

    /** The cell at a position of the file grid, laid out. */
    View cell(int position) {
        return row(find(1, R.id.file_listview), position);
    }

    /** Selects front or rear and a list tab (0 loop, 1 photo, 2 event) of the Files tab; returns its count. */
    String list(boolean rear, int kind) {
        // The front or rear choice must be made before the tab is selected. Idling the main looper
        // applies both, so the count text is read after the list has refreshed.
        find(1, rear ? R.id.backCam : R.id.frontCam).performClick();
        ((TabLayout) find(1, R.id.tl_tab_file_change)).getTabAt(kind).select();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) find(1, R.id.num_tv)).getText().toString();
    }

    static String count(int n) {
        // The count string carries a {0} placeholder, replaced here by the number; `count(3)` is
        // the text shown for three files.
        return text(R.string.browser_file_count).replace("{0}", "" + n);
    }

    /** A file on the card, with the thumbnail the camera keeps beside it. */
    void media(String dir, String name, String time) throws Exception {
        // JXW names use yyyyMMdd_HHmmss times, so "20240103_070000" gives 07:00:00.
        File f = TestEnv.dated(media(dir, name), "yyyyMMdd_HHmmss", time);
        // A one-byte file named "." plus the name plus ".jpg" in the same folder is the thumbnail
        // kept beside each file.
        Files.write(new File(f.getParentFile(), "." + name + ".jpg").toPath(), new byte[]{1});
    }

    /** Clicks a view, then waits for the camera's replies. */
    void click(View v) throws Exception {
        // Used for clicks that reach the camera; the plain `performClick` is kept where only the
        // screen changes.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    @Test
    public void detectionPutsJxwPagesInTabsAndStartsTheCamera() throws Exception {
        connect(1);
        assertEquals(JXWFileFragment.class, page(1).getClass());
        assertEquals(JXWSettingFragment.class, page(3).getClass());
        assertEquals(text(R.string.devic_connected), ((TextView) find(0, R.id.connect_state)).getText());
        String today = LocalDate.now().toString();
        // At connect the app sends these commands, the last one carrying today's date, and a 3006
        // command with a string value. Afterwards the camera reports recording.
        assertTrue(sent("cmd=3001&par=1") && sent("cmd=2001&par=1") && sent("cmd=3005&str=" + today));
        assertTrue(cam.requests.toString().contains("GET /?custom=1&cmd=3006&str="));
        assertTrue(cam.recording);
    }

    @Test
    public void previewPlaysTheLiveLinkSwitchesCameraAndSnapshots() throws Exception {
        connect(2);
        click(find(0, R.id.setting_btn_preview));
        Intent next = started();
        assertEquals(JXWPreviewActivity.class.getName(), next.getComponent().getClassName());
        JXWPreviewActivity preview = openLive(JXWPreviewActivity.class, next);
        settle();
        View player = preview.findViewById(R.id.ad_ijk), camSwitch = preview.findViewById(R.id.camSwitch);
        // The stream address is read from the private `mSource` of the player's inner
        // `ijkMediaPlayer` by reflection.
        assertEquals("rtsp://127.0.0.1/xxx.mov", ReflectionHelpers.getField(ReflectionHelpers.getField(player, "ijkMediaPlayer"), "mSource"));
        assertTrue(sent("cmd=2015&par=1") && ((AdvancedIJKVideoPlayer) player).isPlaying());
        // With two cameras the switch is shown, and it is selected while the front camera is live.
        assertTrue(camSwitch.getVisibility() == View.VISIBLE && camSwitch.isSelected());
        click(camSwitch);
        // Each click flips both the camera's lens and the switch's selection, so two clicks
        // restore the starting state.
        assertTrue(cam.rear && !camSwitch.isSelected());
        click(camSwitch);
        assertFalse(cam.rear || !camSwitch.isSelected());
        click(preview.findViewById(R.id.btn_snapshot));
        assertEquals(text(R.string.captrue_image_success), toast());
        // With two cameras one snapshot leaves two photos, one per camera, which later shows as
        // one photo in each camera's list.
        assertEquals(2, cam.list("Photo").size());
        assertTrue(((AdvancedIJKVideoPlayer) player).isPlaying());
        // Snapshot ends by sending 3001 with par=1, and the live player keeps playing.
        assertTrue(cam.requests.get(cam.requests.size() - 1).endsWith("cmd=3001&par=1"));
        closeLive();
        tab(1);
        assertEquals(count(1), list(false, 1));
        assertEquals(count(1), list(true, 1));
    }

    @Test
    public void filesTabListsPlaysShowsAndDownloads() throws Exception {
        camera(null, 1);
        media("Movie", "2024_0103_070000_001A.MP4", "20240103_070000");
        media("Photo", "2024_0103_070200_002A.JPG", "20240103_070200");
        connect(1);
        tab(1);
        int stop = cam.requests.indexOf("GET /?custom=1&cmd=2001&par=0");
        // Opening Files sends 2001 par=0 before 3001 par=2, and the camera ends up not recording.
        assertTrue(stop >= 0 && stop < cam.requests.indexOf("GET /?custom=1&cmd=3001&par=2"));
        assertFalse(cam.recording);
        // The front/rear title bar is hidden with a single camera; with two it is shown.
        assertEquals(View.GONE, find(1, R.id.rl_file_browser_title).getVisibility());
        assertEquals(count(1), list(false, 0));
        // Cell 2 holds the first file of the day.
        assertEquals("07:00:00", ((TextView) cell(2).findViewById(R.id.tv_file_item_file_time)).getText());
        String url = "http://" + cam.address() + "/";
        // Each listed file's thumbnail is fetched with cmd=4001 for videos and cmd=4002 for
        // photos.
        TestEnv.waitFor(() -> cam.requests.contains("GET /Movie/2024_0103_070000_001A.MP4?custom=1&cmd=4001"));
        cell(2).performClick();
        Intent play = started();
        assertEquals(JXWVLCPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Videos open in the VLC player with the file's plain HTTP address under "url"; photos go
        // to `ShowImgActivity` under "fileurl".
        assertEquals(url + "Movie/2024_0103_070000_001A.MP4", play.getStringExtra("url"));
        assertEquals(count(1), list(false, 1));
        TestEnv.waitFor(() -> cam.requests.contains("GET /Photo/2024_0103_070200_002A.JPG?custom=1&cmd=4002"));
        cell(2).performClick();
        Intent show = started();
        assertEquals(ShowImgActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(url + "Photo/2024_0103_070200_002A.JPG", show.getStringExtra("fileurl"));
        // Long press selects; Download saves into the app's folder, then the Local tab lists it.
        File local = new File(Common.getLocalDirs(), "2024_0103_070200_002A.JPG");
        // Deleting first means the later read only passes if the download wrote the file again.
        local.delete();
        // A long press enters edit mode and shows the edit bar; the following click selects the
        // cell for download.
        cell(2).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, find(1, R.id.edit_layout).getVisibility());
        cell(2).performClick();
        find(1, R.id.down_button).performClick();
        TestEnv.waitFor(() -> text(R.string.download_finish).equals(toast()));
        assertEquals("2024_0103_070200_002A.JPG", new String(Files.readAllBytes(local.toPath())));
        tab(2);
        // The Local tab lists the one downloaded photo.
        assertEquals(1, ((RecyclerView) find(2, R.id.rv_local_file_list)).getAdapter().getItemCount());
        // Leaving the tab turns live view and recording back on.
        assertTrue(sent("cmd=2015&par=1") && cam.recording);
        // A camera that stops answering is asked for live view again a second later, not at once.
        cam.stop();
        // Switching back and forth makes the app ask the stopped camera for live view again.
        tab(1);
        tab(2);
        // About half a second of idling (25 × 20 ms): only one failed request may be logged in
        // that time.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, liveRequestsFailed());
        // After `later(1)` the retry runs, giving a second failure.
        later(1);
        TestEnv.waitFor(() -> liveRequestsFailed() == 2);
    }

    static long liveRequestsFailed() {
        // Counts the pool's log lines that name the live-view command, one per failed attempt.
        return ShadowLog.getLogsForTag("ShortTimeTask").stream().filter(l -> l.msg.contains("cmd=2015&par=1")).count();
    }

    @Test
    public void settingsTabShowsAndChangesTheCamerasValues() throws Exception {
        connect(1);
        media("Movie", "2024_0103_070000_001A.MP4", "20240103_070000");
        tab(3);
        TextView duration = (TextView) find(3, R.id.tv_set_video_duration), size = (TextView) find(3, R.id.tv_dvr_resolution);
        TextView gsensor = (TextView) find(3, R.id.tv_sensitive_level);
        View sound = find(3, R.id.iv_sound_switch), park = find(3, R.id.iv_park_monitor);
        // Version and storage come from the camera's replies.
        assertEquals("NT96670_JXW_V1.0.3", ((TextView) find(3, R.id.tv_dvr_version)).getText());
        assertEquals(FileUtil.getFileSize(JxwMode.CARD - 25), ((TextView) find(3, R.id.tv_storage_info)).getText());
        assertEquals("3 minutes", duration.getText());
        assertEquals("1920x1080 30P", size.getText());
        assertEquals(text(R.string.middle), gsensor.getText());
        assertTrue(sound.isSelected() && !park.isSelected());

        click(find(3, R.id.ll_video_duration));
        // The fourth duration option sets 10 minutes; the first resolution option sets 2560x1440
        // 30P.
        click(dialog().findViewById(R.id.tv_set_video_time_four));
        assertEquals(text(R.string.setting_success), toast());
        assertEquals("10 minutes", duration.getText());
        click(find(3, R.id.ll_dvr_resolution));
        click(dialog().findViewById(R.id.tv_set_video_time_one));
        assertEquals("2560x1440 30P", size.getText());
        click(sound);
        click(park);
        click(find(3, R.id.ll_sensitive_level));
        click(dialog().findViewById(R.id.tv_set_sensitive_level_high));
        assertEquals(text(R.string.high), gsensor.getText());
        assertTrue(!sound.isSelected() && park.isSelected());
        // `TreeMap` orders the camera's settings by key, so the expected string does not depend on
        // hash order. It lists the index or state each command received.
        assertEquals("{2002=0, 2003=3, 2007=0, 2011=3, 3038=1}", new TreeMap<>(cam.settings).toString());
        // Each setting stops live view first and starts it again after.
        assertTrue(cam.requests.indexOf("GET /?custom=1&cmd=2015&par=0") < cam.requests.indexOf("GET /?custom=1&cmd=2003&par=3"));
        assertTrue(cam.requests.get(cam.requests.size() - 1).endsWith("cmd=2015&par=1"));
    }

    @Test
    public void settingsTabFormatsResetsAndSetsWifi() throws Exception {
        connect(1);
        media("Movie", "2024_0103_070000_001A.MP4", "20240103_070000");
        tab(3);
        click(find(3, R.id.ll_format_storage));
        click(dialog().findViewById(R.id.tv_format_sd_btn));
        assertEquals(text(R.string.sd_format_success), toast());
        // The format empties the card's Movie folder.
        assertTrue(cam.list("Movie").isEmpty());
        click(find(3, R.id.iv_park_monitor));
        assertEquals("1", cam.settings.get("3038"));
        Thread.sleep(301);
        click(find(3, R.id.ll_reset_factory));
        // The reset is sent after the dialog's confirm button, and it turns parking monitor back
        // to "0".
        click(dialog().findViewById(R.id.tv_disconnect_sure));
        assertEquals(text(R.string.setting_success), toast());
        assertEquals("0", cam.settings.get("3038"));
        assertFalse(find(3, R.id.iv_park_monitor).isSelected());

        click(find(3, R.id.ll_ssid_info));
        Dialog wifi = dialog();
        EditText ssid = wifi.findViewById(R.id.ssid), password = wifi.findViewById(R.id.password);
        // The dialog opens filled with the camera's current name and password.
        assertEquals("DASHCAM-0001", ssid.getText().toString());
        assertEquals("12345678", password.getText().toString());
        ssid.setText("CAM 1234");
        wifi.findViewById(R.id.ok_button).performClick();
        // "CAM 1234" is refused with the name-limit toast, and nothing is sent.
        assertEquals(text(R.string.wifi_name_limit), toast());
        ssid.setText("MYCAM-2024");
        password.setText("abcd1234");
        click(wifi.findViewById(R.id.ok_button));
        // An accepted name and password close the dialog and reach the camera.
        assertFalse(wifi.isShowing());
        assertEquals(text(R.string.setting_success), toast());
        assertEquals("MYCAM-2024", cam.ssid);
        assertEquals("abcd1234", cam.password);
    }

    @Test
    public void aSettingTheCameraRefusesKeepsTheOldValue() throws Exception {
        connect(1);
        tab(3);
        View sound = find(3, R.id.iv_sound_switch);
        assertTrue(sound.isSelected());
        // The camera streams again (a second phone) between the app's stop and its setting.
        CountDownLatch hold = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        // A task that blocks on the latch takes a worker of the app's JXW pool, so the task from
        // the sound click waits in the pool's queue.
        JXWShortTimeTaskPool.getInstance().getPool().execute(() -> {
            held.set(true);
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        TestEnv.waitFor(held::get);
        sound.performClick();
        // Once the click's task is queued, the test turns live view back on behind the app's back,
        // then releases the latch so the setting runs against a streaming camera.
        TestEnv.waitFor(() -> !((ThreadPoolExecutor) JXWShortTimeTaskPool.getInstance().getPool()).getQueue().isEmpty());
        new URL("http://" + cam.address() + "/?custom=1&cmd=2015&par=1").openStream().close();
        hold.countDown();
        settle();
        // The refusal shows the failure toast, the switch stays selected, and command 2007 keeps
        // "1".
        assertEquals(text(R.string.setting_failed), toast());
        assertTrue(sound.isSelected());
        assertEquals("1", cam.settings.get("2007"));
    }

    @Test
    public void detectionRejectsAReplyToAnotherCommand() throws Exception {
        // Port 0 lets the system pick a free port; the `hihz.camera` property points the protocol
        // at this server.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] body = {"<Function><Cmd>3001</Cmd><Status>0</Status></Function>"};
        other.createContext("/", ex -> {
            byte[] b = body[0].getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        other.start();
        System.setProperty("hihz.camera", "127.0.0.1:" + other.getAddress().getPort());
        try {
            // Three bodies are tried in turn: a reply for 3001, an HTML page, and a reply for
            // 3016. The shared array lets the handler serve each one.
            for (String reply : new String[]{body[0], "<html><body>router</body></html>", "<Function><Cmd>3016</Cmd><Status>0</Status></Function>"}) {
                body[0] = reply;
                String[] result = new String[1];
                new JXWProtocol(RuntimeEnvironment.getApplication()).connect(new ProtocolCallback() {
                    @Override
                    public void onSuccess(IDeviceProtocol p) {
                        result[0] = "JXW";
                    }

                    @Override
                    public void onFailure(String msg) {
                        result[0] = msg;
                    }
                });
                TestEnv.waitFor(() -> result[0] != null);
                // Only the reply whose Cmd is 3016 counts as a JXW camera; the other two fail with
                // "JXW Connect Failed".
                assertEquals(reply.contains("3016") ? "JXW" : "JXW Connect Failed", result[0]);
            }
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void filesOfEachCameraAndKindGoToTheirOwnList() throws Exception {
        camera(null, 2);
        String[] dirs = {"Movie", "Photo", "EMR"};
        // Kind k gets k + 1 files for each camera: names ending "A" are the front camera's and "B"
        // the rear's. For k = 2 and n = 1 the name holds 072100.
        for (int kind = 0; kind < 3; kind++) {
            for (int n = 0; n <= kind; n++) {
                String ext = kind == 1 ? ".JPG" : ".MP4";
                media(dirs[kind], "2024_0103_07" + kind + n + "00_00" + n + "A" + ext, "20240103_07" + kind + n + "00");
                media(dirs[kind], "2024_0103_07" + kind + n + "00_00" + n + "B" + ext, "20240103_07" + kind + n + "00");
            }
        }
        // One extra rear emr file a day earlier, so the rear event list counts 4 where the front
        // one counts 3.
        media("EMR", "2024_0102_080000_009B.MP4", "20240102_080000");
        connect(2);
        tab(1);
        assertEquals(View.VISIBLE, find(1, R.id.rl_file_browser_title).getVisibility());
        assertEquals(count(1), list(false, 0));
        assertEquals(count(2), list(false, 1));
        assertEquals(count(3), list(false, 2));
        assertEquals(count(1), list(true, 0));
        assertEquals(count(2), list(true, 1));
        assertEquals(count(4), list(true, 2));
        // Newest day first; each day starts a row with its date.
        assertEquals("2024-01-03", ((TextView) cell(0).findViewById(R.id.tv_file_time)).getText());
        // Kind 2, n = 2 gives 072200, the newest time, so the newest file comes first.
        assertEquals("07:22:00", ((TextView) cell(2).findViewById(R.id.tv_file_item_file_time)).getText());
        // Cell 6 starts the earlier day with its own date row.
        assertEquals("2024-01-02", ((TextView) cell(6).findViewById(R.id.tv_file_time)).getText());
    }
}
