/*
 * Callbacks for a single download; each download ends in either onSuccess or onFailed.
 */
package com.milato.hihz.http;

/**
 * Progress of HttpUtils.download; called on a network thread.
 */
public interface DownloadListener {

    void onSuccess(String path);

    void onProgress(long current, long total);

    void onFailed();
}
