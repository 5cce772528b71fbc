/*
 * Repeatedly sends a DVR protocol command. A Timer fires at a fixed period and each tick hops to
 * the main thread, which starts a short-lived network task on the shared pool. One lazily created
 * instance holds both the timer and the params string, so setParams followed by sendDvrProtocol
 * sets what every later tick sends.
 */
package com.milato.hihz.support;

import android.os.Handler;
import android.os.Looper;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.http.ShortTimeTask;

import java.util.Timer;
import java.util.TimerTask;

public class DvrBiz {
    private static DvrBiz instance = null;

    private DvrBiz() {
    }

    public static DvrBiz getInstance() {
        if (instance == null) {
            instance = new DvrBiz();
        }
        return instance;
    }

    public Timer mDvrTimer = null;
    public int time = 10 * 1000;

    private String params = null;

    public DvrBiz setParams(String params) {
        this.params = params;
        return this;
    }

    /**
     * Cancels any running timer first so only one schedule is active. The first send is immediate,
     * then one follows every time ms (10000 by default).
     */
    public void sendDvrProtocol() {
        if(this.mDvrTimer != null) {
            mDvrTimer.cancel();
        }

        this.mDvrTimer = new Timer();
        mDvrTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendDvrProtocolTask(params);
                    }
                });
            }
        }, 0, time);
    }

    @Deprecated
    public void sendDvrProtocolTask(String params) {
        ShortTimeTask task = new ShortTimeTask(CameraCommand.sendDvrProtocol(params));
       task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }

    public void stopDvrProtocol() {
        if(mDvrTimer != null) {
            mDvrTimer.cancel();
        }
    }

}
