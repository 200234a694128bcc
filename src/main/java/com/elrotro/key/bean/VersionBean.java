/*
 * Holds a version-check reply with four getters and no setters, so the fields are only set
 * directly by whatever builds it.
 */
package com.elrotro.key.bean;

/**
 * 版本检查应答：isNeedUpdate 0不更新，1可选更新，其他强制更新
 */
public class VersionBean {
    private int isNeedUpdate;
    private String tips;
    private String updateMessage;
    private String apkUrl;

    public int getIsNeedUpdate() {
        return isNeedUpdate;
    }

    public String getTips() {
        return tips;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
