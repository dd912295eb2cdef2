/* Stand-in for com.adjust.sdk.OnAttributionChangedListener (see Adjust). */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
