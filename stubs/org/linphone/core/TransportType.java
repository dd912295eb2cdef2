/* Stand-in for org.linphone.core.TransportType (see Factory). */
package org.linphone.core;

public enum TransportType {
    Udp, Tcp, Tls, Dtls
}
