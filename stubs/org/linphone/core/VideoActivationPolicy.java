/* Stand-in for org.linphone.core.VideoActivationPolicy (see Factory): this app makes audio calls only. */
package org.linphone.core;

public class VideoActivationPolicy {
    public boolean getAutomaticallyInitiate() {
        return false;
    }
}
