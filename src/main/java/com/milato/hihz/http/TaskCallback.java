/*
 * Hooks with empty defaults; only onResult must be written, and a subclass puts its parsed data in
 * bean.setObj for onResult to read.
 */
package com.milato.hihz.http;

/**
 * Steps of a ShortTimeTask: onPreTask and onTaskDoing (parse the body into bean.setObj) run on the
 * worker thread, onResult on the main thread.
 */
public abstract class TaskCallback {

    public void onPreTask() {
    }

    public void onTaskDoing(String result, HttpResultBean bean) {
    }

    public abstract void onResult(HttpResultBean bean);
}
