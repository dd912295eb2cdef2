package transfer;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

/**
 * Asks the backend to transfer credit from the user's account to another number. When the
 * backend wants a one-time code first, the transfer is confirmed by a second request with
 * confirm "yes" and the code (the amount is then already known to the backend).
 */
public class TransferRequestSender {

    /** The reply body, or null when nothing came back. */
    public String sendTransfer(String url, String username, String password, String mobile, String amount,
                               String confirm, String otp) {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", "transfer");
        params.put("returnformat", "json");
        params.put("username", username);
        params.put("password", password);
        params.put("mobile", mobile);
        params.put("amount", amount);
        params.put("confirm", confirm);
        params.put("otp", otp);
        try {
            return new ApiClient().sendRequest(url, params);
        } catch (IOException e) {
            return null;
        }
    }
}
