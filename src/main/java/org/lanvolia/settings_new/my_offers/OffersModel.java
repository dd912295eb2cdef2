/*
 * Holds one offer as server strings plus a JSON array of payment methods, and stays serializable
 * even though JSONArray is not. writeObject writes the default fields with the array briefly
 * nulled, then appends the array's JSON text; readObject reads the fields and text back and
 * rebuilds the array.
 */
package org.lanvolia.settings_new.my_offers;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keep stops shrinking tools from removing or renaming the class and its members.
 */
@Keep
public class OffersModel implements Serializable {


    /**
     * All values stay as the server sent them; owned is "0" for offers not yet held, as
     * MyOffersActivity reads it.
     */
    String validtill, owned, countdown, Credit, discount, Voucher;

    JSONArray paymentMethods;

    /**
     * Leaves every field null.
     */
    public OffersModel() {
    }

    public OffersModel(String validtill, String owned, String countdown, String credit, String discount, String voucher, JSONArray methodsJsonArray) {
        this.validtill = validtill;
        this.owned = owned;
        this.countdown = countdown;
        Credit = credit;
        this.discount = discount;
        Voucher = voucher;
        paymentMethods = methodsJsonArray;
    }

    public String getCountdown() {
        return countdown;
    }

    public String getCredit() {
        return Credit;
    }

    public String getDiscount() {
        return discount;
    }

    public String getOwned() {
        return owned;
    }

    public JSONArray getPaymentMethods() {
        return paymentMethods;
    }

    public String getValidtill() {
        return validtill;
    }

    public String getVoucher() {
        return Voucher;
    }

    public void setCountdown(String countdown) {
        this.countdown = countdown;
    }

    public void setCredit(String credit) {
        Credit = credit;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setOwned(String owned) {
        this.owned = owned;
    }

    public void setPaymentMethods(JSONArray paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public void setValidtill(String validtill) {
        this.validtill = validtill;
    }

    public void setVoucher(String voucher) {
        Voucher = voucher;
    }

    /**
     * The array is written as its JSON text, since JSONArray itself cannot be serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Nulling the field first keeps defaultWriteObject from reaching the JSONArray and
        // throwing NotSerializableException; the finally block restores it even if writing fails.
        JSONArray methods = paymentMethods;
        paymentMethods = null;
        try {
            out.defaultWriteObject();
        } finally {
            paymentMethods = methods;
        }
        // The text goes after the default fields, and readObject must read it in that same order.
        out.writeObject(methods == null ? null : methods.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String methods;
        try {
            // OptionalDataException means no object follows the default fields in the stream, so
            // the array stays null.
            methods = (String) in.readObject();
        } catch (OptionalDataException e) {
            return;
        }
        try {
            paymentMethods = methods == null ? null : new JSONArray(methods);
        } catch (JSONException e) {
            // Malformed JSON text is wrapped in an IOException, so callers see it as a stream
            // failure.
            throw new IOException(e);
        }
    }
}
