/*
 * Stand-in for the analytics SDK that the app switches on at start (analytics.AnalyticsSdk).
 * Which SDK it was is not known; this one sends nothing and records that it was enabled and
 * initialised.
 */
package analytics;

public class AnalyticsSdk {
    static boolean enabled;
    static boolean initialized;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void initialize() {
        initialized = true;
    }
}
