/*
 * Runs file downloads on a fixed pool of five worker threads and shares them through one lazily
 * created instance. Each addDownloadFile call wraps the id, URL and path in a DownloadRunnable.
 * The runnable's constructor records the URL in urllist before the task is queued, and the task
 * removes it in its finally block, so has() reports URLs that are queued or still running.
 * Progress and outcome go to the Handler set by setHandler, as Messages that carry a FileBean. A
 * task reads mHandler and agent when it runs, not when it is queued.
 */
package com.milato.hihz.biz;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.milato.hihz.entity.FileBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFilePool {
    /**
     * Bound on concurrent downloads; further tasks wait in the executor's queue until a thread
     * frees up.
     */
    private final int MaxPool = 5;
    private ExecutorService threadpool = null;
    private Handler mHandler = null;
    /**
     * Guards urllist, which caller threads and worker threads touch at the same time.
     */
    private Object lock = new Object();
    // urls currently being downloaded
    private ArrayList<String> urllist = new ArrayList<String>();
    /**
     * An empty value means no User-Agent header is sent.
     */
    private String agent="";

    public void setAgent(String agent){
        this.agent = agent;
    }

    private static DownloadFilePool instance = null;
    /**
     * The pool is created once per instance, and nothing here shuts it down.
     */
    private DownloadFilePool(){
        threadpool = Executors.newFixedThreadPool(MaxPool);
    }
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DownloadFilePool getInstance(){
        if(instance == null){
            instance = new DownloadFilePool();
        }
        return instance;
    }

    /**
     * The runnable's constructor adds the URL to urllist on the caller's thread, before execute(),
     * so has(httpUrl) is already true when this returns. dbID is copied into every message, so the
     * receiver can tell which download a message belongs to.
     */
    public void addDownloadFile(long dbID, String httpUrl, String localPath) {
        DownloadRunnable runnable = new DownloadRunnable(dbID, httpUrl, localPath);
        threadpool.execute(runnable);
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Duplicates are kept, and each call adds one more entry.
     */
    public void add(String str) {
        synchronized (lock) {
            urllist.add(str);
        }
    }

    /**
     * Linear scan with equals(); returns true if at least one entry matches.
     */
    public boolean has(String str) {
        synchronized (lock) {
            Iterator it = urllist.iterator();
            String s = "";
            while (it.hasNext()) {
                s = (String) it.next();
                if (s.equals(str)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Removes every entry equal to str, not just one. If two tasks share a URL, it leaves the list
     * when the first of them finishes.
     */
    public void remove(String str) {
        synchronized (lock) {
            Iterator it = urllist.iterator();
            String s = "";
            while (it.hasNext()) {
                s = (String) it.next();
                if( str.equals(s)){
                    it.remove();
                }
            }
        }
    }

    /**
     * A non-static inner class, so it reads the pool's agent and mHandler and calls remove()
     * directly.
     */
    class DownloadRunnable implements Runnable{
        private String httpUrl = "";
        private String localPath = "";
        private long dbID = -1;

        public DownloadRunnable(long dbID, String httpUrl, String localPath) {
            this.httpUrl = httpUrl;
            this.dbID = dbID;
            this.localPath = localPath;
            add(httpUrl);
        }

        @Override
        public void run() {
            BufferedInputStream reader = null;
            FileOutputStream writer = null;
            HttpURLConnection conn = null;
            // Stays 0 for non-200 responses and on exceptions, so failure messages carry length 0.
            long mFilelen = 0;
            try {
                conn = (HttpURLConnection) (new URL(httpUrl)).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                if(!TextUtils.isEmpty(agent)){
                    conn.setRequestProperty("User-Agent",agent);
                }
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();
                // Only 200 counts as success; any other code, such as 404 or 206, takes the else
                // branch and reports 264.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    // getContentLengthLong exists from API 24 on. The int variant returns -1 when
                    // the length is unknown or larger than Integer.MAX_VALUE.
                    if (Build.VERSION.SDK_INT >= 24) {
                        //API 24
                        mFilelen = conn.getContentLengthLong();
                    } else {
                        mFilelen = conn.getContentLength();
                    }
                    //send handler msg
                    if (mHandler != null) {
                        // The first message (263, status true) is sent after the headers and
                        // before any byte is written, so the receiver learns the length and path
                        // early.
                        FileBean mBean = new FileBean();
                        mBean.setDbID(dbID);
                        mBean.setFilelen(mFilelen);
                        mBean.setStatus(true);
                        mBean.setLocalpath(localPath);
                        Message msg = new Message();
                        msg.what = 263;
                        msg.obj = mBean;
                        mHandler.sendMessage(msg);
                    }
                    //save file
                    reader = new BufferedInputStream(conn.getInputStream());
                    // Truncates an existing file at this path. If the parent directory is missing
                    // this throws, and the catch block reports it.
                    writer = new FileOutputStream(new File(localPath));
                    // Copies in 1024-byte chunks, flushing after each write.
                    byte[] buff = new byte[1024];
                    int len = -1;
                    while ((len = reader.read(buff)) != -1) {
                        writer.write(buff, 0, len);
                        writer.flush();
                    }
                    //send handler msg
                    if (mHandler != null) {
                        // 265 is sent after the last chunk is written; the file stream is closed
                        // only afterwards, in finally.
                        FileBean mBean = new FileBean();
                        mBean.setDbID(dbID);
                        mBean.setFilelen(mFilelen);
                        mBean.setStatus(true);
                        mBean.setLocalpath(localPath);
                        Message msg = new Message();
                        msg.what = 265;
                        msg.obj = mBean;
                        mHandler.sendMessage(msg);
                    }
                }else{
                    //send handler msg
                    if (mHandler != null) {
                        // A non-200 response sends 264 with status false and length 0, and nothing
                        // is written to disk.
                        FileBean mBean = new FileBean();
                        mBean.setDbID(dbID);
                        mBean.setFilelen(0);
                        mBean.setStatus(false);
                        mBean.setLocalpath(localPath);
                        Message msg = new Message();
                        msg.what = 264;
                        msg.obj = mBean;
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                //send handler msg
                if (mHandler != null) {
                    // Any exception reports 263 with status false and length 0. Causes include a
                    // bad URL, a network error or a write error. If it happens mid-copy, the
                    // receiver sees 263 twice for one dbID: first with true, then with false.
                    FileBean mBean = new FileBean();
                    mBean.setDbID(dbID);
                    mBean.setFilelen(0);
                    mBean.setStatus(false);
                    mBean.setLocalpath(localPath);
                    Message msg = new Message();
                    msg.what = 263;
                    msg.obj = mBean;
                    mHandler.sendMessage(msg);
                }
            } finally {
                // Each stream is closed in its own try, so a failure closing one still lets the
                // next close run.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    reader = null;
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    writer = null;
                }
                // Both branches call remove(), so the URL leaves urllist whatever the outcome.
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                    remove(httpUrl);
                }else{
                    remove(httpUrl);
                }
            }
        }
    }
}
