// Stand-in dashcam (a device that can't be had here): one small HTTP server on 127.0.0.1 that
// answers in one of the app's protocols, chosen at start, from its own state.
package dashcam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State: a media folder that it lists, serves and deletes; a settings map that it reads and
 * writes; record and camera state; Wi-Fi name and password. Each protocol is a {@link Mode}.
 * Usage: java -cp target/test-classes dashcam.Dashcam MODE FOLDER [PORT] [MODEL] [CAMERAS]
 */
public class Dashcam {

    /** One protocol: answers the requests that are not plain files. */
    public interface Mode {
        /** Restores the protocol's default settings. */
        void defaults(Dashcam cam);

        /** Returns false when the request is not the protocol's (then a file is served). */
        boolean handle(Dashcam cam, HttpExchange ex, String path, Map<String, List<String>> query) throws IOException;
    }

    /** A mode that also takes raw TCP sessions on the same port: a connection not opening with an HTTP method goes here. */
    public interface Tcp {
        void session(Dashcam cam, Socket socket, InputStream in) throws IOException;
    }

    public final String mode;
    public final File folder;
    public final String model;
    public final int cameras;
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public volatile boolean recording = true;
    public volatile boolean rear = false;
    public volatile String ssid = "DASHCAM-0001";
    public volatile String password = "12345678";
    /** Every request line received, in order: tests read what reached the camera. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private final Mode protocol;
    private HttpServer server;
    private ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public Dashcam(String mode, File folder, String model, int cameras) {
        this.mode = mode;
        this.folder = folder;
        this.model = model;
        this.cameras = cameras;
        this.protocol = modeFor(mode);
        protocol.defaults(this);
    }

    static Mode modeFor(String mode) {
        switch (mode) {
            case "hz":
            case "hzpro":
                return new HzMode("hzpro".equals(mode));
            case "yz":
            case "sgk":
                return new AppMode("yz".equals(mode));
            case "socket":
                return new SocketMode();
            case "jxw":
                return new JxwMode();
            default:
                throw new IllegalArgumentException("unknown mode " + mode);
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public Dashcam start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", protocol instanceof Tcp ? 0 : port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        if (protocol instanceof Tcp) {
            front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            pool.execute(() -> {
                while (!front.isClosed()) {
                    try {
                        Socket s = front.accept();
                        pool.execute(() -> connection(s));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            });
        }
        return this;
    }

    /** One connection to a Tcp mode's port: HTTP is passed on to the HTTP server, the rest to the mode. */
    private void connection(Socket s) {
        try (Socket client = s) {
            PushbackInputStream in = new PushbackInputStream(s.getInputStream());
            int b = in.read();
            if (b < 0) {
                return;
            }
            in.unread(b);
            if ("GPHDOTC".indexOf(b) < 0) {
                ((Tcp) protocol).session(this, s, in);
                return;
            }
            try (Socket http = new Socket("127.0.0.1", server.getAddress().getPort())) {
                pool.execute(() -> {
                    try {
                        in.transferTo(http.getOutputStream());
                        http.shutdownOutput();
                    } catch (IOException e) {
                        // either side closed
                    }
                });
                http.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException e) {
            // the peer went away
        }
    }

    public int port() {
        return front != null ? front.getLocalPort() : server.getAddress().getPort();
    }

    /** The address the app's camera setting takes. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        try {
            if (front != null) {
                front.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Restores the settings of a new camera. */
    public void factoryReset() {
        settings.clear();
        recording = true;
        rear = false;
        protocol.defaults(this);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (!protocol.handle(this, ex, path, query(ex.getRequestURI().getRawQuery()))) {
                serveFile(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    /** Query parameters in order; a name may repeat. */
    public static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** A file of the media folder by its camera path ("/DCIM/x.MP4"), or null outside it. */
    public File file(String path) {
        File f = new File(folder, path);
        try {
            return f.getCanonicalPath().startsWith(folder.getCanonicalPath()) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The files of one sub-folder, newest name first. */
    public List<File> list(String dir) {
        File[] files = new File(folder, dir).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort((a, b) -> b.getName().compareTo(a.getName()));
        return list;
    }

    /** Adds a small photo to a sub-folder, as a snapshot does; returns it. */
    public File addPhoto(String dir, String name) throws IOException {
        File f = new File(folder, dir + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        return f;
    }

    /** Empties the media folder, as formatting the card does. */
    public void format() {
        for (File dir : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
        }
    }

    public void serveFile(HttpExchange ex, String path) throws IOException {
        File f = file(path);
        if (f == null || !f.isFile()) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "");
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Dashcam MODE FOLDER [PORT] [MODEL] [CAMERAS]");
            System.exit(2);
        }
        Dashcam cam = new Dashcam(args[0], new File(args[1]), args.length > 3 ? args[3] : null,
                args.length > 4 ? Integer.parseInt(args[4]) : 1)
                .start(args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("dashcam " + cam.mode + " on " + cam.address() + " serving " + cam.folder);
    }
}
