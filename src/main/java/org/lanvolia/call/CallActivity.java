package org.lanvolia.call;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import java.util.Locale;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.lanvolia.Call_credit__remaing_activity;
import org.lanvolia.CoreHolder;
import org.lanvolia.R;
import org.lanvolia.fragments.StatusFragment;
import org.lanvolia.utils.LinphoneGenericActivity;

/**
 * The screen of a call that is up: who is on the line, for how long, and the hang-up button. It
 * closes when the call ends, and a call that was answered goes on to its cost summary.
 */
public class CallActivity extends LinphoneGenericActivity implements View.OnClickListener {
    private final CoreListenerStub callListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            if (state == Call.State.End && call.getCallLog().getStatus() == Call.Status.Success) {
                // The cost summary reads the number called, with a national number in the home
                // country as the dialer reads its rate, and the talk time as the timer shows it.
                int seconds = call.getDuration();
                String number = call.getRemoteAddress().getUsername().replaceAll("\\D", "");
                String home = getSharedPreferences("get_contry_name", MODE_PRIVATE).getString("country_code", "");
                number = number.startsWith("00") ? number.substring(2) : number.startsWith("0") ? home + number.substring(1) : number;
                getSharedPreferences("save_dial_number_AND_Time", MODE_PRIVATE).edit()
                        .putString("savedNUmber", number)
                        .putString("savedTimer", String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60))
                        .apply();
                startActivity(new Intent(CallActivity.this, Call_credit__remaing_activity.class));
            }
            if (state == Call.State.End || state == Call.State.Error || state == Call.State.Released) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirecting) {
            return;
        }
        setContentView(R.layout.call);
        // The status bar, in its in-call form: call quality and the encryption icon.
        getFragmentManager().beginTransaction().replace(R.id.status, new StatusFragment()).commit();
        Core core = CoreHolder.getCore();
        Call call = core == null ? null : core.getCurrentCall();
        if (call == null) {
            finish();
            return;
        }
        String name = call.getRemoteAddress().getDisplayName();
        ((TextView) findViewById(R.id.contact_name)).setText(name != null ? name : call.getRemoteAddress().getUsername());
        Chronometer timer = findViewById(R.id.call_timer);
        timer.setBase(SystemClock.elapsedRealtime() - call.getDuration() * 1000L);
        timer.start();
        findViewById(R.id.hang_up).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Core core = CoreHolder.getCore();
        if (core != null) {
            core.addListener(callListener);
            if (core.getCallsNb() == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            core.removeListener(callListener);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Core core = CoreHolder.getCore();
        if (core != null && core.getCurrentCall() != null) {
            core.terminateCall(core.getCurrentCall());
        }
    }
}
