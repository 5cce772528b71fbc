// Stand-in dashcam, Socket mode: "ABBC" frames over TCP on the HTTP port (Dashcam.Tcp), JSON
// commands answered from the camera's state; its files are served over HTTP by path.
package dashcam;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocketMode implements Dashcam.Mode, Dashcam.Tcp {
    private static final int ABBC = 0x41424243;
    /** The settings in the camera's order, each with its allowed values, the default first. */
    static final Map<String, List<String>> OPTIONS = new LinkedHashMap<>();
    static {
        OPTIONS.put("record_switch", Arrays.asList("on", "off"));
        OPTIONS.put("wdr_switch", Arrays.asList("off", "on"));
        OPTIONS.put("sound_switch", Arrays.asList("on", "off"));
        OPTIONS.put("park_monitor", Arrays.asList("off", "on"));
        OPTIONS.put("video_resolution", Arrays.asList("1080P@30fps", "1440P@30fps", "720P@30fps"));
        OPTIONS.put("video_log_duration", Arrays.asList("1minute", "3minute", "5minute"));
        OPTIONS.put("g_sensor_sensitity", Arrays.asList("mid", "high", "low"));
    }
    /** Card size in MB. */
    static final long CARD_MB = 32000;

    @Override
    public void defaults(Dashcam cam) {
        OPTIONS.forEach((k, v) -> cam.settings.put(k, v.get(0)));
    }

    @Override
    public boolean handle(Dashcam cam, HttpExchange ex, String path, Map<String, List<String>> query) {
        return false;
    }

    /** Reads frames until the app closes the connection; every request gets one reply frame with its msg_id. */
    @Override
    public void session(Dashcam cam, Socket socket, InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        OutputStream out = socket.getOutputStream();
        while (data.readInt() == ABBC) {
            data.readInt();
            byte[] body = new byte[data.readInt()];
            data.readFully(body);
            String text = new String(body, StandardCharsets.UTF_8);
            cam.requests.add("TCP " + text);
            JsonObject reply = answer(cam, JsonParser.parseString(text).getAsJsonObject());
            byte[] json = reply.toString().getBytes(StandardCharsets.UTF_8);
            out.write(ByteBuffer.allocate(12 + json.length).putInt(ABBC).putInt(reply.get("msg_id").getAsInt())
                    .putInt(json.length).put(json).array());
            out.flush();
        }
    }

    JsonObject answer(Dashcam cam, JsonObject req) {
        int id = req.get("msg_id").getAsInt();
        String type = text(req, "type");
        String param = text(req, "param");
        JsonObject r = new JsonObject();
        r.addProperty("rval", 0);
        r.addProperty("msg_id", id);
        switch (id) {
            case 1: // one setting; the heartbeat asks for the clock
                r.addProperty("type", type);
                r.addProperty("param", "date_time".equals(type) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) : cam.settings.get(type));
                break;
            case 3:
                JsonArray all = new JsonArray();
                OPTIONS.keySet().forEach(k -> {
                    JsonObject o = new JsonObject();
                    o.addProperty(k, cam.settings.get(k));
                    all.add(o);
                });
                r.add("param", all);
                break;
            case 2:
                if (OPTIONS.containsKey(type) && OPTIONS.get(type).contains(param)) {
                    cam.settings.put(type, param);
                    r.addProperty("type", type);
                    r.addProperty("param", param);
                } else {
                    r.addProperty("rval", -1);
                }
                break;
            case 9:
                r.addProperty("param", param);
                r.add("options", new Gson().toJsonTree(OPTIONS.get(param)));
                break;
            case 11:
                r.addProperty("firm_ver", cam.model != null ? cam.model : "SOCKCAM_V1.0");
                break;
            case 4:
                cam.format();
                break;
            case 100:
                long used = 0;
                for (String dir : new String[]{"Movie", "Event", "Photo"}) {
                    for (File f : cam.list(dir)) {
                        used += f.length();
                    }
                }
                // Total space is the fixed CARD_MB rather than a real card's size. Free space is
                // that figure minus the used bytes rounded up to whole megabytes: one byte used
                // gives 31999, and 1,000,001 bytes give 31998.
                r.addProperty("total_space", CARD_MB);
                r.addProperty("free_space", CARD_MB - (used + 999_999) / 1_000_000);
                break;
            case 12:
                cam.factoryReset();
                break;
            case 1555:
                r.addProperty("ssid", cam.ssid);
                r.addProperty("passwd", cam.password);
                break;
            case 1554:
                String ssid = text(req, "ssid");
                String pwd = text(req, "passwd");
                if (ssid == null || ssid.isEmpty() || pwd == null || pwd.length() < 8) {
                    r.addProperty("rval", -1);
                } else {
                    cam.ssid = ssid;
                    cam.password = pwd;
                }
                break;
            case 1288:
            case 1289:
            case 1290:
                String dir = id == 1288 ? "Movie" : id == 1289 ? "Event" : "Photo";
                List<File> files = cam.list(dir);
                int from = Math.min(param == null ? 0 : Integer.parseInt(param), files.size());
                JsonArray names = new JsonArray();
                files.subList(from, Math.min(from + 20, files.size())).forEach(f -> names.add(f.getName()));
                r.addProperty("path", "/" + dir + "/");
                r.add("listing", names);
                r.addProperty("totalFileNum", files.size());
                break;
            case 0x301: // snapshot: a photo into the card, 306 when it can't be written
                try {
                    cam.addPhoto("Photo", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_F.jpg");
                } catch (IOException e) {
                    r.addProperty("rval", 306);
                }
                break;
            case 0x204: // record on/off
                cam.recording = !cam.recording;
                r.addProperty("type", cam.recording ? "start_record" : "stop_record");
                break;
            default:
                r.addProperty("rval", -1);
        }
        return r;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
