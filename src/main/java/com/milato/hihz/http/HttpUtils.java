/*
 * Runs the app's HTTP calls on a shared OkHttpClient: checkAppUpdate queries the server found by
 * getServerUrl and parses the reply into AppBeans, and download streams a file to disk while
 * reporting progress. Both calls are enqueued, so every listener method runs on an OkHttp worker
 * thread, never on the main thread.
 */
package com.milato.hihz.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milato.hihz.common.Config;
import com.milato.hihz.entity.ResponeXLEntity;
import com.milato.hihz.update.AppBeans;
import com.milato.hihz.update.AppCheckListeners;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * File downloads and the app update query over OkHttp.
 */
public class HttpUtils {

    /**
     * One shared client, so calls reuse its connection pool; a silent server can stall a read for
     * up to 30 s before it fails.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

    /** Base URL of the app's server: setting "hihz.server" / "server_url". */
    public static String getServerUrl() {
        // The host passed here is only the last fallback, used when no setting is found.
        return getServerUrl("server", "http://ota-server.example");
    }

    /** Base URL of one of the app's servers: setting "hihz.NAME" / "NAME_url", else "hihz.server", else its host. */
    public static String getServerUrl(String name, String host) {
        // A null from Config.setting moves on to the next choice; e.g. getServerUrl("ota", host)
        // tries "hihz.ota"/"ota_url", then "hihz.server"/"server_url", then host.
        String url = Config.setting("hihz." + name, name + "_url");
        url = url != null ? url : Config.setting("hihz.server", "server_url");
        return url != null ? url : host;
    }

    /** Asks the server for the latest release of this app (otaType 1 = app, 2 = DVR firmware). */
    public static void checkAppUpdate(final AppCheckListeners listener) {
        // otaType=1 selects app releases, and the package name serves as the model key.
        String url = getServerUrl() + "/anon/version/select_last_one.hz?otaType=1&otaTypeModel="
                + VLCApplication.getAppContext().getPackageName();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                AppBeans beans = null;
                if (response.isSuccessful()) {
                    try {
                        ResponeXLEntity<AppBeans> entity = new Gson().fromJson(response.body().string(),
                                new TypeToken<ResponeXLEntity<AppBeans>>() {
                                }.getType());
                        // A body without data, or a JSON null, also ends as failure.
                        beans = entity == null ? null : entity.getData();
                    } catch (Exception e) {
                        // Malformed JSON is reported to the listener as a failure instead of being
                        // thrown into OkHttp.
                        beans = null;
                    }
                }
                // Closed before the listener runs, so the connection is released even if the
                // listener is slow or throws.
                response.close();
                if (beans != null) {
                    listener.onSuccess(beans);
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    /** GETs url into the file localPath; the returned Call can cancel it. */
    public static Call download(String url, final String localPath, final DownloadListener listener) {
        Call call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // An existing file at localPath is overwritten; its parent folders are created
                // first.
                File file = new File(localPath);
                try {
                    if (!response.isSuccessful()) {
                        // Thrown into the outer catch, so an HTTP error status reports onFailed
                        // without touching the file.
                        throw new IOException("HTTP " + response.code());
                    }
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    // OkHttp gives -1 when the server sends no Content-Length, and listeners then
                    // receive total -1; otherwise e.g. 8192 of 16384 bytes is 50%.
                    long total = response.body().contentLength();
                    long current = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            current += n;
                            listener.onProgress(current, total);
                        }
                    } catch (IOException e) {
                        // a broken or cancelled transfer leaves no partial file
                        file.delete();
                        // Rethrown so that the outer catch reports onFailed exactly once.
                        throw e;
                    }
                    // Reached only after both streams are closed, so the file is complete on disk.
                    listener.onSuccess(localPath);
                } catch (IOException e) {
                    listener.onFailed();
                } finally {
                    response.close();
                }
            }
        });
        // Cancelling makes the transfer fail, which deletes the partial file and calls onFailed.
        return call;
    }
}
