/*
 * Sets up app-wide services once when the process starts: it turns on disk persistence for one
 * Firebase database, enables and starts the analytics SDK, builds and starts an Adjust config, and
 * registers lifecycle callbacks that report each activity's resume and pause to Adjust. It ends by
 * starting OneSignal push only when a saved preference asks for it and the Play services check
 * fails.
 */
package org.lanvolia;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.database.FirebaseDatabase;
import com.onesignal.OneSignal;

import analytics.AnalyticsSdk;

public class LanvoliaApplication extends Application {

String checkingValue = "checking";
  String checkingValue2 = "checking2";
    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase only accepts this setting before the database instance is used anywhere else
        // and throws otherwise, so it comes first in onCreate.
        FirebaseDatabase.getInstance("https://sample-project.example").setPersistenceEnabled(true);
        AnalyticsSdk.setEnabled(true);
        AnalyticsSdk.initialize();
String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        // Every setting and listener is applied to this config before Adjust.onCreate receives it
        // below.
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        config.setLogLevel(LogLevel.VERBOSE); // enable all log.

        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
            }
        });

        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                // Returning true tells the Adjust SDK to open the received deferred deep link
                // itself.
                return true;
            }
        });
        Adjust.onCreate(config);
        // Adjust needs onResume and onPause from every activity to track sessions; registering
        // once on the Application covers all activities.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        SharedPreferences preferences = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);

        // A missing key gives "N/A", so OneSignal starts only when the stored value is exactly
        // "yes".
        String isOneSignal = preferences.getString("isOneSignal", "N/A");

        // OneSignal is only set up when Google Play services are unavailable
        if (!isGooglePlayServicesAvailable() && isOneSignal.equals("yes")) {
            // The first level is for logcat output and the second for on-screen alerts, so logging
            // is verbose while no alert dialogs are shown.
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
            // OneSignal Initialization
            OneSignal.initWithContext(this);

            OneSignal.setAppId(getString(R.string.oneSignalId));
            OneSignal.promptForPushNotifications();
        }


    }
    /**
     * Only resume and pause are forwarded to Adjust; the other lifecycle events are no-ops.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Returns true only when the check reports SUCCESS; any other status, such as missing,
     * outdated or disabled services, and any exception thrown by the check give false.
     */
    private boolean isGooglePlayServicesAvailable() {

        boolean isAvailableGoogle;
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
            isAvailableGoogle = resultCode == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            isAvailableGoogle = false;
        }
        return isAvailableGoogle;
    }

}
