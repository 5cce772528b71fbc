// Stand-in for the app's servers (which can't be had here): the version server (app update and
// camera firmware), the feedback server, the OSS token service and the OSS object store, all on
// one HTTP server on 127.0.0.1, answering from its own state.
package cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * State: releases given at start (the app's and each camera model's firmware) with their files in
 * a folder; the feedback it saved; the OSS tokens it issued and the objects uploaded with them.
 * Usage: java -cp target/test-classes:GSON cloud.Cloud FOLDER [PORT] [app:PACKAGE:CODE:NAME:FILE[:NOTES]]
 * [fw:MODEL:VERSION:FILE]... ; GET /feedback and GET /BUCKET list what it stored.
 */
public class Cloud {

    /** One release: otaType 1 is the app (model = its package), 2 a camera's firmware. */
    public static class Release {
        final int otaType;
        final String model, version, name, notes, file;

        Release(int otaType, String model, String version, String name, String notes, String file) {
            this.otaType = otaType;
            this.model = model;
            this.version = version;
            this.name = name;
            this.notes = notes;
            this.file = file;
        }
    }

    public final File folder;
    public final List<Release> releases = Collections.synchronizedList(new ArrayList<>());
    /** Saved feedback, each as the fields posted. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Issued STS tokens: AccessKeyId -> {AccessKeySecret, SecurityToken}. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** When not 0, every request is answered with this HTTP status (a failing server). */
    public volatile int error;
    /** A file download stops after this many bytes: waits while holdAt stays, drops at cutAt. */
    public volatile long holdAt = -1, cutAt = -1;
    private final Gson gson = new Gson();
    private HttpServer server;

    public Cloud(File folder) {
        this.folder = folder;
    }

    /** Publishes a release of the app; its APK is FILE in the folder. */
    public Cloud app(String pkg, int code, String name, String notes, String file) {
        releases.add(new Release(1, pkg, String.valueOf(code), name, notes, file));
        return this;
    }

    /** Publishes a firmware version of a camera model; its zip is FILE in the folder. */
    public Cloud firmware(String model, String version, String file) {
        releases.add(new Release(2, model, version, null, null, file));
        return this;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public Cloud start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    /** The base URL the app's server settings take. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        holdAt = -1;
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            requests.add(method + " " + ex.getRequestURI());
            if (error != 0) {
                reply(ex, error, "text/plain", "error " + error);
            } else if (path.equals("/anon/version/select_last_one.hz")) {
                reply(ex, 200, "application/json", gson.toJson(Collections.singletonMap("data",
                        last(q.get("otaType"), q.get("otaTypeModel")))));
            } else if (path.equals("/anon/userview/save.hz") && method.equals("POST")) {
                saveFeedback(ex);
            } else if (path.equals("/anon/osstoken/get.hz")) {
                reply(ex, 200, "application/json", gson.toJson(issueToken()));
            } else if (path.equals("/feedback")) {
                reply(ex, 200, "application/json", gson.toJson(feedback));
            } else if (path.startsWith("/files/")) {
                sendFile(ex, new File(folder, new File(path).getName()));
            } else {
                object(ex, method, path.substring(1), q);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    /** The newest release of that type and model, as the app's entity reads it, or null. */
    private Map<String, Object> last(String otaType, String model) {
        Release r = null;
        synchronized (releases) {
            for (Release x : releases) {
                if (String.valueOf(x.otaType).equals(otaType) && x.model.equals(model)) {
                    r = x;
                }
            }
        }
        if (r == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        String fileUrl = url() + "/files/" + r.file;
        if (r.otaType == 1) {
            m.put("code", Integer.parseInt(r.version));
            m.put("name", r.name);
            m.put("content", r.notes);
            m.put("apkUrl", fileUrl);
        } else {
            m.put("upgradeSwitch", "0");
            m.put("otaTypeModel", r.model);
            m.put("versionNo", r.version);
            m.put("fileName", r.file);
            m.put("fileUrl", fileUrl);
        }
        return m;
    }

    /** Keeps feedback that has a question and a way to answer it (e-mail or phone). */
    private void saveFeedback(HttpExchange ex) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, String> f = gson.fromJson(new String(body(ex), StandardCharsets.UTF_8), Map.class);
        Map<String, Object> r = new LinkedHashMap<>();
        boolean ok = f != null && !isEmpty(f.get("content")) && !(isEmpty(f.get("email")) && isEmpty(f.get("phone")));
        if (ok) {
            feedback.add(f);
            r.put("data", feedback.size());
        }
        r.put("success", ok);
        r.put("message", ok ? "saved" : "content and contact needed");
        reply(ex, 200, "application/json", gson.toJson(r));
    }

    /** A new STS token in the form OSSAuthCredentialsProvider reads, valid for an hour. */
    private Map<String, Object> issueToken() {
        String id = "STS." + UUID.randomUUID().toString().replace("-", "");
        String[] t = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        tokens.put(id, t);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("StatusCode", 200);
        m.put("AccessKeyId", id);
        m.put("AccessKeySecret", t[0]);
        m.put("SecurityToken", t[1]);
        m.put("Expiration", iso.format(new Date(System.currentTimeMillis() + 3600_000)));
        return m;
    }

    /** OSS path-style object requests: PUT stores, POST ?append appends, GET reads or lists. */
    private void object(HttpExchange ex, String method, String name, Map<String, String> q) throws IOException {
        // Reads never reach the signature check, so any GET succeeds here, unlike OSS on a private
        // bucket, which needs a signed request to read.
        if (method.equals("GET")) {
            byte[] data = objects.get(name);
            if (data != null) {
                send(ex, 200, data);
                return;
            }
            // A name with no stored object falls through to a listing with status 200, unlike OSS,
            // which answers a GET of a missing object with 404 NoSuchKey.
            StringBuilder list = new StringBuilder();
            for (String key : new TreeMap<>(objects).keySet()) {
                if (key.startsWith(name + "/")) {
                    list.append(key.substring(name.length() + 1)).append('\n');
                }
            }
            // The listing is plain text, one key per line with the prefix cut off, unlike OSS,
            // whose ListObjects reply is a ListBucketResult XML document.
            reply(ex, 200, "text/plain", list.toString());
            return;
        }
        String resource = "/" + name + (q.containsKey("append") ? "?append&position=" + q.get("position") : "");
        if (!signed(ex, method, resource)) {
            ossError(ex, 403, "SignatureDoesNotMatch");
            return;
        }
        byte[] data = body(ex);
        if (method.equals("POST") && q.containsKey("append")) {
            byte[] old = objects.getOrDefault(name, new byte[0]);
            if (old.length != Long.parseLong(q.get("position"))) {
                ossError(ex, 409, "PositionNotEqualToLength");
                return;
            }
            data = concat(old, data);
            ex.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(data.length));
        } else if (!method.equals("PUT")) {
            ossError(ex, 405, "MethodNotAllowed");
            return;
        }
        objects.put(name, data);
        try {
            ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(data)) + "\"");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data)));
        ex.sendResponseHeaders(200, -1);
    }

    /** Checks the OSS V1 signature against the secret of the token the request names. */
    private boolean signed(HttpExchange ex, String method, String resource) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || !auth.contains(":")) {
            return false;
        }
        String[] t = tokens.get(auth.substring(4, auth.lastIndexOf(':')));
        Map<String, String> oss = new TreeMap<>();
        ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-oss-")) {
                oss.put(k.toLowerCase(), v.get(0).trim());
            }
        });
        // Only the key id and the security token are matched; the token's Expiration and the
        // request's Date are never checked, unlike OSS, which rejects an expired STS token and a
        // request whose Date is too far from its clock.
        if (t == null || !t[1].equals(oss.get("x-oss-security-token"))) {
            return false;
        }
        StringBuilder s = new StringBuilder(method).append('\n');
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            s.append(v == null ? "" : v.trim()).append('\n');
        }
        oss.forEach((k, v) -> s.append(k).append(':').append(v).append('\n'));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(t[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sig = Base64.getEncoder().encodeToString(mac.doFinal(s.append(resource).toString().getBytes(StandardCharsets.UTF_8)));
            return auth.endsWith(":" + sig);
        } catch (Exception e) {
            return false;
        }
    }

    private void ossError(HttpExchange ex, int status, String code) throws IOException {
        reply(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + code + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
    }

    /** CRC-64/ECMA-182 as OSS reports it (x-oss-hash-crc64ecma). */
    static long crc64(byte[] data) {
        long crc = -1;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc >>> 1) ^ (0xC96C5795D7870F42L & -(crc & 1));
            }
        }
        return ~crc;
    }

    /** Sends a file, honouring holdAt/cutAt (a slow or broken transfer). */
    private void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        for (int sent = 0; sent < data.length; sent += 1024) {
            while (holdAt >= 0 && sent >= holdAt) {
                sleep();
            }
            if (cutAt >= 0 && sent >= cutAt) {
                throw new IOException("cut");
            }
            out.write(data, sent, Math.min(1024, data.length - sent));
            out.flush();
        }
        out.close();
    }

    private static void sleep() throws IOException {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Cloud FOLDER [PORT] [app:PACKAGE:CODE:NAME:FILE[:NOTES]] [fw:MODEL:VERSION:FILE]...");
            System.exit(2);
        }
        Cloud cloud = new Cloud(new File(args[0]));
        for (int i = 2; i < args.length; i++) {
            String[] a = args[i].split(":", 6);
            if (a[0].equals("app")) {
                cloud.app(a[1], Integer.parseInt(a[2]), a[3], a.length > 5 ? a[5] : "", a[4]);
            } else {
                cloud.firmware(a[1], a[2], a[3]);
            }
        }
        cloud.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("cloud on " + cloud.url() + " serving " + cloud.folder);
    }
}
