package org.lanvolia.call;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.lanvolia.CoreHolder;
import org.lanvolia.R;
import org.lanvolia.fragments.StatusFragment;
import org.lanvolia.utils.LinphoneGenericActivity;

/**
 * The screen of a call that is up: who is on the line, for how long, and the hang-up button. It
 * closes when the call ends.
 */
public class CallActivity extends LinphoneGenericActivity implements View.OnClickListener {
    private final CoreListenerStub callListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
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
        timer.setBase(SystemClock.elapsedRealtime());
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
