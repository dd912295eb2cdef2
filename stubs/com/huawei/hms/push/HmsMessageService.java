/*
 * Stand-in for Huawei Push Kit (com.huawei.hms.push), which no registry serves. It reaches no
 * server: pushes reach the app only when something hands a RemoteMessage to the app's service.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
