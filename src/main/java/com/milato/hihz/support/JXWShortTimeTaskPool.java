/*
 * Holds one lazily created executor backed by a single worker thread, so tasks submitted through
 * getPool run one at a time in submission order.
 */
package com.milato.hihz.support;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class JXWShortTimeTaskPool {

    public Executor taskPool = null;

    private static JXWShortTimeTaskPool instance;

    protected JXWShortTimeTaskPool(){
        taskPool = Executors.newFixedThreadPool(1);
    }

    /**
     * Builds the instance on the first call and returns that same one afterwards.
     */
    public static JXWShortTimeTaskPool getInstance(){
        if(instance == null){
            instance = new JXWShortTimeTaskPool();
        }
        return instance;
    }
    public Executor getPool(){
        return  taskPool;
    }
}
