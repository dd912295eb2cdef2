/* Stand-in for org.linphone.core.ProxyConfig (see Factory): one SIP account and its registration. */
package org.linphone.core;

public class ProxyConfig {
    final Core core;
    Address identityAddress;
    String serverAddr;
    String route;
    String dialPrefix;
    boolean registerEnabled;
    int expires = 3600;
    NatPolicy natPolicy;
    RegistrationState state = RegistrationState.None;

    ProxyConfig(Core core) {
        this.core = core;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getDomain() {
        return identityAddress == null ? null : identityAddress.getDomain();
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String[] getRoutes() {
        return route == null ? new String[0] : new String[] {route};
    }

    /** Digits dialled before every number called from this account; null for none. */
    public void setDialPrefix(String prefix) {
        dialPrefix = prefix;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public NatPolicy getNatPolicy() {
        return natPolicy;
    }

    public void setNatPolicy(NatPolicy natPolicy) {
        this.natPolicy = natPolicy;
        core.save();
    }

    public RegistrationState getState() {
        return state;
    }

    /** The credentials that the core holds for this account's identity, or null. */
    public AuthInfo findAuthInfo() {
        if (identityAddress == null) {
            return null;
        }
        for (AuthInfo info : core.authInfos) {
            if (info.username != null && info.username.equals(identityAddress.getUsername())
                    && (info.domain == null || info.domain.equals(identityAddress.getDomain()))) {
                return info;
            }
        }
        return null;
    }
}
