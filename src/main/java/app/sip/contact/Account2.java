package app.sip.contact;

import org.linphone.core.ProxyConfig;

/**
 * One SIP account, as seen by the contacts: it turns a number or name into an address on the
 * account's domain.
 */
public class Account2 {
    private final ProxyConfig proxyConfig;

    public Account2(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    /** "sip:user@domain" for a plain user part; a full address is kept. */
    public String formatAddress(String address) {
        if (address.startsWith("sip:") || address.contains("@")) {
            return address;
        }
        return "sip:" + address + "@" + proxyConfig.getDomain();
    }
}
