package com.milato.hihz.update;

/**
 * Latest app release as the update server reports it.
 */
public class AppBeans {

    /** versionCode of the release. */
    private int code;
    private String name;
    private String content;
    private String apkUrl;

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
