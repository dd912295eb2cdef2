/* Stand-in for com.adjust.sdk.OnDeeplinkResponseListener (see Adjust). */
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
