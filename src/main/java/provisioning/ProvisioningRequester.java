package provisioning;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

/**
 * Asks the backend for the remote provisioning URL of an account (user, password, domain), off
 * the main thread, and hands the URL to the listener on the main thread. A refused login gives
 * no URL.
 */
public class ProvisioningRequester {

    public void requestProvisioningUrl(final ProvisioningListener listener, final String username,
                                       final String password, final String domain) {
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("method", "provisioning");
            params.put("returnformat", "json");
            params.put("username", username);
            params.put("password", password);
            params.put("domain", domain);
            try {
                String api = org.lanvolia.LinphoneService.getInstance()
                        .getSharedPreferences("SaveUserDetails", 0).getString("apiDomainName", "");
                String reply = new ApiClient().sendRequest(api, params);
                if (reply == null) {
                    return;
                }
                JSONObject json = new JSONObject(reply);
                if (json.optString("Result").equals("0")) {
                    String url = json.getString("url");
                    new Handler(Looper.getMainLooper()).post(() -> listener.onProvisioningUrlReceived(url));
                }
            } catch (IOException | org.json.JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
