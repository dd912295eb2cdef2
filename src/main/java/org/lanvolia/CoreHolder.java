package org.lanvolia;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;

import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.lanvolia.views.AddressText;

/**
 * Holds the one SIP core of the app. LinphoneService creates it when it starts and destroys it
 * when it stops; every other class reaches the core through here.
 */
public class CoreHolder {
    /** The dial code of the country picked on the rate screens, from full_rate_db/country_rates. */
    public static String countryPhoneCode;

    private static CoreHolder instance;

    private final Context context;
    private Core core;
    private boolean sasDenied;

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

    public static synchronized boolean isInstantiated() {
        return instance != null;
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

    /** Stops the core and starts it again from its config file, so new settings take effect. */
    public void restartCore() {
        core.stop();
        startCore();
    }

    public void refreshRegisters() {
        core.refreshRegisters();
    }

    /**
     * Calls the number in the dialer's field: a plain number goes to the default account's
     * domain, a full SIP address as it is.
     */
    public void newOutgoingCall(AddressText address) {
        String to = address.getText().toString().trim();
        ProxyConfig proxyConfig = core.getDefaultProxyConfig();
        if (to.isEmpty() || (proxyConfig == null && !to.contains("@"))) {
            return;
        }
        Address remote = Factory.instance().createAddress(
                to.contains("@") ? to : "sip:" + to.replaceAll("[^0-9+*#]", "") + "@" + proxyConfig.getDomain());
        if (remote == null) {
            return;
        }
        remote.setDisplayName(address.getDisplayedName());
        core.inviteAddress(remote);
    }

    public void enableSpeaker(boolean enable) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enable);
    }

    /** Records that the user rejected the security code of the current call. */
    public void setSasDenied(boolean denied) {
        sasDenied = denied;
    }

    public void startEchoCalibration() {
        core.startEchoCancellerCalibration();
    }
}
