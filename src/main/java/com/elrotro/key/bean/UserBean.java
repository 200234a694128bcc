/*
 * Holds a real-name user's identity, contact, staff and organisation details, plus the state of
 * the personal certificate. UserUtils stores it as Gson JSON, both as the current user and once
 * per certificate serial. ApplyCertTest reads personalCertSN and personalCertExpireTime to choose
 * between applying, renewing and refusing a personal certificate. Gson builds it through the
 * implicit no-argument constructor, so fields missing from stored JSON keep their initial values.
 */
package com.elrotro.key.bean;

/**
 * 实名用户；personalCertSN和personalCertExpireTime无个人证书时为""
 */
public class UserBean {
    private String name;
    private String idCard;
    private String phone;
    private String email;
    /**
     * Set on its own, apart from personalCertSN; ApplyCertTest sets it true exactly when it gives
     * a non-empty serial.
     */
    private boolean personCertExist;
    /**
     * A serial from CertUtils, or "" when the user holds no personal certificate.
     */
    private String personalCertSN = "";
    /**
     * Written as "yyyy-MM-dd HH:mm:ss" so CertUtils.checkPersonIsExpire can parse it; an
     * unparseable value counts as unexpired there.
     */
    private String personalCertExpireTime = "";
    private String staffName;
    private String staffIdCardNum;
    private String orgName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPersonCertExist() {
        return personCertExist;
    }

    public void setPersonCertExist(boolean personCertExist) {
        this.personCertExist = personCertExist;
    }

    public String getPersonalCertSN() {
        return personalCertSN;
    }

    public void setPersonalCertSN(String personalCertSN) {
        this.personalCertSN = personalCertSN;
    }

    public String getPersonalCertExpireTime() {
        return personalCertExpireTime;
    }

    public void setPersonalCertExpireTime(String personalCertExpireTime) {
        this.personalCertExpireTime = personalCertExpireTime;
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

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
