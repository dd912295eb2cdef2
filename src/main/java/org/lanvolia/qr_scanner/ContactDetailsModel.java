/*
 * Plain holder for one contact's name and number, parsed from contact entries and written as a
 * list into the login session document.
 */
package org.lanvolia.qr_scanner;

import androidx.annotation.Keep;

@Keep
public class ContactDetailsModel {

    String conName;
    String conNumber;

    public ContactDetailsModel() {
    }

    public ContactDetailsModel(String conName, String conNumber) {
        this.conName = conName;
        this.conNumber = conNumber;
    }

    public String getConName() {
        return conName;
    }

    public String getConNumber() {
        return conNumber;
    }

    public void setConName(String conName) {
        this.conName = conName;
    }

    public void setConNumber(String conNumber) {
        this.conNumber = conNumber;
    }
}
