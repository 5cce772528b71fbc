/*
 * Receives upload progress as current against total, then either a success URL or failure text.
 */
package com.milato.hihz.biz;

public interface UploadResultCallback {
    void onProgress(long total, long current);

    void onSucceed(String fileUrl);

    void onFailed(String errorInfor);
}
