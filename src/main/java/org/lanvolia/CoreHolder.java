package org.lanvolia;

import android.content.Context;

import java.io.File;

import org.linphone.core.Core;
import org.linphone.core.Factory;

/**
 * Holds the one SIP core of the app. LinphoneService creates it when it starts and destroys it
 * when it stops; every other class reaches the core through here.
 */
public class CoreHolder {
    private static CoreHolder instance;

    private final Context context;
    private Core core;

    private CoreHolder(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void createAndStart(Context context) {
        if (instance == null) {
            instance = new CoreHolder(context);
            instance.startCore();
        }
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.core.stop();
            instance = null;
        }
    }

    public static synchronized CoreHolder getInstance() {
        return instance;
    }

    /** The SIP core, or null while the service has not created it. */
    public static synchronized Core getCore() {
        return instance == null ? null : instance.core;
    }

    private void startCore() {
        String configPath = new File(context.getFilesDir(), "linphonerc").getAbsolutePath();
        core = Factory.instance().createCore(configPath, null, context);
        core.start();
    }
}
