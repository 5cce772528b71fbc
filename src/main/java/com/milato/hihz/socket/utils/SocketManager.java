/*
 * Manages the single command connection to a socket-protocol camera. start opens a SocketClient
 * wrapped in a Link handler, and the first reply frame, a failure or a timeout settles the
 * ProtocolCallback once. After that, onSpeechEvent frames and sends commands, and onFrame routes
 * each reply to an EventBus tag chosen by its message id. The shared state is the current link and
 * the pending callback, which Link and the timeout check handle on the main looper.
 */
package com.milato.hihz.socket.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Config;
import com.milato.hihz.entity.EventBusBean;
import com.milato.hihz.entity.ParamsEntity;
import com.milato.hihz.entity.RevEntity;
import com.milato.hihz.protocol.ProtocolCallback;
import com.milato.hihz.protocol.SocketProtocol;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.simple.eventbus.EventBus;

/**
 * Runs the socket protocol over one SocketClient: commands go out as "ABBC" frames, and each
 * reply frame is parsed into a RevEntity and posted on the tag of the screen that waits for it.
 * Address: the host and port of CameraCommand.getCameraIp() (DEFAULT_PORT when it names no port);
 * the camera serves its files over HTTP on that same address.
 */
public class SocketManager {
    private static final String TAG = "SocketManager";
    /** Command port of the camera (Amba JSON) when the camera address names no port. */
    private static final int DEFAULT_PORT = 7878;
    /** A camera answers the heartbeat sent on connect within this time, or detection moves on. */
    private static final long ANSWER_TIMEOUT = 3000;
    private static SocketManager instance;

    /**
     * This one thread only schedules the answer timeout; the check itself is posted to the link's
     * main-thread handler.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private Link link;
    /**
     * Non-null while detection is pending; it is set to null before being called, so success or
     * failure is reported at most once.
     */
    private ProtocolCallback callback;
    private SocketProtocol protocol;

    /** Receives the messages of one SocketClient; those of a replaced client are dropped. */
    private class Link extends Handler {
        SocketClient client;

        Link() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (this != link) {
                return;
            }
            switch (msg.what) {
                case 4098: // status text; a failed first connect ends detection at once
                    // Only status texts starting with this prefix end detection, and only while a
                    // callback is pending; other status texts are ignored.
                    if (callback != null && String.valueOf(msg.obj).startsWith("连接失败")) {
                        fail(String.valueOf(msg.obj));
                    }
                    break;
                case 277: // reconnects used up
                    fail("Socket Connect Failed");
                    break;
                case 278: // a frame: the first one shows a camera answers
                    // The first frame completes detection before it is parsed, so onSuccess runs
                    // even if that frame has no known receiver.
                    if (callback != null) {
                        ProtocolCallback cb = callback;
                        callback = null;
                        cb.onSuccess(protocol);
                    }
                    onFrame((byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * Connects to the camera and reports to the callback once: success at its first reply,
     * failure when the connect fails or nothing answers in time.
     */
    public void start(ProtocolCallback callback, SocketProtocol protocol) {
        this.callback = callback;
        this.protocol = protocol;
        // The old client is disconnected, and its Link stops handling messages once link is
        // replaced below.
        if (link != null) {
            link.client.disconnect();
        }
        String ip = CameraCommand.getCameraIp();
        if (ip == null) {
            // Cleared so that onSpeechEvent drops commands instead of sending them to the old
            // client.
            link = null;
            fail("No camera address");
            return;
        }
        int i = ip.indexOf(':');
        // e.g. "cam:9000" gives host "cam" and port 9000, while "cam" alone uses DEFAULT_PORT.
        String host = i < 0 ? ip : ip.substring(0, i);
        Config.RTSP_URL = "rtsp://" + host + "/live";
        // link is set before connect, so the client's first messages already pass the this == link
        // check.
        Link l = link = new Link();
        l.client = new SocketClient(host, i < 0 ? DEFAULT_PORT : Integer.parseInt(ip.substring(i + 1)), l);
        l.client.connect();
        // Captures l, so a timeout left from an earlier start cannot fail the current one; it
        // fires only if no frame or failure has cleared callback within ANSWER_TIMEOUT.
        timer.schedule(() -> l.post(() -> {
            if (l == link && this.callback != null) {
                fail("No answer");
            }
        }), ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    private void fail(String reason) {
        // The disconnect happens before the callback runs, so a callback that calls start again
        // begins from a closed client.
        if (link != null) {
            link.client.disconnect();
        }
        if (callback != null) {
            ProtocolCallback cb = callback;
            callback = null;
            cb.onFailure(reason);
        }
    }

    /**
     * Sends the command a screen built: frame id = cmdIdx, body = its fields as JSON.
     */
    public static void onSpeechEvent(EventBusBean bean) {
        // bean.getObj must be a ParamsEntity, or the cast throws.
        ParamsEntity params = (ParamsEntity) bean.getObj();
        Link link = getInstance().link;
        if (link == null) {
            LogUtils.e(TAG, "not connected, dropped " + params.getCmdIdx());
            return;
        }
        byte[] json = GsonUtils.getInstance().getGson().toJson(params.getEntity()).getBytes(StandardCharsets.UTF_8);
        // Frame layout, big-endian by ByteBuffer default: "ABBC", a 4-byte cmdIdx, a 4-byte body
        // length in bytes, then UTF-8 JSON; e.g. cmdIdx 3 with body {} gives 14 bytes ending 00 00
        // 00 03 00 00 00 02 7B 7D.
        link.client.sendMessage(ByteBuffer.allocate(12 + json.length).put(new byte[]{'A', 'B', 'B', 'C'})
                .putInt(params.getCmdIdx()).putInt(json.length).put(json).array());
    }

    private void onFrame(byte[] frame) {
        // Reads the message id at bytes 4 to 7, where onSpeechEvent writes cmdIdx; the body starts
        // at byte 12, after the length field.
        int msgId = ByteBuffer.wrap(frame, 4, 4).getInt();
        String tag = tagOf(msgId);
        if (tag == null) {
            LogUtils.d(TAG, "no receiver for " + msgId);
            return;
        }
        try {
            RevEntity rev = GsonUtils.getInstance().getGson().fromJson(
                    new String(frame, 12, frame.length - 12, StandardCharsets.UTF_8), RevEntity.class);
            // Posting on the tag means only subscribers registered for that tag receive the
            // RevEntity.
            EventBus.getDefault().post(rev, tag);
        } catch (Exception e) {
            LogUtils.e(TAG, "bad reply " + msgId + ": " + e.getMessage());
        }
    }

    /**
     * Maps a reply's message id to the EventBus tag it is posted on, returning null for ids not
     * listed; the hex ids 0x204 and 0x301 equal 516 and 769.
     */
    private static String tagOf(int msgId) {
        switch (msgId) {
            case 2: return "TAG_DVR_SET_RESULT";
            case 3: return "TAG_GET_ALL_DVR_SET";
            case 4: return "TAG_FORMAT_DVR_SD";
            case 9: return "TAG_GET_DVR_SET_OPTIONS";
            case 11: return "TAG_GET_DEVICE_INFO";
            case 12: return "TAG_RESET_FACTORY";
            case 100: return "TAG_GET_SDCARD_INFO";
            case 0x204: return "TAG_DVR_NOTIFICATION";
            case 0x301: return "TAG_DVR_TAKE_PHOTO_NOTIFICATION";
            case 1288: return "TAG_DVR_FILE_LIST_VIDEO";
            case 1289: return "TAG_DVR_FILE_LIST_URGENT";
            case 1290: return "TAG_DVR_FILE_LIST_IMG";
            case 1554: return "TAG_SET_DVR_WIFI";
            case 1555: return "TAG_GET_DVR_WIFI";
            default: return null;
        }
    }
}
