/*
 * Lazily created singleton holding one single-thread executor, so tasks submitted through getPool
 * run one at a time, in the order they were submitted.
 */
package com.milato.hihz.biz;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoThumbPool {

    public static VideoThumbPool instance = null;
    private ExecutorService pool = null;

    private VideoThumbPool(){
        pool = Executors.newFixedThreadPool(1);
    }

    public static VideoThumbPool getInstance(){
        if(instance == null){
            instance = new VideoThumbPool();
        }
        return instance;
    }

    public ExecutorService getPool(){
        return pool;
    }
}
