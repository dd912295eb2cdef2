/*
 * Plain holder for an account's device, login ISP, app version, OS, platform, first and last name,
 * email and a result string, all Strings with one getter and setter each.
 */
package org.lanvolia.modelclasses;

import androidx.annotation.Keep;

/**
 * Keeps code shrinking from removing or renaming the class and its members, so their names stay as
 * written.
 */
@Keep
public class AccountInforResponse {

    private String device;

    private String lastloginisp;

    private String lastname;

    private String appver;

    private String os;

    private String firstname;

    private String platform;

    /**
     * The only capitalised field; its accessors are still named getResult and setResult.
     */
    private String Result;

    private String email;

    /**
     * Leaves all nine fields null until the setters fill them.
     */
    public AccountInforResponse() {

    }



    /**
     * Every parameter is a String, so swapped arguments still compile; the order follows the field
     * declarations.
     */
    public AccountInforResponse(String device, String lastloginisp, String lastname, String appver, String os, String firstname,
                                String platform, String result, String email) {
        this.device = device;
        this.lastloginisp = lastloginisp;
        this.lastname = lastname;
        this.appver = appver;
        this.os = os;
        this.firstname = firstname;
        this.platform = platform;
        // No "this." is needed because the parameter result differs in case from the field Result.
        Result = result;
        this.email = email;
    }


    public String getDevice() {
        return device;
    }

    public String getLastloginisp() {
        return lastloginisp;
    }

    public String getLastname() {
        return lastname;
    }

    public String getAppver() {
        return appver;
    }

    public String getOs() {
        return os;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getPlatform() {
        return platform;
    }

    public String getResult() {
        return Result;
    }

    public String getEmail() {
        return email;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setLastloginisp(String lastloginisp) {
        this.lastloginisp = lastloginisp;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setResult(String result) {
        Result = result;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }
}
