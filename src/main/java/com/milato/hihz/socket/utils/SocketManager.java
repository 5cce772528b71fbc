package com.milato.hihz.socket.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.entity.EventBusBean;
import com.milato.hihz.entity.ParamsEntity;
import com.milato.hihz.entity.RevEntity;
import com.milato.hihz.protocol.ProtocolCallback;
import com.milato.hihz.protocol.SocketProtocol;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.simple.eventbus.EventBus;

/**
 * Runs the socket protocol over one SocketClient: commands go out as "ABBC" frames, and each
 * reply frame is parsed into a RevEntity and posted on the tag of the screen that waits for it.
 */
public class SocketManager {
    private static final String TAG = "SocketManager";
    /** Command port of the camera (Amba JSON) when the camera address names no port. */
    private static final int DEFAULT_PORT = 7878;
    private static SocketManager instance;

    private SocketClient client;
    private ProtocolCallback callback;
    private SocketProtocol protocol;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4099: // connected, reading
                    if (callback != null) {
                        callback.onSuccess(protocol);
                        callback = null;
                    }
                    break;
                case 4098: // status text; a failed first connect ends detection at once
                    if (callback != null && String.valueOf(msg.obj).startsWith("连接失败")) {
                        fail(String.valueOf(msg.obj));
                    }
                    break;
                case 277: // reconnects used up
                    fail("Socket Connect Failed");
                    break;
                case 278:
                    onFrame((byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /**
     * Connects to the camera and reports the result to the callback once.
     */
    public void start(ProtocolCallback callback, SocketProtocol protocol) {
        this.callback = callback;
        this.protocol = protocol;
        if (client != null) {
            client.disconnect();
        }
        String ip = CameraCommand.getCameraIp();
        if (ip == null) {
            fail("No camera address");
            return;
        }
        int i = ip.indexOf(':');
        client = new SocketClient(i < 0 ? ip : ip.substring(0, i),
                i < 0 ? DEFAULT_PORT : Integer.parseInt(ip.substring(i + 1)), handler);
        client.connect();
    }

    private void fail(String reason) {
        if (client != null) {
            client.disconnect();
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
        ParamsEntity params = (ParamsEntity) bean.getObj();
        SocketClient socketClient = getInstance().client;
        if (socketClient == null) {
            LogUtils.e(TAG, "not connected, dropped " + params.getCmdIdx());
            return;
        }
        byte[] json = GsonUtils.getInstance().getGson().toJson(params.getEntity()).getBytes(StandardCharsets.UTF_8);
        socketClient.sendMessage(ByteBuffer.allocate(12 + json.length).put(new byte[]{'A', 'B', 'B', 'C'})
                .putInt(params.getCmdIdx()).putInt(json.length).put(json).array());
    }

    private void onFrame(byte[] frame) {
        int msgId = ByteBuffer.wrap(frame, 4, 4).getInt();
        String tag = tagOf(msgId);
        if (tag == null) {
            LogUtils.d(TAG, "no receiver for " + msgId);
            return;
        }
        try {
            RevEntity rev = GsonUtils.getInstance().getGson().fromJson(
                    new String(frame, 12, frame.length - 12, StandardCharsets.UTF_8), RevEntity.class);
            EventBus.getDefault().post(rev, tag);
        } catch (Exception e) {
            LogUtils.e(TAG, "bad reply " + msgId + ": " + e.getMessage());
        }
    }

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
