/*
 * Holds one card payment's details as plain strings: card number, holder name, expiry, CVC, a
 * billing address split into lines, postcode, city, state and country, plus an amount, the account
 * username and two values named ap and save. It implements Serializable so an instance can be
 * passed whole, for example as an Intent extra. Each field has a getter and setter that store and
 * return the value unchanged.
 */
package org.lanvolia.payments_lanvolia;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class CCModel implements Serializable {

    /**
     * The fields are package-private, so classes in this package can read or write them directly
     * without the setters. No setter validates or trims its input, and any field never set stays
     * null.
     */
    String username;
    String number;
    String name;
    /**
     * Expiry month and year are separate strings, and no format or range is enforced here.
     */
    String expiry_month;
    String expiry_year;
    String address_line1;
    String address_line2;
    String address_postcode;
    String address_city;
    String address_state;
    String address_country;
    String cvc;
    /**
     * The amount is a string, not a number, so any parsing or rounding is left to whoever reads
     * it.
     */
    String amount;
    String ap;
    String save;


    public String getAddress_city() {
        return address_city;
    }

    public String getAddress_country() {
        return address_country;
    }

    public String getAddress_line1() {
        return address_line1;
    }

    public String getAddress_line2() {
        return address_line2;
    }

    public String getAddress_postcode() {
        return address_postcode;
    }

    public String getAddress_state() {
        return address_state;
    }

    public String getAmount() {
        return amount;
    }

    public String getAp() {
        return ap;
    }

    public String getCvc() {
        return cvc;
    }

    public String getExpiry_month() {
        return expiry_month;
    }

    public String getExpiry_year() {
        return expiry_year;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getSave() {
        return save;
    }

    public String getUsername() {
        return username;
    }

    public void setAddress_city(String address_city) {
        this.address_city = address_city;
    }

    public void setAddress_country(String address_country) {
        this.address_country = address_country;
    }

    public void setAddress_line1(String address_line1) {
        this.address_line1 = address_line1;
    }

    public void setAddress_line2(String address_line2) {
        this.address_line2 = address_line2;
    }

    public void setAddress_postcode(String address_postcode) {
        this.address_postcode = address_postcode;
    }

    public void setAddress_state(String address_state) {
        this.address_state = address_state;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setExpiry_month(String expiry_month) {
        this.expiry_month = expiry_month;
    }

    public void setExpiry_year(String expiry_year) {
        this.expiry_year = expiry_year;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
