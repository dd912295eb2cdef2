package paypal;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

/**
 * Asks the backend to verify a PayPal payment that the PayPal SDK reported as done.
 */
public class PaypalApi {

    /** The reply body, or null when nothing came back. */
    public String verifyPayment(String username, String paymentId, String token, String currency, String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "paypalverify");
        params.put("returnformat", "json");
        params.put("username", username);
        params.put("paymentid", paymentId);
        params.put("token", token);
        params.put("currency", currency);
        try {
            return new ApiClient().sendRequest(url, params);
        } catch (IOException e) {
            return null;
        }
    }
}
