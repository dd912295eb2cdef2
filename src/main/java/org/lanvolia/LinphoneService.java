package org.lanvolia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.Core;

import session.UserSession;

/**
 * Keeps the SIP core alive for the whole app. The launcher starts it and waits until isReady().
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;

    private final CallStateManager callStateManager = new CallStateManager();

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService getInstance() {
        return instance;
    }

    public CallStateManager getCallStateManager() {
        return callStateManager;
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

    /** Gives the microphone to SIP calls only while the phone's own line is free. */
    public static class CallStateManager {
        public void refresh() {
            Core core = CoreHolder.getCore();
            if (core != null) {
                core.enableMic(UserSession.getInstance().isPhoneNotInCall());
            }
        }
    }
}
