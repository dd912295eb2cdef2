package api;

import java.io.IOException;
import java.util.HashMap;

/**
 * Asks the backend for an account's balance.
 */
public class BalanceApi {

    /** The reply body, or null when nothing came back. */
    public String fetchBalance(String url, final String username) {
        try {
            return new ApiClient().sendRequest(url, new HashMap<String, String>() {{
                put("method", "balance");
                put("returnformat", "json");
                put("username", username);
            }});
        } catch (IOException e) {
            return null;
        }
    }
}
