/*
 * Keeps five strings in memory for the running process, each with a plain setter and getter.
 * Nothing is persisted, and each field is null until it is set.
 */
package com.brirenor.mall.core;

public class DataHolder {
    private String currency;
    private String masterCategory;
    /**
     * SharedPref.deleteAccount sets this to "", so after that call it is empty rather than null.
     */
    private String customerId;
    private String popup;
    private String weixinProfile;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public void setMasterCategory(String masterCategory) {
        this.masterCategory = masterCategory;
    }

    public String getMasterCategory() {
        return masterCategory;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setPopup(String popup) {
        this.popup = popup;
    }

    public String getPopup() {
        return popup;
    }

    public void setWeixinProfile(String weixinProfile) {
        this.weixinProfile = weixinProfile;
    }

    public String getWeixinProfile() {
        return weixinProfile;
    }
}
