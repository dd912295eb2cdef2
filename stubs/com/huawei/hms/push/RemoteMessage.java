/* Stand-in for com.huawei.hms.push.RemoteMessage (see HmsMessageService): a push and its data. */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    /** The push's data, a JSON text. */
    public String getData() {
        return data;
    }
}
