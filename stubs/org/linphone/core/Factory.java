/*
 * Stand-in for the Linphone SIP SDK (org.linphone.core, 4.x API), which no registry serves. It is
 * not a SIP stack and sends no packet: it keeps the accounts, settings and call logs that the app
 * gives it, in a config file as the SDK does, and moves registrations and calls through their
 * states with the listener callbacks on the main looper.
 */
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory instance = new Factory();

    public static Factory instance() {
        return instance;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core(configPath);
    }

    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
