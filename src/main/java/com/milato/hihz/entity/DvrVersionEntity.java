/*
 * Gson target for one version-server entry; every field is a String as the server sends it, and
 * with no setters only deserialization fills them.
 */
package com.milato.hihz.entity;

/**
 * Latest firmware of one camera model on the version server; upgradeSwitch "0" offers it.
 */
public class DvrVersionEntity {

    private String upgradeSwitch;
    private String otaTypeModel;
    private String versionNo;
    private String fileName;
    /**
     * Download address of the firmware file named by fileName.
     */
    private String fileUrl;

    public String getUpgradeSwitch() {
        return upgradeSwitch;
    }

    public String getOtaTypeModel() {
        return otaTypeModel;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
