/*
 * Holds one payment history entry as four strings, filled either by the four-argument constructor
 * or by the no-argument constructor plus setters. It is Serializable, @Keep preserves it under
 * code shrinking, and AdapterFiatHistory reads its getters.
 */
package org.lanvolia.payments_lanvolia.history;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class HistoryModel implements Serializable {
    String topAmount;
    String paymentDate;
    /**
     * Shown as the order id once any TOPUP text is removed; PaymentHistoryFragment fills it from
     * the entry's description.
     */
    String transID;
    /**
     * Expected to be a code from "1" to "5", which the adapter maps to a status label.
     */
    String paymentType;
    public HistoryModel(){

    }

    public HistoryModel(String topAmount, String paymentDate, String transID, String paymentType) {
        this.topAmount = topAmount;
        this.paymentDate = paymentDate;
        this.transID = transID;
        this.paymentType = paymentType;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getTopAmount() {
        return topAmount;
    }

    public String getTransID() {
        return transID;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setTopAmount(String topAmount) {
        this.topAmount = topAmount;
    }

    public void setTransID(String transID) {
        this.transID = transID;
    }
}
