/*
 * Performs one HTTP request off the main thread with AsyncTask: doInBackground opens the
 * connection, reads the whole body into an HttpResultBean and lets the callback parse it on the
 * worker thread, then onPostExecute hands the bean to onResult on the main thread. Errors are only
 * logged, so callers detect failure by code -1 or a null result.
 */
package com.milato.hihz.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One short HTTP request (GET, or POST of a JSON body with method 1) to the camera or a server.
 * The body lines are joined without line breaks, so a CGI reply "0\nOK\n..." reads "0OK...".
 */
public class ShortTimeTask extends AsyncTask<Void, Integer, HttpResultBean> {

    private static final String TAG = "ShortTimeTask";
    public static final int METHOD_POST = 1;

    private final String mUrl;
    private final int mMethod;
    private final String mBody;
    /**
     * Must be set before execute, because the worker thread reads it.
     */
    private TaskCallback mCallback;

    public ShortTimeTask(String url) {
        this(url, 0, null);
    }

    public ShortTimeTask(String url, int method, String body) {
        mUrl = url;
        mMethod = method;
        mBody = body;
    }

    public void setCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected HttpResultBean doInBackground(Void... voids) {
        if (mCallback != null) {
            mCallback.onPreTask();
        }
        HttpResultBean bean = new HttpResultBean();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // 5 s each for connecting and reading, so a silent camera fails within about 10 s.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (mMethod == METHOD_POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                // A null body sends an empty POST.
                out.write(mBody == null ? new byte[0] : mBody.getBytes("UTF-8"));
                out.close();
            }
            bean.setCode(conn.getResponseCode());
            // getInputStream throws for a status of 400 or above, so the code is kept but result
            // stays null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            bean.setResult(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, mUrl + " : " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Skipped after cancel; otherwise onTaskDoing runs even when the request failed, with a
        // null result.
        if (mCallback != null && !isCancelled()) {
            mCallback.onTaskDoing(bean.getResult(), bean);
        }
        return bean;
    }

    @Override
    protected void onPostExecute(HttpResultBean bean) {
        // AsyncTask does not call onPostExecute after cancel, so onResult is not called then.
        if (mCallback != null) {
            mCallback.onResult(bean);
        }
    }
}
