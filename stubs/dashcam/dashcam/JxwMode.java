// JXW (Novatek) mode of the stand-in dashcam: /?custom=1&cmd=N[&par=P|&str=S] with XML replies.
package dashcam;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Files live in Movie (loop), Photo and EMR (event); names end in A (front)
 * or B (rear). Status 0 is done, -21 a bad parameter, -22 a command the current state refuses (a
 * setting while live view streams, recording outside movie mode, capture outside photo mode, the
 * file list outside playback), -256 an unknown command.
 */
public class JxwMode implements Dashcam.Mode {
    public static final long CARD = 31914983424L;
    static final String[] DIRS = {"Movie", "Photo", "EMR"};
    /** Movie sizes (3030): name, size, frame rate; 2002 takes the index. */
    static final String[][] SIZES = {{"1440P", "2560x1440", "30"}, {"1080FHD", "1920x1080", "30"}, {"720P", "1280x720", "30"}};
    /** Settings of 3014 with their number of values. */
    static final int[][] OPTIONS = {{2002, SIZES.length}, {2003, 4}, {2007, 2}, {2011, 4}, {3038, 2}};
    private volatile int mode = 1;
    private volatile boolean live;
    private volatile long clockOffset;
    private volatile String newSsid, newPassword;

    @Override
    public void defaults(Dashcam cam) {
        cam.settings.put("2002", "1");
        cam.settings.put("2003", "1");
        cam.settings.put("2007", "1");
        cam.settings.put("2011", "2");
        cam.settings.put("3038", "0");
    }

    @Override
    public boolean handle(Dashcam cam, HttpExchange ex, String path, Map<String, List<String>> q) throws IOException {
        String c = Dashcam.first(q, "cmd"), str = Dashcam.first(q, "str");
        if (!"1".equals(Dashcam.first(q, "custom")) || c == null) {
            return false;
        }
        int cmd = Integer.parseInt(c), par = -1, status = 0;
        try {
            par = Integer.parseInt(Dashcam.first(q, "par"));
        } catch (NumberFormatException e) {
            // no or bad parameter: stays -1
        }
        StringBuilder extra = new StringBuilder();
        if (!"/".equals(path)) {
            int slash = path.lastIndexOf('/') + 1;
            if (cmd != 4001 && cmd != 4002) {
                send(ex, cmd, -256, "");
            } else {
                cam.serveFile(ex, path.toLowerCase(Locale.US).endsWith(".jpg") ? path
                        : path.substring(0, slash) + "." + path.substring(slash) + ".jpg");
            }
            return true;
        }
        switch (cmd) {
            case 3016:
            case 3031:
                break;
            case 3001:
                status = par < 0 || par > 2 ? -21 : 0;
                if (status == 0) {
                    mode = par;
                    cam.recording &= par == 1;
                }
                break;
            case 2001:
                status = par < 0 || par > 1 ? -21 : par == 1 && mode != 1 ? -22 : 0;
                if (status == 0) {
                    cam.recording = par == 1;
                }
                break;
            case 2015:
                status = par < 0 || par > 1 ? -21 : 0;
                live = status == 0 ? par == 1 : live;
                break;
            case 1001:
                status = mode != 0 ? -22 : 0;
                for (int i = 0; status == 0 && i < cam.cameras; i++) {
                    String name = clock().format(DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss")) + "_" + (i == 0 ? "A" : "B") + ".JPG";
                    cam.addPhoto(DIRS[1], name).setLastModified(millis());
                }
                break;
            case 3028:
                status = cam.cameras < 2 ? -256 : par < 0 || par > 1 ? -21 : 0;
                cam.rear = status == 0 ? par == 1 : cam.rear;
                break;
            case 2002:
            case 2003:
            case 2007:
            case 2011:
            case 3038:
                status = par < 0 || par >= count(cmd) ? -21 : live ? -22 : 0;
                if (status == 0) {
                    cam.settings.put(c, String.valueOf(par));
                }
                break;
            case 3010:
                status = live ? -22 : 0;
                if (status == 0) {
                    cam.format();
                }
                break;
            case 3011:
                cam.factoryReset();
                break;
            case 3005:
            case 3006:
                try {
                    LocalDateTime now = clock();
                    LocalDateTime set = cmd == 3005 ? LocalDate.parse(str).atTime(now.toLocalTime())
                            : now.toLocalDate().atTime(LocalTime.parse(str));
                    clockOffset = now.until(set, ChronoUnit.MILLIS) + clockOffset;
                } catch (Exception e) {
                    status = -21;
                }
                break;
            case 3003:
            case 3004:
                int max = cmd == 3003 ? 32 : 63, min = cmd == 3003 ? 1 : 8;
                status = str == null || str.length() < min || str.length() > max ? -21 : 0;
                if (status == 0 && cmd == 3003) {
                    newSsid = str;
                } else if (status == 0) {
                    newPassword = str;
                }
                break;
            case 3018:
                cam.ssid = newSsid != null ? newSsid : cam.ssid;
                cam.password = newPassword != null ? newPassword : cam.password;
                newSsid = newPassword = null;
                break;
            case 3029:
                Dashcam.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<SSID>"
                        + cam.ssid + "</SSID>\n<PASSPHRASE>" + cam.password + "</PASSPHRASE>\n</LIST>");
                return true;
            case 3012:
                extra.append("<String>").append(cam.model != null ? cam.model : "NT96670_JXW_V1.0.3").append("</String>\n");
                break;
            case 3017:
                long used = 0;
                for (String dir : DIRS) {
                    for (File f : cam.list(dir)) {
                        used += f.length();
                    }
                }
                extra.append("<Value>").append(CARD - used).append("</Value>\n");
                break;
            case 3014:
                StringBuilder b = new StringBuilder();
                for (int[] o : OPTIONS) {
                    b.append(pair(o[0], cam.settings.get(String.valueOf(o[0]))));
                }
                b.append(pair(2001, cam.recording ? "1" : "0"));
                if (cam.cameras > 1) {
                    b.append(pair(3028, cam.rear ? "1" : "0"));
                }
                xml(ex, "Function", b);
                return true;
            case 3030:
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < SIZES.length; i++) {
                    items.append("<Item><Name>").append(SIZES[i][0]).append("</Name><Index>").append(i).append("</Index><Size>")
                            .append(SIZES[i][1]).append("</Size><FrameRate>").append(SIZES[i][2]).append("</FrameRate><Type>1</Type></Item>\n");
                }
                xml(ex, "LIST", items);
                return true;
            case 2019:
                String host = ex.getLocalAddress().getAddress().getHostAddress();
                xml(ex, "LIST", new StringBuilder("<MovieLiveViewLink>rtsp://" + host + "/xxx.mov</MovieLiveViewLink>\n"
                        + "<PhotoLiveViewLink>http://" + host + ":8192</PhotoLiveViewLink>\n"));
                return true;
            case 3015:
                if (mode != 2) {
                    status = -22;
                    break;
                }
                StringBuilder files = new StringBuilder();
                DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
                for (String dir : DIRS) {
                    for (File f : cam.list(dir)) {
                        files.append("<ALLFile><File>\n<NAME>").append(f.getName()).append("</NAME>\n<FPATH>A:\\")
                                .append(dir.replace('/', '\\')).append('\\').append(f.getName()).append("</FPATH>\n<SIZE>")
                                .append(f.length()).append("</SIZE>\n<TIMECODE>").append(f.lastModified() / 1000)
                                .append("</TIMECODE>\n<TIME>").append(time.format(LocalDateTime.ofInstant(
                                        Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault())))
                                .append("</TIME>\n<ATTR>").append(dir.endsWith("EMR") ? 33 : 32).append("</ATTR>\n</File></ALLFile>\n");
                    }
                }
                xml(ex, "LIST", files);
                return true;
            default:
                status = -256;
        }
        send(ex, cmd, status, extra.toString());
        return true;
    }

    private static int count(int cmd) {
        for (int[] o : OPTIONS) {
            if (o[0] == cmd) {
                return o[1];
            }
        }
        return 0;
    }

    private LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset, ChronoUnit.MILLIS);
    }

    private long millis() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String pair(int cmd, String status) {
        return "<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n";
    }

    private static void send(HttpExchange ex, int cmd, int status, String extra) throws IOException {
        xml(ex, "Function", new StringBuilder(pair(cmd, String.valueOf(status))).append(extra));
    }

    private static void xml(HttpExchange ex, String root, StringBuilder body) throws IOException {
        Dashcam.reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<" + root + ">\n" + body + "</" + root + ">\n");
    }
}
