/*
 * Handles the reply of a timer-driven first-call retry on the UI thread, reaching the fragment
 * through the retry thread, the launcher thread and the countdown timer in turn. It mirrors
 * FirstCallResponseHandler except that it has no branch for Result 2, so a second 2 schedules
 * nothing and retrying stops after this pass. Result 0 tracks the ADJUST outcome, Result 1 closes
 * the check silently, and a null reply shows the network dialog.
 */
package org.lanvolia.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import tracking.AdjustEventTracker;

import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;

class FirstCallRetryHandler implements Runnable {
    final FirstCallRetryThread retryThread;

    FirstCallRetryHandler(FirstCallRetryThread thread) {
        retryThread = thread;
    }

    public void run() {

        try {
            if (retryThread.launcher.timer.statusFragment.contactCountriesText != null) {
                JSONObject jObject = new JSONObject(retryThread.launcher.timer.statusFragment.contactCountriesText);


                // Missing Result or ADJUST keys throw and land in the catch below; unknown Result
                // or ADJUST values fall through with no effect.
                if (jObject.getString("Result").equals("0")) {
                    if (jObject.getString("ADJUST").equals("first_call_lanvolia")) {

                        // AlreadySubmitted is written before any tracking call, so
                        // FirstCallCheckThread and FirstCallRetryThread both skip the request from
                        // now on, even if a tracking call below throws.
                        SharedPreferences.Editor confirmSubmitAdjust = retryThread.launcher.timer.statusFragment.getActivity()
                                .getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE)
                                .edit();
                        confirmSubmitAdjust.putString("FIRST_CALL", "AlreadySubmitted");
                        confirmSubmitAdjust.apply();

                        retryThread.launcher.timer.statusFragment.markCheckFailed();

                        // Success is reported to Adjust, to Firebase Analytics and to the app's
                        // tracker, which is flushed immediately.
                        AdjustEvent event = new AdjustEvent("YOUR_FIRST_CALL_EVENT_TOKEN");
                        Adjust.trackEvent(event);

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(retryThread.launcher.timer.statusFragment.getActivity());

                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("first_call_lanvolia", params);

                        AdjustEventTracker mAdjustEventTracker = AdjustEventTracker.getInstance(retryThread.launcher.timer.statusFragment.getActivity());
                        mAdjustEventTracker.logEvent("first_call_lanvolia");
                        mAdjustEventTracker.flush();

                    } else if (jObject.getString("ADJUST").equals("first_call_fail_lanvolia")) {

                        // The fail outcome keeps FIRST_CALL at its current value, so a later
                        // Online registration retries the report.
                        retryThread.launcher.timer.statusFragment.markCheckFailed();

                        AdjustEvent event = new AdjustEvent("YOUR_FIRST_CALL_FAIL_EVENT_TOKEN");
                        Adjust.trackEvent(event);

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(retryThread.launcher.timer.statusFragment.getActivity());

                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("first_call_fail_lanvolia", params);

                        AdjustEventTracker mAdjustEventTracker = AdjustEventTracker.getInstance(retryThread.launcher.timer.statusFragment.getActivity());
                        mAdjustEventTracker.logEvent("first_call_fail_lanvolia");
                        mAdjustEventTracker.flush();
                    }

                } else if (jObject.getString("Result").equals("1")) {

                    // Result 1 stops further reports without any tracking events.
                    retryThread.launcher.timer.statusFragment.markCheckFailed();

                    SharedPreferences.Editor confirmSubmitAdjust = retryThread.launcher.timer.statusFragment
                            .getActivity()
                            .getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE)
                            .edit();
                    confirmSubmitAdjust.putString("FIRST_CALL", "AlreadySubmitted");
                    confirmSubmitAdjust.apply();
                }
            } else if (LinphoneActivity.isInstantiated()) {
                // Reached when contactCountriesText is still null after the request, and only if
                // the activity instance exists.
                LinphoneActivity.instance().showNetworkUnreachableDialog("Support");
            }


        } catch (Exception e) {

            if (retryThread.launcher.timer.statusFragment.contactCountriesText != null) {
                try {
                    // The same text is parsed again for a blocked flag; a value of "1" shows the
                    // blocked-IP dialog.
                    JSONObject blockedObject = new JSONObject(retryThread.launcher.timer.statusFragment.contactCountriesText);
                    if (blockedObject.getString("blocked").equals("1")) {
                        if (LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showBlockedIpDialog("Events");
                        }
                    }
                } catch (Exception e2) {
                    // Any failure of that second parse, such as text that is not JSON, ends in a
                    // short toast when the fragment still has an activity.
                    if (retryThread.launcher.timer.statusFragment.getActivity() != null) {
                        Toast.makeText(retryThread.launcher.timer.statusFragment.getActivity(), "IP Blocked service " + "temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }


    }
}
