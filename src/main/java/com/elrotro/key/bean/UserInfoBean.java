/*
 * Mutable holder for seven strings describing an owner: its type, an organisation name and social
 * credit code, and a staff member's name, ID card number, mobile number and email. Each is exposed
 * through a plain getter and setter with no validation.
 */
package com.elrotro.key.bean;

public class UserInfoBean {

    /**
     * Stored as a String here, unlike the int ownerType in QRScanDataBean. It reads null until
     * set.
     */
    private String ownerType;
    private String orgName;
    private String socialCreditCode;
    private String staffName;
    private String staffIdCardNum;
    private String staffMobile;
    private String staffEmail;

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getSocialCreditCode() {
        return socialCreditCode;
    }

    public void setSocialCreditCode(String socialCreditCode) {
        this.socialCreditCode = socialCreditCode;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getStaffIdCardNum() {
        return staffIdCardNum;
    }

    public void setStaffIdCardNum(String staffIdCardNum) {
        this.staffIdCardNum = staffIdCardNum;
    }

    /**
     * No format check is applied, so any string, including null or empty, is stored exactly as
     * given.
     */
    public String getStaffMobile() {
        return staffMobile;
    }

    public void setStaffMobile(String staffMobile) {
        this.staffMobile = staffMobile;
    }

    public String getStaffEmail() {
        return staffEmail;
    }

    public void setStaffEmail(String staffEmail) {
        this.staffEmail = staffEmail;
    }
}
