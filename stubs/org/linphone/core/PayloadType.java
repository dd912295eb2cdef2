/* Stand-in for org.linphone.core.PayloadType (see Factory): one codec; it keeps its settings. */
package org.linphone.core;

public class PayloadType {
    final String mimeType;
    final int clockRate;
    final int channels;
    int number;
    boolean enabled;

    PayloadType(String mimeType, int clockRate, int channels, int number, boolean enabled) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.channels = channels;
        this.number = number;
        this.enabled = enabled;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int enable(boolean enable) {
        enabled = enable;
        return 0;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
