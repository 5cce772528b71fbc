/*
 * Runs a Socket dashcam's jobs through the app's screens and also checks SocketManager on its own.
 * The screen tests start the app against a Dashcam server in socket mode and wait until detection
 * lands on the Socket pages. They then click through the pages and read back both the screen and
 * the server's files, settings and logged requests. The lower tests skip the screens. connect()
 * starts SocketManager with a new SocketProtocol, set() pushes a command through its event entry,
 * and the two subscriber methods collect the replies posted on the EventBus. JUnit makes a new
 * instance for every test, so results and replies start empty each time.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milato.hihz.entity.EventBusBean;
import com.milato.hihz.entity.ParamsEntity;
import com.milato.hihz.entity.RevEntity;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolCallback;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.protocol.SocketProtocol;
import com.milato.hihz.socket.SocketFileBrowserFragment;
import com.milato.hihz.socket.SocketPreviewActivity;
import com.milato.hihz.socket.SocketSettingsFragment;
import com.milato.hihz.socket.utils.SocketManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/** The jobs of a Socket dashcam from the app's start against the stand-in, and the rules of SocketManager. */
@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest extends CamJobs {

    public SocketJobsTest() {
        super("socket", IDeviceProtocol.Type.SOCKET);
    }

    /**
     * Starts one camera with no model, then returns only once detection has finished and pager
     * page 1 is the Socket file browser.
     */
    MainActivity start() throws Exception {
        camera(null, 1);
        return launch(() -> detected() && page(1) instanceof SocketFileBrowserFragment);
    }

    /**
     * The server logs socket traffic with a "TCP " prefix. This matches any such request whose
     * text contains the given JSON fragment, so a single pair like "\"msg_id\":9" is enough.
     */
    boolean sent(String json) {
        return requests().stream().anyMatch(r -> r.startsWith("TCP ") && r.contains(json));
    }

    @Test
    public void detectionGivesSocketPagesAndPreviewPlaysAndSnapshots() throws Exception {
        start();
        assertTrue(page(3) instanceof SocketSettingsFragment);
        click(page(0), R.id.setting_btn_preview);
        Intent next = started();
        assertEquals(SocketPreviewActivity.class.getName(), next.getComponent().getClassName());
        SocketPreviewActivity preview = openLive(SocketPreviewActivity.class, next);
        // The player logs its prepareAsync call, so the RTSP address it was given is read back
        // from Robolectric's captured log.
        assertTrue(ShadowLog.getLogsForTag("IjkMediaPlayer").stream()
                .anyMatch(l -> l.msg.equals("prepareAsync rtsp://127.0.0.1/live")));
        preview.findViewById(R.id.btn_snapshot).performClick();
        TestEnv.waitFor(() -> text(R.string.captrue_image_success).equals(toast()));
        // One snapshot must leave exactly one file in the camera's Photo folder.
        assertEquals(1, cam.list("Photo").size());
        // A card that takes no photo: the camera answers 306, a final failure.
        for (File f : cam.list("Photo")) {
            // A directory can only be deleted once it is empty, so its files go first; a one-byte
            // file named Photo then takes the folder's place.
            f.delete();
        }
        new File(cam.folder, "Photo").delete();
        Files.write(new File(cam.folder, "Photo").toPath(), new byte[1]);
        preview.findViewById(R.id.btn_snapshot).performClick();
        TestEnv.waitFor(() -> text(R.string.captrue_image_failed).equals(toast()));
        closeLive();
    }

    @Test
    public void filesComeTwentyAPageAndPlayShowAndDownload() throws Exception {
        camera(null, 1);
        // Twenty-five movies on one date, one a minute from 08:00 to 08:24, so more than one page
        // of twenty.
        for (int i = 0; i < 25; i++) {
            media("Movie", String.format("20240102_08%02d00_F.mp4", i));
        }
        media("Photo", "20240103_070100_F.jpg");
        // The earlier photo is added second; both photos share a date, so the picture list has one
        // date row and two file rows.
        media("Photo", "20240103_065900_F.jpg");
        media("Event", "20240103_070200_F.mp4");
        start();
        tab(1);
        Fragment browser = page(1);
        // The first child fragment of the browser is the movie list.
        Fragment movie = browser.getChildFragmentManager().getFragments().get(0);
        later(1);
        // A date row and the first twenty files, then load-more brings the other five.
        TestEnv.waitFor(() -> count(movie) == 21);
        // Row 0 is the date row, so row 1 is the first file; its URL shows the 08:24 movie comes
        // first, newest on top.
        row(find(movie, R.id.movie_rv), 1).performClick();
        assertEquals("http://" + cam.address() + "/Movie/20240102_082400_F.mp4", started().getStringExtra("filePath"));
        pull(movie, -1000);
        // 26 is the date row plus all 25 movies.
        TestEnv.waitFor(() -> count(movie) == 26);
        // The load-more request sent over TCP carries param "20".
        assertTrue(sent("\"param\":\"20\""));
        Fragment event = files(2);
        // One event file plus its date row.
        TestEnv.waitFor(() -> count(event) == 2);
        Fragment picture = files(1);
        TestEnv.waitFor(() -> count(picture) == 3);
        photoShowsAndDownloads(picture, "http://" + cam.address() + "/Photo/20240103_070100_F.jpg", "20240103_070100_F.jpg",
                "20240103_065900_F.jpg");
    }

    /** Opens the Settings tab and waits for the values of all settings, device info and options. */
    Fragment settings() throws Exception {
        start();
        tab(3);
        Fragment page = page(3);
        later(3);
        // The three queries go out on pooled threads in any order: wait for the settings' reply too.
        TestEnv.waitFor(() -> "SOCKCAM_V1.0".equals(shown(page, R.id.dvr_version)) && sent("\"msg_id\":9")
                && !shown(page, R.id.recode_time).isEmpty());
        // The first reading of the recording time has to be 1minute before any change is made.
        assertEquals(as(page, "1minute"), shown(page, R.id.recode_time));
        return page;
    }

    @Test
    public void settingsShowAndChangeTheCameraValues() throws Exception {
        Fragment page = settings();
        assertEquals(as(page, "mid"), shown(page, R.id.collision_sensitivity));
        // Option 2 of the recording-time list is 5minute. The wait holds until both the camera's
        // stored value and the shown value agree.
        pick(page, R.id.rl_recode_time, 2);
        TestEnv.waitFor(() -> "5minute".equals(cam.settings.get("video_log_duration"))
                && as(page, "5minute").equals(shown(page, R.id.recode_time)));
        // The resolutions offered are the camera's options.
        pick(page, R.id.rl_video_resolution, 1);
        // Option 1 among the camera's resolution options is 1440P@30fps.
        TestEnv.waitFor(() -> "1440P@30fps".equals(cam.settings.get("video_resolution")));
        pick(page, R.id.rl_collision_sensitivity, 2);
        TestEnv.waitFor(() -> "low".equals(cam.settings.get("g_sensor_sensitity")));
        // Each switch must move the camera's value away from what it held before the click. was
        // and key are copied into effectively final locals so the lambda can read them.
        int[] switches = {R.id.iv_recording_switch_slider, R.id.iv_parking_monitor_switch_slider,
                R.id.iv_driving_record_switch_slider, R.id.iv_wdr_switch_slider};
        String[] keys = {"sound_switch", "park_monitor", "record_switch", "wdr_switch"};
        for (int i = 0; i < 4; i++) {
            String was = cam.settings.get(keys[i]);
            click(page, switches[i]);
            String key = keys[i];
            TestEnv.waitFor(() -> !was.equals(cam.settings.get(key)));
        }
        // Only the latest toast is read, and after the switches it must be the send notice.
        assertEquals(text(R.string.command_format_send), toast());
        // A value the camera refuses: the failure toast, and the shown value stays.
        set("video_log_duration", "9minute");
        TestEnv.waitFor(() -> text(R.string.command_format_send_failed).equals(toast()));
        assertEquals("5minute", cam.settings.get("video_log_duration"));
        assertEquals(as(page, "5minute"), shown(page, R.id.recode_time));
    }

    @Test
    public void wifiCardFormatAndFactoryReset() throws Exception {
        camera(null, 1);
        media("Movie", "20240102_081500_F.mp4");
        Fragment page = settings();
        click(page, R.id.rl_ssid_set);
        TestEnv.waitFor(() -> dialog() != null && dialog().isShowing());
        Dialog wifi = dialog();
        // The dialog opens filled with the camera's current SSID and password.
        assertEquals(cam.ssid, ((EditText) wifi.findViewById(R.id.tv_layout3)).getText().toString());
        assertEquals(cam.password, ((EditText) wifi.findViewById(R.id.tv_layout5)).getText().toString());
        ((EditText) wifi.findViewById(R.id.tv_layout3)).setText("CAR");
        wifi.findViewById(R.id.tv_layout7).performClick();
        assertEquals(text(R.string.wifi_change_toast1), toast());
        ((EditText) wifi.findViewById(R.id.tv_layout3)).setText("MYCAR-5678");
        ((EditText) wifi.findViewById(R.id.tv_layout5)).setText("abcdefgh");
        wifi.findViewById(R.id.tv_layout7).performClick();
        TestEnv.waitFor(() -> "MYCAR-5678".equals(cam.ssid) && "abcdefgh".equals(cam.password));
        click(page, R.id.rl_card_info);
        // dialog() still returns the Wi-Fi dialog until the card dialog opens; the identity check
        // waits for the new one.
        TestEnv.waitFor(() -> dialog() != wifi && dialog().isShowing());
        assertEquals("32.0GB", ((TextView) dialog().findViewById(R.id.tv_sd_card_info_one)).getText().toString());
        dialog().dismiss();
        // Movie holds the one file added above; the recording-time setting is passed with the
        // values 3minute and 1minute.
        formatAndReset(page, "Movie", "video_log_duration", "3minute", "1minute");
    }

    // ---- SocketManager's rules ----

    final List<String> results = new ArrayList<>();
    /**
     * Set-result and Wi-Fi replies both land in this one list, in the order the EventBus delivers
     * them.
     */
    final List<RevEntity> replies = new ArrayList<>();

    void connect() {
        // The ProtocolManager's current protocol is released before SocketManager starts with a
        // new SocketProtocol. The callback records "success" or the failure message into results
        // in arrival order.
        ProtocolManager.get().release();
        SocketManager.getInstance().start(new ProtocolCallback() {
            @Override
            public void onSuccess(IDeviceProtocol protocol) {
                results.add("success");
            }

            @Override
            public void onFailure(String msg) {
                results.add(msg);
            }
        }, new SocketProtocol(RuntimeEnvironment.getApplication()));
    }

    /**
     * Builds a msg_id 2 command with the setting name as type and the value as param, wrapped in a
     * ParamsEntity with command index 2. It goes straight into SocketManager.onSpeechEvent under
     * TAG_SEND_CMD_DVR, without any screen.
     */
    static void set(String type, String value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("msg_id", 2);
        map.put("type", type);
        map.put("param", value);
        ParamsEntity params = new ParamsEntity();
        params.setCmdIdx(2);
        params.setEntity(map);
        SocketManager.onSpeechEvent(new EventBusBean(params, "TAG_SEND_CMD_DVR"));
    }

    @Subscriber(tag = "TAG_DVR_SET_RESULT")
    private void setResult(RevEntity rev) {
        replies.add(rev);
    }

    @Subscriber(tag = "TAG_GET_DVR_WIFI")
    private void wifiInfo(RevEntity rev) {
        replies.add(rev);
    }

    @Test
    public void aRefusedCommandIsPostedWithItsError() throws Exception {
        camera(null, 1);
        // Registering before connect means no reply can arrive before the subscribers are in
        // place.
        EventBus.getDefault().register(this);
        connect();
        TestEnv.waitFor(() -> results.contains("success"));
        set("wdr_switch", "maybe");
        TestEnv.waitFor(() -> replies.size() == 1);
        assertEquals(-1, replies.get(0).getRval());
        assertEquals("off", cam.settings.get("wdr_switch"));
        set("wdr_switch", "on");
        TestEnv.waitFor(() -> replies.size() == 2);
        EventBus.getDefault().unregister(this);
        // The valid value gets rval 0, and the camera takes it.
        assertEquals(0, replies.get(1).getRval());
        assertEquals("on", cam.settings.get("wdr_switch"));
    }

    @Test
    public void aReplySplitAcrossReadsIsPostedWhole() throws Exception {
        // noDevice resets both addresses and binds AppService; hihz.camera is then pointed at this
        // test's own server.
        TestEnv.noDevice();
        byte[] json = "{\"rval\":0,\"msg_id\":1555,\"ssid\":\"SPLIT-CAM\",\"passwd\":\"12345678\"}".getBytes();
        // The reply frame is a four-byte marker, msg_id 1555 and the JSON length as big-endian
        // ints (ByteBuffer's default), then the 63-byte JSON, 75 bytes in all.
        byte[] frame = ByteBuffer.allocate(12 + json.length).put("ABBC".getBytes()).putInt(1555).putInt(json.length).put(json).array();
        try (ServerSocket server = new ServerSocket(0)) {
            System.setProperty("hihz.camera", "127.0.0.1:" + server.getLocalPort());
            Thread camera = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // The app's request is read in full before replying: 8 bytes skipped, then a
                    // 4-byte length, then that many bytes.
                    in.readFully(new byte[8]);
                    in.readFully(new byte[in.readInt()]);
                    OutputStream out = s.getOutputStream();
                    // Chunks 0–6, 6–20 and 20–75 with 100 ms pauses. The first chunk cuts inside
                    // the msg_id field and the second ends 8 bytes into the JSON, so the reader
                    // must join partial reads.
                    for (int[] part : new int[][]{{0, 6}, {6, 20}, {20, frame.length}}) {
                        out.write(frame, part[0], part[1] - part[0]);
                        out.flush();
                        Thread.sleep(100);
                    }
                    // Reads until the app closes, so the connection stays open while the reply is
                    // handled.
                    in.transferTo(OutputStream.nullOutputStream());
                } catch (Exception e) {
                    // the app closed the connection
                }
            });
            // Daemon, so a thread still blocked in accept or read cannot keep the JVM alive after
            // the test.
            camera.setDaemon(true);
            camera.start();
            EventBus.getDefault().register(this);
            connect();
            TestEnv.waitFor(() -> replies.size() == 1);
            EventBus.getDefault().unregister(this);
        }
        // Exactly one success and no failure message, so the split frame was not taken as a broken
        // reply.
        assertEquals("[success]", results.toString());
        assertEquals("SPLIT-CAM", replies.get(0).getSsid());
    }

    @Test
    public void detectionFailsAtOnceWhenNothingListensAndSoonWhenNothingAnswers() throws Exception {
        TestEnv.noDevice();
        connect();
        TestEnv.waitFor(() -> !results.isEmpty());
        // With nothing listening, the connect is refused and the failure message starts with this
        // prefix.
        assertTrue(results.get(0).startsWith("连接失败"));
        // A server that takes the connection but never answers a frame is no socket camera.
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket never calls accept, but the OS still completes the TCP handshake into its
            // backlog. The connect succeeds and only the reply is missing.
            System.setProperty("hihz.camera", "127.0.0.1:" + silent.getLocalPort());
            connect();
            TestEnv.waitFor(() -> results.size() == 2);
        }
        assertEquals("No answer", results.get(1));
    }
}
