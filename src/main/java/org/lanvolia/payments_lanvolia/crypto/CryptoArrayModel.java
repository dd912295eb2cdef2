/*
 * Holds one payment record as seven strings. It is filled either through the all-fields
 * constructor, as PaymentHistoryFragment does for each JSON entry, or through the no-argument
 * constructor and the setters. It is Serializable, so records can be written through Java
 * serialization.
 */
package org.lanvolia.payments_lanvolia.crypto;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class CryptoArrayModel implements Serializable {
    /**
     * Package-private, so the adapters in this package read paymentststus directly instead of
     * through its getter. Every field is null until set.
     */
    String date,orderid,status,url,paymentststus,network_status,amount;

    public CryptoArrayModel() {
    }
    /**
     * The arguments run in the order date, orderid, status, url, paymentststus, network_status,
     * amount. Since all of them are strings, swapping two still compiles.
     */
    public CryptoArrayModel(String date, String orderid, String status,String url,String paymentststus,String network_status,String amount) {
        this.date = date;
        this.orderid = orderid;
        this.status = status;
        this.url = url;
        this.paymentststus = paymentststus;
        this.network_status = network_status;
        this.amount = amount;
    }


    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
    public String getNetwork_status() {
        return network_status;
    }

    public void setNetwork_status(String network_status) {
        this.network_status = network_status;
    }
    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }
    public String getPaymentststus() {
        return paymentststus;
    }

    public void setPaymentststus(String paymentststus) {
        this.paymentststus = paymentststus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}
