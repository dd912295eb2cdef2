package org.lanvolia.settings_new;

import android.content.Context;

import org.linphone.core.Address;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.NatPolicy;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.lanvolia.CoreHolder;

/**
 * Adds a SIP account to the core and makes it the default one, which starts its registration.
 */
public class AccountConfigurator {
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The identity is sip:username@domain, the proxy is reached over the given transport, and
     * the credentials are username (user id, password) for the domain. A prefix, when given,
     * is dialled before every number. A stun value other than "0" uses the domain as STUN
     * server.
     */
    public void configureAccount(String username, String userId, String password, String displayName,
                                 String prefix, String domain, String proxy, TransportType transport, String stun) {
        Core core = CoreHolder.getCore();
        if (core == null || context == null) {
            return;
        }
        Factory factory = Factory.instance();
        Address identity = factory.createAddress("sip:" + username + "@" + domain);
        identity.setDisplayName(displayName);
        String server = "<sip:" + proxy + ";transport=" + transport.name().toLowerCase() + ">";

        ProxyConfig proxyConfig = core.createProxyConfig();
        proxyConfig.setIdentityAddress(identity);
        proxyConfig.setServerAddr(server);
        proxyConfig.setRoute(server);
        proxyConfig.setDialPrefix(prefix);
        proxyConfig.enableRegister(true);
        if (stun != null && !stun.equals("0")) {
            NatPolicy natPolicy = core.createNatPolicy();
            natPolicy.setStunServer(domain);
            natPolicy.enableStun(true);
            proxyConfig.setNatPolicy(natPolicy);
        }
        core.addAuthInfo(factory.createAuthInfo(username, userId, password, null, null, domain));
        core.addProxyConfig(proxyConfig);
        core.setDefaultProxyConfig(proxyConfig);
    }
}
