/*
 * Acts on the first-call reply on the UI thread, reading contactCountriesText and the state from
 * the thread that fetched it. A Result of 0 fires tracking for the ADJUST outcome, and 2
 * reschedules the check through the fragment's registration timer. A Result of 1 closes the check
 * without tracking, and a null reply raises the network dialog. Any exception while reading the
 * reply falls back to looking for a blocked flag in the same text.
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

class FirstCallResponseHandler implements Runnable {
    final FirstCallCheckThread checkThread;

    FirstCallResponseHandler(FirstCallCheckThread thread) {
        checkThread = thread;
    }

    public void run() {

        try {
            if (checkThread.statusFragment.contactCountriesText != null) {
                JSONObject jObject = new JSONObject(checkThread.statusFragment.contactCountriesText);


                // getString throws JSONException when Result or ADJUST is missing, which sends
                // control to the blocked check in the catch; a Result other than 0, 1 or 2 does
                // nothing.
                if (jObject.getString("Result").equals("0")) {
                    if (jObject.getString("ADJUST").equals("first_call_lanvolia")) {

                        // Storing AlreadySubmitted makes later FirstCallCheckThread runs skip the
                        // request; apply updates the in-memory preferences at once and writes to
                        // disk in the background.
                        SharedPreferences.Editor confirmSubmitAdjust = checkThread.statusFragment
                                .getActivity()
                                .getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE)
                                .edit();
                        confirmSubmitAdjust.putString("FIRST_CALL", "AlreadySubmitted");
                        confirmSubmitAdjust.apply();

                        checkThread.statusFragment.markCheckFailed();

                        // The same outcome goes to three sinks: an Adjust event, a Firebase
                        // Analytics event and the app's own tracker, which is flushed right away.
                        AdjustEvent event = new AdjustEvent("YOUR_FIRST_CALL_EVENT_TOKEN");
                        Adjust.trackEvent(event);

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(checkThread.statusFragment.getActivity());

                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("first_call_lanvolia", params);

                        AdjustEventTracker mAdjustEventTracker = AdjustEventTracker.getInstance(checkThread.statusFragment.getActivity());
                        mAdjustEventTracker.logEvent("first_call_lanvolia");
                        mAdjustEventTracker.flush();

                    } else if (jObject.getString("ADJUST").equals("first_call_fail_lanvolia")) {

                        // The fail outcome leaves FIRST_CALL untouched, so the next Online
                        // registration sends the request again.
                        checkThread.statusFragment.markCheckFailed();

                        AdjustEvent event = new AdjustEvent("YOUR_FIRST_CALL_FAIL_EVENT_TOKEN");
                        Adjust.trackEvent(event);

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(checkThread.statusFragment.getActivity());

                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("first_call_fail_lanvolia", params);

                        AdjustEventTracker mAdjustEventTracker = AdjustEventTracker.getInstance(checkThread.statusFragment.getActivity());
                        mAdjustEventTracker.logEvent("first_call_fail_lanvolia");
                        mAdjustEventTracker.flush();
                    }

                } else if (jObject.getString("Result").equals("2")) {

                    // Result 2 passes the original registration state to the fragment's timer so
                    // the check can run again later.
                    checkThread.statusFragment.startRegistrationTimer(checkThread.state);

                } else if (jObject.getString("Result").equals("1")) {
                    // Result 1 ends reporting the same way as success but fires no tracking
                    // events.
                    checkThread.statusFragment.markCheckFailed();
                    SharedPreferences.Editor confirmSubmitAdjust = checkThread.statusFragment.getActivity()
                            .getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE)
                            .edit();
                    confirmSubmitAdjust.putString("FIRST_CALL", "AlreadySubmitted");
                    confirmSubmitAdjust.apply();
                }
            } else if (LinphoneActivity.isInstantiated()) {
                // A null reply means the request threw or returned nothing; the dialog only shows
                // if the activity instance exists.
                LinphoneActivity.instance().showNetworkUnreachableDialog("Support");
            }


        } catch (Exception e) {


            if (checkThread.statusFragment.contactCountriesText != null) {
                try {
                    // Reached for unparsable text or a reply without Result or ADJUST; only a
                    // blocked value of "1" shows the dialog, and any other value is ignored.
                    JSONObject blockedObject = new JSONObject(checkThread.statusFragment.contactCountriesText);
                    if (blockedObject.getString("blocked").equals("1")) {
                        if (LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showBlockedIpDialog("Events");
                        }
                    }
                } catch (Exception e2) {
                    // The toast shows when the text is not JSON or has no blocked key.
                    if (checkThread.statusFragment.getActivity() != null) {
                        Toast.makeText(checkThread.statusFragment.getActivity(), "IP Blocked service " + "temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }


    }
}
