/*
 * Reacts to Linphone core callbacks for the status fragment. Voicemail NOTIFY bodies update the
 * voicemail badge. Each registration change refreshes the LED, status text and shown number, runs
 * a one-time sound setup and loads saved flags into the fragment. It then branches between startup
 * tasks and a Firebase lookup gated by a saved date and time. Each change that reaches the
 * flag-loading block also starts RegistrationStateThread and RegistrationCheckThread with the new
 * state, so follow-up work runs off the UI thread.
 */
package org.lanvolia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Event;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;
import org.lanvolia.LinphoneService;
import org.lanvolia.R;

class RegistrationListener extends CoreListenerStub {
    final StatusFragment statusFragment;

    RegistrationListener(StatusFragment fragment) {
        statusFragment = fragment;
    }

    @Override
    public void onNotifyReceived(Core core, Event ev, String notifiedEvent, Content body) {
        // Only application/simple-message-summary bodies with content are parsed; anything else
        // leaves the badge as it is.
        if (!body.getType().equals("application")) return;
        if (!body.getSubtype().equals("simple-message-summary")) return;
        if (body.getSize() == 0) return;
        int unreadCount = 0;
        // Lowercasing lets the split match the header in any case; for a body containing
        // "Voice-Message: 3/7", the part after the marker starts with "3/7", and splitting on the
        // slash gives 3 unread messages.
        String[] vmsg = body.getStringBuffer().toLowerCase().split("voice-message: ");
        // Without the marker the split yields one element and the badge is not touched.
        if (vmsg.length >= 2) {
            String newMsg[] = vmsg[1].split("/", 0);
            try {
                // A count that is not a number leaves unreadCount at 0, which hides the badge
                // below.
                unreadCount = Integer.parseInt(newMsg[0]);
            } catch (NumberFormatException nfe) {
            }

            if (unreadCount > 0) {
                statusFragment.voicemailCount.setText(String.valueOf(unreadCount));
                statusFragment.voicemailIcon.setVisibility(View.VISIBLE);
                statusFragment.voicemailCount.setVisibility(View.VISIBLE);
            } else {
                statusFragment.voicemailIcon.setVisibility(View.GONE);
                statusFragment.voicemailCount.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String smessage) {
        // Ignored while the fragment is detached or the service is not ready, since everything
        // below touches the fragment's views and activity.
        if (statusFragment.attached && LinphoneService.isReady()) {

            // With no proxy list the LED shows disconnected; otherwise it is hidden, and the
            // branches below still set its image.
            if (lc.getProxyConfigList() == null) {
                statusFragment.ledView.setImageResource(R.drawable.led_disconnected);
                statusFragment.statusText.setText(statusFragment.getString(R.string.no_account));
            } else {
                statusFragment.ledView.setVisibility(View.GONE);
            }

            if (lc.getDefaultProxyConfig() != null && lc.getDefaultProxyConfig().equals(proxy)) {
                statusFragment.ledView.setImageResource(statusFragment.ledForState(state));
                if (statusFragment.isNetworkAvailable(statusFragment.getActivity())) {
                    // With network, "Authorization Failed" and "Offline" are shown as
                    // "Connecting"; without network the text is "Offline" whatever the state.
                    if (statusFragment.statusFor(state).equals("Authorization Failed") || statusFragment.statusFor(state)
                            .equals("Offline")) {
                        statusFragment.statusText.setText("Connecting");
                    } else {
                        statusFragment.statusText.setText(statusFragment.statusFor(state));
                    }
                } else {
                    statusFragment.statusText.setText("Offline");
                }

                // Shows the CLI number unless it is "N/A", otherwise the user number.
                if (statusFragment.cliNumber.equals("N/A")) {
                    statusFragment.usernameText.setText(statusFragment.userNumber);
                } else {
                    statusFragment.usernameText.setText(statusFragment.cliNumber);
                }
            } else if (lc.getDefaultProxyConfig() == null) {
                // With no default proxy the status is updated the same way, but the shown number
                // is left as is.
                statusFragment.ledView.setImageResource(statusFragment.ledForState(state));
                if (statusFragment.isNetworkAvailable(statusFragment.getActivity())) {
                    if (statusFragment.statusFor(state).equals("Authorization Failed") || statusFragment.statusFor(state)
                            .equals("Offline")) {
                        statusFragment.statusText.setText("Connecting");
                    } else {
                        statusFragment.statusText.setText(statusFragment.statusFor(state));
                    }
                } else {
                    statusFragment.statusText.setText("Offline");
                }
            }


            // Runs only while retryCount is 0; the checkSound preference limits the registration
            // refresh to one pass, because "done" is stored after it.
            if (statusFragment.retryCount == 0) {
                SharedPreferences confirmFirstSound = statusFragment.getActivity()
                        .getSharedPreferences("EnterUserName", Context.MODE_PRIVATE);
                String soundStatus = confirmFirstSound.getString("checkSound", "N/A");
                // These two flags are set on every pass through this block, not only the first.
                statusFragment.accountManager.setSoundCheckPending(false);
                statusFragment.accountManager.setSoundEnabled(true);
                if (soundStatus.equals("N/A")) {
                    statusFragment.accountManager.setSoundEnabled(true);
                    statusFragment.accountManager.setSoundChecked(true);
                    statusFragment.refreshRegistration();
                    SharedPreferences.Editor confirmUploadedSound = statusFragment.getActivity()
                            .getSharedPreferences("EnterUserName", Context.MODE_PRIVATE).edit();
                    confirmUploadedSound.putString("checkSound", "done");
                    confirmUploadedSound.apply();
                }
            }


            try {
                // A new click listener is installed on every registration change; an
                // IllegalStateException is logged and the callback carries on.
                statusFragment.statusText.setOnClickListener(new RefreshClickListener(this));
            } catch (IllegalStateException e) {
                Log.e(e);

            }


            // All further work needs accountRemoved at 0 and a live activity.
            if (statusFragment.accountRemoved == 0 && statusFragment.getActivity() != null) {


                try {
                    SharedPreferences timeRegistration = statusFragment.getActivity()
                            .getSharedPreferences("Check_Regi2", Context.MODE_PRIVATE);
                    // Missing preferences leave "N/A" in these fields; startRequested is
                    // overwritten here from checkFirstCall_Fail, replacing the "stop" set by the
                    // first-call threads.
                    statusFragment.lastStatus = timeRegistration.getString("confirm2", "N/A");

                    statusFragment.offerPending = timeRegistration.getString("showFtime", "N/A");
                    SharedPreferences btPref = statusFragment.getActivity()
                            .getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE);
                    statusFragment.balanceState = btPref.getString("setToUpdate", "N/A");
                    statusFragment.startRequested = btPref.getString("checkFirstCall_Fail", "N/A");

                } catch (NullPointerException ignored) {
                }


                // Started before the branch below, so it runs for every state, not just Online.
                new RegistrationStateThread(this, state).start();

                // An emptyCounter of 1 runs the startup tasks straight away; the time check below
                // only runs while it is 0 and the state is Online.
                if (statusFragment.emptyCounter == 1) {

                    statusFragment.runStartupTasks(state);


                } else if (statusFragment.statusFor(state).equals("Online")) {

                    if (statusFragment.emptyCounter == 0 && !statusFragment.userPassword.equals("NumNotVerified")) {
                        if (statusFragment.updateRequired == 0) {
                            if (statusFragment.isNetworkAvailable(statusFragment.getActivity())) {
                                // A parse error in any saved value or date is swallowed here, and
                                // then neither branch below runs.
                                try {
                                    SharedPreferences authDateTime = statusFragment.getActivity()
                                            .getSharedPreferences("getDateAndTime", Context.MODE_PRIVATE);

                                    // timeSaved is compared with attemptCount, so it is read as
                                    // seconds since midnight; missing values fall back to 0 and a
                                    // fixed date.
                                    String authTime = authDateTime.getString("timeSaved", "0");
                                    String authDate = authDateTime.getString("dateSaved", "2019-Mar-20");

                                    Date dateTime = Calendar.getInstance().getTime();

                                    DateFormat hourFormat = new SimpleDateFormat("HH");
                                    DateFormat minuteFormat = new SimpleDateFormat("mm");

                                    String hourTime = hourFormat.format(dateTime);
                                    String minuteTime = minuteFormat.format(dateTime);
                                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd", Locale.ENGLISH);

                                    // Today's date in the same English yyyy-MMM-dd format as
                                    // dateSaved, so both parse the same way below.
                                    statusFragment.unusedText = sdf.format(new Date());

                                    // Seconds since midnight at minute precision: 14:30 gives
                                    // 14*3600 + 30*60 = 52200.
                                    statusFragment.attemptCount = ((Integer.parseInt(hourTime)) * (60 * 60)) + (Integer.parseInt(
                                            minuteTime) * 60);

                                    // True once the current date/time is past the saved one
                                    boolean checkTimePass = false;

                                    @SuppressLint("SimpleDateFormat") DateFormat f = new SimpleDateFormat("yyyy-MMM-dd", Locale.ENGLISH);
                                    // Formatting and reparsing drops the time of day, so only
                                    // calendar days are compared.
                                    int x = f.parse(statusFragment.unusedText).compareTo(f.parse(authDate));
                                    // A later day (1) always passes, and an earlier day never
                                    // does. The same day (0) passes only once the current minute
                                    // is past the saved seconds. For example, with 52200 saved,
                                    // 14:31 gives 52260 and passes.
                                    switch (x) {
                                        case 1:
                                            checkTimePass = true;
                                            // A failureCount of 8 is outside the 0 to 1 range
                                            // RegistrationCheckThread needs, so login retries stop
                                            // once the saved time has passed.
                                            statusFragment.failureCount = 8;
                                            break;
                                        case 0:
                                            if (statusFragment.attemptCount > Integer.parseInt(authTime)) {
                                                checkTimePass = true;
                                                statusFragment.failureCount = 8;
                                            }
                                            break;
                                    }


                                    if (checkTimePass) {
                                        // The database reference and the value listener are both
                                        // kept on the fragment, and InitUrlListener receives this
                                        // listener and the state.
                                        statusFragment.firebaseListener = FirebaseDatabase
                                                .getInstance("https://YOUR_PROJECT_ID.firebaseio.com")
                                                .getReference();
                                        InitUrlListener initUidListener = new InitUrlListener(this,
                                                                                              state);
                                        statusFragment.firebaseListener.addValueEventListener(initUidListener);
                                        statusFragment.firebaseListenerKey = initUidListener;
                                    } else {
                                        // Before the saved time, emptyCounter becomes 1, so later
                                        // Online changes skip this check and go straight to the
                                        // startup tasks.
                                        statusFragment.emptyCounter = 1;
                                        statusFragment.runStartupTasks(state);
                                    }

                                } catch (Exception ignored) {

                                }
                            }
                        }
                    }
                }

                // Started for each change that reaches this block, after the branch above, with
                // the same state.
                new RegistrationCheckThread(this, state).start();

            }
        }
    }
}
