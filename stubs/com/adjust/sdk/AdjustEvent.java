/* Stand-in for com.adjust.sdk.AdjustEvent (see Adjust). */
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
