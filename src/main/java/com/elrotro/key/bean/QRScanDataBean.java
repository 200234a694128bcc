/*
 * Mutable holder for fourteen values: thirteen strings and the int ownerType. They describe an
 * app, the ticket and code identifiers, an action, signature and enrollment identifiers, an
 * original text, a login nonce, and the organisation and staff details. Each field is read or
 * replaced only through its own plain getter and setter, with no checks. Strings that were never
 * set read as null.
 */
package com.elrotro.key.bean;

public class QRScanDataBean {
    private String appId;
    private String qrTicketUuid;
    private String qrCodeUuid;
    private String appName;
    private String actionName;
    private String signatureUuid;
    private String enrollInfoId;
    private String originalText;
    private String loginNonce;
    /**
     * ownerType is a primitive int, so an object that never had it set reads 0 rather than null.
     * UserInfoBean keeps its same-named value as a String, so moving it between the two needs a
     * conversion.
     */
    private int ownerType;
    private String orgName;
    private String staffIdCardNum;
    private String staffName;
    private String serviceForAppId;

    /**
     * The accessors are declared in a different order from the fields. Each one only reads or
     * replaces its own field.
     */
    public String getQrCodeUuid() {
        return qrCodeUuid;
    }

    public void setQrCodeUuid(String qrCodeUuid) {
        this.qrCodeUuid = qrCodeUuid;
    }

    public String getServiceForAppId() {
        return serviceForAppId;
    }

    public void setServiceForAppId(String serviceForAppId) {
        this.serviceForAppId = serviceForAppId;
    }

    public String getEnrollInfoId() {
        return enrollInfoId;
    }

    public void setEnrollInfoId(String enrollInfoId) {
        this.enrollInfoId = enrollInfoId;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    /**
     * Returns null until setLoginNonce is called, and nothing here creates or checks the nonce.
     */
    public String getLoginNonce() {
        return loginNonce;
    }

    public void setLoginNonce(String loginNonce) {
        this.loginNonce = loginNonce;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getQrTicketUuid() {
        return qrTicketUuid;
    }

    public void setQrTicketUuid(String qrTicketUuid) {
        this.qrTicketUuid = qrTicketUuid;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getSignatureUuid() {
        return signatureUuid;
    }

    public void setSignatureUuid(String signatureUuid) {
        this.signatureUuid = signatureUuid;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getStaffIdCardNum() {
        return staffIdCardNum;
    }

    public void setStaffIdCardNum(String staffIdCardNum) {
        this.staffIdCardNum = staffIdCardNum;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }
}
