/*
 * An update-package record stored through OTAVersionBeanDao, which DaoSession registers for this
 * class. It carries the server-side file length and download URL, the version code, name and
 * number, the device type, server and download file names, a local path with its length, and an
 * ownership flag. Every field is a boxed type, so null means unset.
 */
package com.milato.hihz.entity;

public class OTAVersionBean {

    private Long id;
    /**
     * Compare with localFileLen using equals, not ==, because == on Long compares object identity
     * outside the cached range of -128 to 127. Two separately boxed 200000 values, for instance,
     * can be unequal under ==.
     */
    private Long serviceFileLen;
    private String url;
    private Long versionCode;
    private String versionName;
    private String deviceType;
    private String downloadName;
    private String lcoalPath;
    private String serviceName;
    private Long localFileLen;
    /**
     * Boxed Boolean; unboxing it directly in a condition throws NullPointerException while it is
     * still null.
     */
    private Boolean isOwn;
    private String versionNo;

    /**
     * Takes the values in the same order as the fields are declared and assigns each one
     * unchanged, with no validation or defaults.
     */
    public OTAVersionBean(Long id, Long serviceFileLen, String url, Long versionCode, String versionName, String deviceType, String downloadName, String lcoalPath, String serviceName, Long localFileLen, Boolean isOwn, String versionNo) {
        this.id = id;
        this.serviceFileLen = serviceFileLen;
        this.url = url;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.deviceType = deviceType;
        this.downloadName = downloadName;
        this.lcoalPath = lcoalPath;
        this.serviceName = serviceName;
        this.localFileLen = localFileLen;
        this.isOwn = isOwn;
        this.versionNo = versionNo;
    }

    /**
     * Leaves every field null, including id, until the setters are called.
     */
    public OTAVersionBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServiceFileLen() {
        return serviceFileLen;
    }

    public void setServiceFileLen(Long serviceFileLen) {
        this.serviceFileLen = serviceFileLen;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDownloadName() {
        return downloadName;
    }

    public void setDownloadName(String downloadName) {
        this.downloadName = downloadName;
    }

    public String getLcoalPath() {
        return lcoalPath;
    }

    public void setLcoalPath(String lcoalPath) {
        this.lcoalPath = lcoalPath;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Long getLocalFileLen() {
        return localFileLen;
    }

    public void setLocalFileLen(Long localFileLen) {
        this.localFileLen = localFileLen;
    }

    /**
     * Returns the boxed value as it is, so callers must handle null before treating it as true or
     * false.
     */
    public Boolean getIsOwn() {
        return isOwn;
    }

    public void setIsOwn(Boolean isOwn) {
        this.isOwn = isOwn;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }
}
