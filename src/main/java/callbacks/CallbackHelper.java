package callbacks;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks whether the phone is online, and answers through the callback.
 */
public class CallbackHelper {
    public static void check(Activity activity, BooleanCallback callback) {
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        callback.onResult(network != null && network.isConnected());
    }
}
