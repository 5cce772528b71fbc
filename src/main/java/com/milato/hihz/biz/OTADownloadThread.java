/*
 * Downloads queued OTAVersionBean files one after another on a single background thread, and
 * reports each step to a Handler as messages carrying DownloadFileEntity data. Callers add work
 * with addTask and start the thread once with startNow. run takes the head of the queue under lock
 * and streams the URL to the bean's local path; when the queue is empty it waits on lock until it
 * is woken. The queue, isStop, isNext, idx and filecount are shared with caller threads and are
 * read or changed only inside lock. finish ends the loop and drops the singleton.
 */
package com.milato.hihz.biz;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.milato.hihz.entity.DownloadFileEntity;
import com.milato.hihz.entity.OTAVersionBean;
import com.milato.hihz.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class OTADownloadThread extends Thread {
    private final String Tag = getClass().getSimpleName();
    private static OTADownloadThread instance = null;
    private Object lock = null;
    /**
     * Set by finish. It is checked at the top of each loop pass and between read chunks, so the
     * thread ends after the current chunk.
     */
    private boolean isStop = false;
    /**
     * Set by nextTask to cut the current download short.
     */
    private boolean isNext = false;
    /**
     * Guards startNow, because calling start twice on one Thread throws.
     */
    private boolean isStart = false;
    private Handler mHandler = null;
    private ArrayList<OTAVersionBean> list = null;
    private URL url = null;
    private File file = null;
    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    private FileOutputStream fileOutputStream = null;
    /**
     * Expected and received byte counts for the current file. Both are reset in finally before the
     * next task.
     */
    private long filelen = 0;
    private long currentfilelen = 0;
    /**
     * idx is the 1-based position of the current task, and filecount is the queue size seen when a
     * batch began. With three tasks queued they report 1 of 3, 2 of 3 and 3 of 3, and both return
     * to 0 once the queue is empty.
     */
    private int idx = 0;
    private int filecount = 0;

    /**
     * Lazily creates the shared worker. After finish it builds a fresh one, because a finished
     * Thread cannot be started again.
     */
    public static OTADownloadThread getInstance(){
        if(instance == null){
            instance = new OTADownloadThread();
        }
        return instance;
    }

    private OTADownloadThread(){
        lock = new Object();
        list = new ArrayList<>();
        isStop = false;
        isStart = false;
        isNext = false;
    }

    @Override
    public void run() {
        super.run();
        String downloadUrl;
        String locaPath;
        boolean isEmpty = false;
        long id = -1;
        int code = 0;
        int percent = 0;
        OTAVersionBean bean = null;
        DownloadFileEntity entity;
        Message msg = null;
        while(true){
            synchronized (lock){
                // Cleared so that a nextTask from an earlier download, or one made while idle,
                // does not abort the task about to start.
                isNext = false;
                if(isStop){
                    return;
                }
                downloadUrl = null;
                locaPath = null;
                id = -1;
                if(list != null && list.size() > 0){
                    // filecount is set only on the first task of a batch and is kept while the
                    // queue drains.
                    if(filecount == 0){
                        filecount = list.size();
                    }
                    bean = list.remove(0);
                    idx++;
                    downloadUrl = bean.getUrl();
                    locaPath = bean.getLcoalPath();
                    id = bean.getId();
                }else{
                    filecount = 0;
                    idx = 0;
                }
            }
            // An empty queue, or a bean without a URL or local path, skips straight to the
            // empty-queue check.
            if(!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(locaPath)){
                file = new File(locaPath);
                try{
                    url = new URL(downloadUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(8000);
                    connection.addRequestProperty("Connection", "Keep-Alive");
                    connection.connect();
                    code = connection.getResponseCode();
                    LogUtils.E(Tag,"download=" + locaPath + "   code=" + code);
                    if(mHandler != null){
                        // 256 is sent after every response, successful or not, before any
                        // progress.
                        mHandler.sendEmptyMessage(256);
                    }
                    if(code == 200){
                        // getContentLength gives -1 when the server sends no length, and the
                        // percent step treats that as unknown.
                        filelen = connection.getContentLength();
                        inputStream = connection.getInputStream();
                        fileOutputStream = new FileOutputStream(file);
                        byte[] bytes = new byte[1024];
                        int len;
                        boolean aborted = false;
                        percent = 0;
                        while((len = inputStream.read(bytes))!= -1){
                            synchronized (lock){
                                // Checked between 1024-byte chunks, so finish or nextTask takes
                                // effect after at most one more read. An aborted transfer sends no
                                // 260.
                                if(isStop || isNext){
                                    aborted = true;
                                    break;
                                }
                            }
                            fileOutputStream.write(bytes,0,len);
                            currentfilelen += len;
                            if(filelen > 0){
                                // Multiplying before dividing keeps precision: 1024 of 2048 bytes
                                // gives 102400 / 2048 = 50.
                                percent = (int)(currentfilelen * 100 / filelen);
                            }else{
                                percent = 0;
                            }
                            // A 257 message with a new entity goes out for every chunk written, so
                            // the Handler sees each step.
                            if(mHandler != null){
                                entity = new DownloadFileEntity();
                                entity.setId(id);
                                entity.setCode(code);
                                entity.setFilelen(filelen);
                                entity.setCrtlen(currentfilelen);
                                entity.setPercent(percent);
                                entity.setFilecount(filecount);
                                entity.setIdx(idx);
                                entity.setFilename(file.getName());
                                entity.setFilepath(locaPath);
                                msg = new Message();
                                msg.what = 257;
                                msg.obj = entity;
                                mHandler.sendMessage(msg);
                            }
                        }
                        // 260 is sent only for a transfer that read to the end of the stream.
                        if(mHandler != null && !aborted){
                            entity = new DownloadFileEntity();
                            entity.setId(id);
                            entity.setCode(code);
                            entity.setFilelen(filelen);
                            entity.setCrtlen(currentfilelen);
                            entity.setPercent(percent);
                            entity.setFilecount(filecount);
                            entity.setIdx(idx);
                            entity.setFilename(file.getName());
                            entity.setFilepath(locaPath);
                            msg = new Message();
                            msg.what = 260;
                            msg.obj = entity;
                            mHandler.sendMessage(msg);
                        }
                    }else{
                        // Any other response code gives 259 with that code and a percent of 0.
                        if(mHandler != null){
                            entity = new DownloadFileEntity();
                            entity.setId(id);
                            entity.setCode(code);
                            entity.setFilelen(filelen);
                            entity.setCrtlen(currentfilelen);
                            entity.setPercent(0);
                            entity.setFilecount(filecount);
                            entity.setIdx(idx);
                            entity.setFilename(file.getName());
                            entity.setFilepath(locaPath);
                            msg = new Message();
                            msg.what = 259;
                            msg.obj = entity;
                            mHandler.sendMessage(msg);
                        }
                    }
                }catch (Exception e){
                    // Exceptions from connecting, reading or writing also give 259, with code 0.
                    // file is set before the try, so its name is available here.
                    LogUtils.E(Tag,e.getMessage());
                    if(mHandler != null){
                        entity = new DownloadFileEntity();
                        entity.setId(id);
                        entity.setCode(0);
                        entity.setFilelen(filelen);
                        entity.setCrtlen(currentfilelen);
                        entity.setPercent(0);
                        entity.setFilecount(filecount);
                        entity.setIdx(idx);
                        entity.setFilename(file.getName());
                        entity.setFilepath(locaPath);
                        msg = new Message();
                        msg.what = 259;
                        msg.obj = entity;
                        mHandler.sendMessage(msg);
                    }
                }finally {
                    // Runs after success, error and abort alike, so counters and streams never
                    // carry into the next task.
                    filelen = 0;
                    currentfilelen = 0;
                    if(fileOutputStream != null){
                        try{
                            fileOutputStream.close();
                        }catch (Exception e){
                        }
                    }
                    if(inputStream != null){
                        try{
                            inputStream.close();
                        }catch (Exception e){
                        }
                    }
                    try{
                        if(connection != null){
                            connection.disconnect();
                        }
                    }catch (Exception e){

                    }
                }
            }
            // The empty check and the wait use separate lock blocks, and 258 goes out between them
            // without holding lock.
            synchronized (lock){
                isEmpty = list.size() == 0;
            }
            if(isEmpty){
                if(mHandler != null){
                    mHandler.sendEmptyMessage(258);
                }
            }
            synchronized (lock){
                if(list.size() == 0){
                    filecount = 0;
                    idx = 0;
                }
                // Waits only while running with an empty queue. addTask wakes it to take the new
                // task. nextTask wakes it to loop again, which sends 258 once more if nothing is
                // queued. finish wakes it so it returns at the top of the loop.
                if(!isStop && list.size() == 0){
                    try{
                        lock.wait();
                    }catch (Exception e){
                    }
                }
            }
        }
    }

    /**
     * Queues one task and wakes the worker if it is waiting.
     */
    public void addTask(OTAVersionBean bean){
        synchronized (lock){
            if(list != null){
                list.add(bean);
                lock.notifyAll();
            }
        }
    }

    /**
     * The parameter hides the queue field, so this.list is the queue. Null or empty input adds
     * nothing and wakes nobody.
     */
    public void addTask(ArrayList<OTAVersionBean> list){
        synchronized (lock){
            if(list != null && list.size() > 0){
                this.list.addAll(list);
                lock.notifyAll();
            }
        }
    }

    /**
     * Aborts the current download at its next chunk, after which the worker moves on to the next
     * queued task.
     */
    public void nextTask(){
        synchronized (lock){
            isNext = true;
            lock.notifyAll();
        }
    }

    /**
     * Stops the loop and empties the queue; the running download ends at its next chunk. Clearing
     * instance lets getInstance create a new thread.
     */
    public void finish(){
        synchronized (lock){
            isStop = true;
            list.clear();
            try{
                lock.notify();
            }catch (Exception e){

            }
        }
        instance = null;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Starts the thread once; later calls do nothing.
     */
    public void startNow(){
        if(!isStart){
            isStart = true;
            start();
        }
    }
}
