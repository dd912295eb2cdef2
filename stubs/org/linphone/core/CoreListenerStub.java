/* Stand-in for org.linphone.core.CoreListenerStub (see Factory): the core's callbacks, each empty. */
package org.linphone.core;

public class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }
}
