// HZ and HZPro modes of the stand-in dashcam: the AIT-style CGI /cgi-bin/Config.cgi (get, set,
// dir, del) with "0\nOK\nKey=Value" text replies, "709" on refusal, and the firmware upload POSTs.
package dashcam;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HZ firmware: "MODEL_BUILD" (model HIDVR by default), folders DCIM, Event, Photo, SysDiagnos.
 * HZPro firmware: "F86_MODEL_BUILD" (model GEELY2K by default), folders MOVIE, PHOTO, SOS.
 * Menu settings take only the values listed for them, the first being the default; a setting
 * missing from the map is one this camera lacks.
 */
public class HzMode implements Dashcam.Mode {
    static final String CGI = "/cgi-bin/Config.cgi";
    /**
     * Card capacity is a fixed 32000 MB here, whatever disk holds the folder, where a camera
     * reports the card it has inserted. Free space is this figure minus the bytes of the listed
     * folders in whole megabytes, so 2,500,000 bytes used gives 31998 free.
     */
    static final int CARD_MB = 32000;
    /** Build number of the camera's firmware, the part the app compares with a newer one. */
    static final String BUILD = "20240115";
    static final List<String> UPLOADS = Arrays.asList("/action/upload", "/cgi-bin/upload.cgi", "/cgi-bin/FWupload.cgi");
    static final String[][] HZ_MENU = {{"LoopingVideo", "1MIN", "2MIN", "3MIN"}, {"ParkingMonitor", "DISABLE", "ENABLE"},
            {"VoiceSwitch", "ON", "OFF"}, {"GSensor", "LEVEL2", "LEVEL4", "LEVEL0", "OFF"}, {"FlipSensor", "OFF", "ON"},
            {"TimeLapseRecord", "OFF", "ON"}, {"MovieAudio", "ON", "OFF"}};
    static final String[][] PRO_MENU = {{"LoopingVideo", "1MIN", "3MIN", "5MIN"}, {"Videores", "1440P@30fps", "1080P@30fps"},
            {"PowerSound", "ON", "OFF"}, {"GSensor", "Level2", "Level4", "Level0"}, {"ParkingMonitor", "OFF", "ON"},
            {"MovieAudio", "ON", "OFF"}};

    final boolean pro;
    private final String[][] menu;
    final List<String> dirs;
    private volatile long clockOffset;
    private volatile boolean playback;
    private volatile String netType = "AP";

    HzMode(boolean pro) {
        this.pro = pro;
        menu = pro ? PRO_MENU : HZ_MENU;
        dirs = pro ? Arrays.asList("MOVIE", "PHOTO", "SOS") : Arrays.asList("DCIM", "Event", "Photo", "SysDiagnos");
    }

    String model(Dashcam cam) {
        return cam.model != null ? cam.model : pro ? "GEELY2K" : "HIDVR";
    }

    String firmwareVersion(Dashcam cam) {
        return (pro ? "F86_" : "") + model(cam) + "_" + BUILD;
    }

    @Override
    public void defaults(Dashcam cam) {
        for (String[] item : menu) {
            cam.settings.put(item[0], item[1]);
        }
        clockOffset = 0;
        playback = false;
        netType = "AP";
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Every key the camera can report, from its state. */
    Map<String, String> values(Dashcam cam) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("Camera.Menu.FWversion", firmwareVersion(cam));
        cam.settings.forEach((k, val) -> v.put("Camera.Menu." + k, val));
        long used = 0;
        for (String dir : dirs) {
            for (File f : cam.list(dir)) {
                used += f.length();
            }
        }
        long freeMb = CARD_MB - used / 1000000;
        v.put("Camera.Menu.CardInfo.Total", "" + CARD_MB);
        v.put("Camera.Menu.CardInfo.Free", "" + freeMb);
        v.put("Camera.Menu.CardInfo.LifeTimeTotal", "" + CARD_MB / 1000);
        v.put("Camera.Menu.CardInfo.RemainLifeTime", "" + freeMb / 1000);
        v.put("Camera.Menu.CardInfo.RemainWrGBNum", "" + (CARD_MB - freeMb) / 1000);
        v.put("Camera.Menu.CardInfo.SizeOfDevSMART", "" + CARD_MB / 1000);
        String[] t = new SimpleDateFormat("yyyy M d H m s", Locale.US).format(new Date(now())).split(" ");
        String[] names = {"year", "month", "day", "hour", "minute", "second"};
        for (int i = 0; i < 6; i++) {
            v.put("Camera.Preview.MJPEG.TimeStamp." + names[i], t[i]);
        }
        v.put("Camera.Preview.MJPEG.TimeStamp.DevMode", model(cam));
        v.put("Camera.Preview.MJPEG.status.record", cam.recording ? "Recording" : "Standby");
        v.put("Camera.Preview.MJPEG.status.MovieAudio", cam.settings.get("MovieAudio"));
        v.put("Camera.Preview.MJPEG.status.mode", playback ? "NotVideomode" : "Videomode");
        v.put("Camera.Preview.Source.mid_total", "" + cam.cameras);
        v.put("Camera.Preview.Source.1.Camid", cam.rear ? "rear" : "front");
        v.put("Camera.Preview.RTSP.av", "1");
        v.put("Net.WIFI_AP.SSID", cam.ssid);
        v.put("Net.WIFI_AP.CryptoKey", cam.password);
        v.put("Net.Dev.1.Type", netType);
        return v;
    }

    @Override
    public boolean handle(Dashcam cam, HttpExchange ex, String path, Map<String, List<String>> q) throws IOException {
        if (UPLOADS.contains(path) && "POST".equals(ex.getRequestMethod())) {
            reply(ex, upload(cam, ex), "");
            return true;
        }
        if (!CGI.equals(path)) {
            return false;
        }
        String action = Dashcam.first(q, "action");
        List<String> props = q.getOrDefault("property", Arrays.asList());
        if ("get".equals(action)) {
            StringBuilder out = new StringBuilder();
            Map<String, String> v = values(cam);
            for (String p : props) {
                v.forEach((k, val) -> {
                    if (k.equals(p) || p.endsWith("*") && k.startsWith(p.substring(0, p.length() - 1))) {
                        out.append(k).append('=').append(val).append('\n');
                    }
                });
            }
            reply(ex, out.length() > 0, out.toString());
        } else if ("set".equals(action)) {
            // Each property is acknowledged on its own; a refused one ends the reply.
            List<String> values = q.getOrDefault("value", Arrays.asList());
            StringBuilder out = new StringBuilder(props.isEmpty() ? "709\n?\n" : "");
            for (int i = 0; i < props.size(); i++) {
                boolean ok = set(cam, props.get(i), i < values.size() ? values.get(i) : "");
                out.append(ok ? "0\nOK\n" : "709\n?\n");
                if (!ok) {
                    break;
                }
            }
            Dashcam.reply(ex, 200, "text/plain", out.toString());
        } else if ("dir".equals(action)) {
            dir(cam, ex, Dashcam.first(q, "property"), Dashcam.first(q, "from"), Dashcam.first(q, "count"));
        } else if ("del".equals(action) && !props.isEmpty()) {
            File f = cam.file(props.get(0));
            boolean ok = f != null && f.isFile() && f.delete();
            for (File thumb : ok ? thumbs(f) : new File[0]) {
                thumb.delete();
            }
            reply(ex, ok, "");
        } else {
            reply(ex, false, "");
        }
        return true;
    }

    /** Changes one property; false when the camera refuses it. */
    boolean set(Dashcam cam, String p, String value) throws IOException {
        switch (p) {
            case "Video":
                if ("record".equals(value)) {
                    cam.recording = !cam.recording;
                } else if ("capture".equals(value)) {
                    String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now()));
                    String dir = dirs.get(pro ? 1 : 2);
                    int n = 0;
                    while (cam.file("/" + dir + "/" + name + (n > 0 ? "_" + n : "") + ".JPG").exists()) {
                        n++;
                    }
                    cam.addPhoto(dir, name + (n > 0 ? "_" + n : "") + ".JPG").setLastModified(now());
                } else {
                    return false;
                }
                return true;
            case "Camera.Preview.Source.1.Camid":
                if (cam.cameras < 2 || !value.matches("front|rear")) {
                    return false;
                }
                cam.rear = "rear".equals(value);
                return true;
            case "TimeSettings":
                try {
                    clockOffset = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss$", Locale.US).parse(value).getTime()
                            - System.currentTimeMillis();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            case "Playback":
                if (!value.matches("enter|exit")) {
                    return false;
                }
                playback = "enter".equals(value);
                return true;
            case "Net.WIFI_AP.SSID":
                if (value.isEmpty() || value.length() > 32) {
                    return false;
                }
                cam.ssid = value;
                return true;
            case "Net.WIFI_AP.CryptoKey":
                if (value.length() < 8 || value.length() > 63) {
                    return false;
                }
                cam.password = value;
                return true;
            case "Net.Dev.1.Type":
                if (!value.matches("AP|P2P")) {
                    return false;
                }
                netType = value;
                return true;
            case "Net":
            case "DvrProtocol":
                return true;
            case "SD0":
                if (!"format".equals(value)) {
                    return false;
                }
                cam.format();
                return true;
            case "FactoryReset":
                cam.factoryReset();
                return true;
            default:
                for (String[] item : menu) {
                    for (int i = 1; i < item.length; i++) {
                        if (item[0].equals(p) && cam.settings.containsKey(p) && item[i].equalsIgnoreCase(value)) {
                            cam.settings.put(p, item[i]);
                            return true;
                        }
                    }
                }
                return false;
        }
    }

    /** Hidden thumbnails of a video, in each form the app asks for. */
    static File[] thumbs(File f) {
        String n = f.getName(), base = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
        File d = f.getParentFile();
        return new File[]{new File(d, "." + base + ".jpg"), new File(d, "." + base + "_tb.jpg"), new File(d, "." + n + ".thumb")};
    }

    /** One page of a folder as the XML that FileBrowser parses, newest first. */
    void dir(Dashcam cam, HttpExchange ex, String dir, String from, String count) throws IOException {
        if (!dirs.contains(dir)) {
            reply(ex, false, "");
            return;
        }
        List<File> files = cam.list(dir);
        int start = Math.min(files.size(), parse(from, 0)), end = Math.min(files.size(), start + parse(count, 10));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + dir + ">\n");
        for (File f : files.subList(start, end)) {
            String n = f.getName();
            xml.append("<file><name>/").append(dir).append('/').append(n).append("</name><format>")
                    .append(n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.US)).append("</format><size>")
                    .append(f.length()).append("</size><attr>RW</attr><time>").append(time.format(new Date(f.lastModified())))
                    .append("</time></file>\n");
        }
        xml.append("<amount>").append(end - start).append("</amount>\n</").append(dir).append(">\n");
        Dashcam.reply(ex, 200, "text/xml", xml.toString());
    }

    static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /** Saves the "file" part of a multipart/form-data upload at the root of the card, as the camera does before flashing it. */
    static boolean upload(Dashcam cam, HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1), boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        int part = text.indexOf("name=\"file\"; filename=\"");
        if (!type.contains("boundary=") || part < 0) {
            return false;
        }
        String name = new File(text.substring(part + 23, text.indexOf('"', part + 23))).getName();
        int start = text.indexOf("\r\n\r\n", part) + 4;
        Files.write(new File(cam.folder, name).toPath(), Arrays.copyOfRange(body, start, text.indexOf(boundary, start)));
        return true;
    }

    static void reply(HttpExchange ex, boolean ok, String lines) throws IOException {
        Dashcam.reply(ex, 200, "text/plain", ok ? "0\nOK\n" + lines : "709\n?\n");
    }
}
