/* Stand-in for com.adjust.sdk.AdjustAttribution (see Adjust). */
package com.adjust.sdk;

public class AdjustAttribution {
}
