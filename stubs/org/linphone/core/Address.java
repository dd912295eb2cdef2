/* Stand-in for org.linphone.core.Address (see Factory): a SIP URI with an optional display name. */
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class Address {
    String displayName;
    String username;
    String domain;
    int port;
    final Map<String, String> uriParams = new LinkedHashMap<>();

    /** Parses "Name <sip:user@host:port;param=value>", "sip:user@host" or "user@host"; null if there is no host. */
    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        Address address = new Address();
        String uri = text.trim();
        int open = uri.indexOf('<');
        if (open >= 0 && uri.endsWith(">")) {
            String name = uri.substring(0, open).trim();
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
                name = name.substring(1, name.length() - 1);
            }
            address.displayName = name.isEmpty() ? null : name;
            uri = uri.substring(open + 1, uri.length() - 1);
        }
        if (uri.startsWith("sip:")) {
            uri = uri.substring(4);
        } else if (uri.startsWith("sips:")) {
            uri = uri.substring(5);
        }
        String[] parts = uri.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            address.uriParams.put(eq < 0 ? parts[i] : parts[i].substring(0, eq), eq < 0 ? null : parts[i].substring(eq + 1));
        }
        String hostPart = parts[0];
        int at = hostPart.lastIndexOf('@');
        if (at >= 0) {
            address.username = hostPart.substring(0, at);
            hostPart = hostPart.substring(at + 1);
        }
        int colon = hostPart.lastIndexOf(':');
        if (colon > 0 && hostPart.substring(colon + 1).matches("[0-9]+")) {
            address.port = Integer.parseInt(hostPart.substring(colon + 1));
            hostPart = hostPart.substring(0, colon);
        }
        if (hostPart.isEmpty()) {
            return null;
        }
        address.domain = hostPart;
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTransport(TransportType transport) {
        if (transport == TransportType.Udp) {
            uriParams.remove("transport");
        } else {
            uriParams.put("transport", transport.name().toLowerCase());
        }
    }

    public boolean hasUriParam(String name) {
        return uriParams.containsKey(name);
    }

    public void removeUriParam(String name) {
        uriParams.remove(name);
    }

    public String asStringUriOnly() {
        StringBuilder uri = new StringBuilder("sip:");
        if (username != null) {
            uri.append(username).append('@');
        }
        uri.append(domain);
        if (port > 0) {
            uri.append(':').append(port);
        }
        for (Map.Entry<String, String> param : uriParams.entrySet()) {
            uri.append(';').append(param.getKey());
            if (param.getValue() != null) {
                uri.append('=').append(param.getValue());
            }
        }
        return uri.toString();
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
