/* Stand-in for org.linphone.core.NatPolicy (see Factory): it keeps its settings. */
package org.linphone.core;

public class NatPolicy {
    String stunServer;
    boolean stunEnabled;

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public void enableStun(boolean enable) {
        stunEnabled = enable;
    }
}
