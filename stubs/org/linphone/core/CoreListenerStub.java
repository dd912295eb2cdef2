/* Stand-in for org.linphone.core.CoreListenerStub (see Factory): the core's callbacks, each empty. */
package org.linphone.core;

public class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body) {
    }

    public void onConfiguringStatus(Core core, ConfiguringState status, String message) {
    }
}
