/*
 * Holds one server-side certificate operation record as received; only actionContent and
 * lastUpdated can be read, and no setters exist, so the fields are filled directly.
 */
package com.elrotro.key.bean;

/**
 * 证书使用记录(服务端的操作记录)，lastUpdated为服务端的时间文本
 */
public class CertUseRecordBean {
    private String deviceUuid;
    private String certSn;
    private String action;
    private String actionContent;
    private String result;
    private String clientIp;
    private String lastUpdated;

    public String getActionContent() {
        return actionContent;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }
}
