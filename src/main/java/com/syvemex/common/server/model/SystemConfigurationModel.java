/*
 * Carries system-wide settings read from the server: a support phone number, a service message in
 * two languages and a minimum app version for each of two platforms. Every field is public and
 * also has a getter and setter, so both routes read the same value.
 */
package com.syvemex.common.server.model;

public class SystemConfigurationModel {
    public String supportPhoneNumber;
    public String serviceMessageEn;
    public String serviceMessageSr;
    /**
     * Versions are kept as text, so comparing them against the running app is up to the caller.
     */
    public String minAndroidVersion;
    public String minIPhoneVersion;

    public String getMinAndroidVersion() {
        return minAndroidVersion;
    }

    public String getMinIPhoneVersion() {
        return minIPhoneVersion;
    }

    public String getServiceMessageEn() {
        return serviceMessageEn;
    }

    public String getServiceMessageSr() {
        return serviceMessageSr;
    }

    public String getSupportPhoneNumber() {
        return supportPhoneNumber;
    }

    public void setMinAndroidVersion(String minAndroidVersion) {
        this.minAndroidVersion = minAndroidVersion;
    }

    public void setMinIPhoneVersion(String minIPhoneVersion) {
        this.minIPhoneVersion = minIPhoneVersion;
    }

    public void setServiceMessageEn(String serviceMessageEn) {
        this.serviceMessageEn = serviceMessageEn;
    }

    public void setServiceMessageSr(String serviceMessageSr) {
        this.serviceMessageSr = serviceMessageSr;
    }

    public void setSupportPhoneNumber(String supportPhoneNumber) {
        this.supportPhoneNumber = supportPhoneNumber;
    }
}
