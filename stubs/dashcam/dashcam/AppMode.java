// YZ and SGK modes of the stand-in dashcam: HTTP /app/<command> with JSON replies.
package dashcam;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The two firmwares differ in: the query of all parameters (YZ params=all, SGK param=all), file
 * names (YZ "/loop/x", SGK "loop/x"), file time (YZ createtimestr, SGK createtime in seconds),
 * recorder mode (YZ) and camera info (SGK). A set reply holds "success" or "failed".
 */
public class AppMode implements Dashcam.Mode {
    static final int CARD_MB = 30436;
    private final boolean yz;
    private volatile String state = "recorder";
    private volatile long clockOffset;
    private volatile String newSsid, newPassword;

    AppMode(boolean yz) {
        this.yz = yz;
    }

    /** Option texts of each parameter; a value is an index into them. */
    static Map<String, List<String>> items(Dashcam cam) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        m.put("rec_split_duration", Arrays.asList("1min", "3min", "5min"));
        m.put("rec_resolution", cam.cameras > 1 ? Arrays.asList("1440P+1080P", "1080P+1080P") : Arrays.asList("1440P", "1080P", "720P"));
        m.put("gsr_sensitivity", Arrays.asList("off", "low", "middle", "high"));
        m.put("park_gsr_sensitivity", Arrays.asList("off", "low", "middle", "high"));
        m.put("mic", Arrays.asList("off", "on"));
        m.put("parking_monitor", Arrays.asList("off", "on"));
        m.put("rec", Arrays.asList("off", "on"));
        if (cam.cameras > 1) {
            m.put("switchcam", Arrays.asList("front", "rear"));
        }
        return m;
    }

    @Override
    public void defaults(Dashcam cam) {
        cam.settings.put("rec_split_duration", "0");
        cam.settings.put("rec_resolution", "0");
        cam.settings.put("gsr_sensitivity", "2");
        cam.settings.put("park_gsr_sensitivity", "1");
        cam.settings.put("mic", "1");
        cam.settings.put("parking_monitor", "0");
        cam.settings.put("timezone", "0");
    }

    private int value(Dashcam cam, String name) {
        return "rec".equals(name) ? (cam.recording ? 1 : 0) : "switchcam".equals(name) ? (cam.rear ? 1 : 0)
                : Integer.parseInt(cam.settings.get(name));
    }

    @Override
    public boolean handle(Dashcam cam, HttpExchange ex, String path, Map<String, List<String>> q) throws IOException {
        if (!path.startsWith("/app/")) {
            return false;
        }
        String cmd = path.substring(5), param = Dashcam.first(q, "param");
        Map<String, Object> info = new LinkedHashMap<>();
        boolean done = true;
        switch (cmd) {
            case "getcamerainfo":
                if (yz) {
                    return false;
                }
            case "getdeviceattr":
                info.put("softver", cam.model != null ? cam.model : yz ? "YZ_V1.0.2" : "F86_SGK_V1.0.2");
                info.put("ssid", cam.ssid);
                info.put("camnum", cam.cameras);
                info.put("curcamid", cam.rear ? 1 : 0);
                break;
            case "getmediainfo":
                info.put("rtsp", "rtsp://" + ex.getLocalAddress().getAddress().getHostAddress() + "/live/" + (cam.rear ? "rear" : "front"));
                break;
            case "getsdinfo":
                long used = 0;
                for (String dir : new String[]{"loop", "event", "emr"}) {
                    for (File f : cam.list(dir)) {
                        used += f.length();
                    }
                }
                info.put("total", CARD_MB);
                info.put("free", CARD_MB - (int) ((used + (1 << 20) - 1) >> 20));
                break;
            case "getparamitems":
            case "getparamvalue":
                Map<String, List<String>> items = items(cam);
                if ("all".equals(Dashcam.first(q, yz ? "params" : "param"))) {
                    List<Object> all = new ArrayList<>();
                    for (Map.Entry<String, List<String>> e : items.entrySet()) {
                        all.add(entry("name", e.getKey(), cmd.endsWith("items") ? "items" : "value",
                                cmd.endsWith("items") ? e.getValue() : value(cam, e.getKey())));
                    }
                    send(ex, 0, all);
                    return true;
                }
                done = items.containsKey(param) && cmd.endsWith("value");
                if (done) {
                    info.put("name", param);
                    info.put("value", value(cam, param));
                }
                break;
            case "setparamvalue":
                done = set(cam, param, Dashcam.first(q, "value"));
                break;
            case "getfilelist":
                done = "playback".equals(state) && files(cam, Dashcam.first(q, "folder"), q, info);
                if (done) {
                    send(ex, 0, Arrays.asList((Object) info));
                    return true;
                }
                break;
            case "snapshot":
                String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(clock()));
                cam.addPhoto("event", now + (cam.rear ? "_back" : "_front") + ".jpg").setLastModified(clock());
                break;
            case "getthumbnail":
                String file = String.valueOf(Dashcam.first(q, "file"));
                int slash = file.lastIndexOf('/') + 1;
                cam.serveFile(ex, file.toLowerCase(Locale.US).endsWith(".jpg") ? file
                        : file.substring(0, slash) + "." + file.substring(slash) + ".jpg");
                return true;
            case "setwifi":
                String ssid = Dashcam.first(q, "wifissid"), pwd = Dashcam.first(q, "wifipwd");
                done = ssid != null ? ssid.length() >= 1 && ssid.length() <= 32 : pwd != null && pwd.length() >= 8 && pwd.length() <= 63;
                if (done && ssid != null) {
                    newSsid = ssid;
                } else if (done) {
                    newPassword = pwd;
                }
                break;
            case "wifireboot":
                cam.ssid = newSsid != null ? newSsid : cam.ssid;
                cam.password = newPassword != null ? newPassword : cam.password;
                newSsid = newPassword = null;
                break;
            case "sdformat":
                cam.format();
                break;
            case "reset":
                cam.factoryReset();
                break;
            case "settimezone":
                done = Dashcam.first(q, "timezone") != null && Dashcam.first(q, "timezone").matches("-?\\d{1,2}");
                if (done) {
                    cam.settings.put("timezone", Dashcam.first(q, "timezone"));
                }
                break;
            case "setsystime":
                try {
                    clockOffset = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(Dashcam.first(q, "date")).getTime()
                            - System.currentTimeMillis();
                } catch (Exception e) {
                    done = false;
                }
                break;
            case "enterrecorder":
            case "exitrecorder":
                if (!yz) {
                    return false;
                }
                param = cmd.startsWith("enter") ? "enter" : "exit";
                cmd = "recorder";
            case "playback":
            case "setting":
                done = "enter".equals(param) || "exit".equals(param);
                if ("enter".equals(param)) {
                    state = cmd;
                } else if (done && state.equals(cmd)) {
                    state = "idle";
                }
                break;
            default:
                return false;
        }
        if (!done) {
            send(ex, -1, "failed");
        } else {
            send(ex, 0, info.isEmpty() ? "success" : info);
        }
        return true;
    }

    /** Sets one parameter: a known name, an index inside its options, settings only in setting mode. */
    private boolean set(Dashcam cam, String name, String value) {
        List<String> options = items(cam).get(name);
        int v;
        try {
            v = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        if (options == null || v < 0 || v >= options.size()) {
            return false;
        }
        if ("rec".equals(name)) {
            cam.recording = v == 1;
        } else if ("switchcam".equals(name)) {
            cam.rear = v == 1;
        } else if ("setting".equals(state)) {
            cam.settings.put(name, value);
        } else {
            return false;
        }
        return true;
    }

    /** One folder's files, newest first, from index start to end (both included). */
    private boolean files(Dashcam cam, String folder, Map<String, List<String>> q, Map<String, Object> info) {
        if (!Arrays.asList("loop", "event", "emr").contains(folder)) {
            return false;
        }
        List<File> all = cam.list(folder);
        all.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        int start = Integer.parseInt(Dashcam.first(q, "start")), end = Integer.parseInt(Dashcam.first(q, "end"));
        List<Object> files = new ArrayList<>();
        for (int i = Math.max(start, 0); i <= end && i < all.size(); i++) {
            File f = all.get(i);
            files.add(entry("name", (yz ? "/" : "") + folder + "/" + f.getName(), "size", (f.length() + 999) / 1000,
                    yz ? "createtimestr" : "createtime", yz ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                            .format(new Date(f.lastModified())) : f.lastModified() / 1000));
        }
        info.put("folder", folder);
        info.put("count", all.size());
        info.put("files", files);
        return true;
    }

    private long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static Map<String, Object> entry(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static void send(HttpExchange ex, int result, Object info) throws IOException {
        Dashcam.reply(ex, 200, "application/json", json(entry("result", result, "info", info)));
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        } else if (o instanceof List) {
            for (Object e : (List<?>) o) {
                b.append(b.length() == 0 ? "[" : ",").append(json(e));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        } else if (o instanceof String) {
            return '"' + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(o);
    }
}
