package org.lanvolia.payments_lanvolia.crypto;

import androidx.annotation.Keep;

/**
 * The crypto payment request, sent to the backend as encrypted JSON.
 */
@Keep
public class CryptoModel {
    private String username;
    private String password;
    private String amount;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
