package com.milato.hihz.common;

/**
 * @description The Action in this project
 */
public class Action {

    // 下载日志的广播
    public static final String ACTION_DOWNLOAD_LOG = "com.milato.download_log_finish";
}
