package org.lanvolia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP core alive for the whole app. The launcher starts it and waits until isReady().
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CoreHolder.createAndStart(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        CoreHolder.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
