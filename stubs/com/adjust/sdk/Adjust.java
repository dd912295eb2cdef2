/*
 * Stand-in for the Adjust attribution SDK (com.adjust.sdk), which no registry serves.
 * It sends nothing anywhere: it records the config, the lifecycle calls and the events it is given.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    static AdjustConfig config;
    static boolean resumed;
    static String adid;
    static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    /** Called once per process start, so what was recorded before belongs to an earlier process. */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        trackedEvents.clear();
        adid = UUID.randomUUID().toString().replace("-", "");
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static String getAdid() {
        return adid;
    }
}
