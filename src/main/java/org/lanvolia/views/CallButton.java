package org.lanvolia.views;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import session.UserSession;

/**
 * Calls the number in the address field. With an empty field it brings back the last number
 * called, when the settings allow it.
 */
public class CallButton extends ImageView implements View.OnClickListener {
    private AddressText address;
    private UserSession prefs;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    public void setPrefProxys(UserSession prefs) {
        this.prefs = prefs;
    }

    /** Shows the plain call button again. */
    public void resetState() {
        setImageResource(R.drawable.call);
        setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (address == null) {
            return;
        }
        if (address.getText().length() > 0) {
            if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    && LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().requestRecordAudioPermission();
            } else if (CoreHolder.getInstance() != null) {
                CoreHolder.getInstance().newOutgoingCall(address);
            }
            return;
        }
        Core core = CoreHolder.getCore();
        if (core == null || prefs == null || !prefs.canRedialLastCall()) {
            return;
        }
        for (CallLog log : core.getCallLogs()) {
            if (log.getDir() == Call.Dir.Outgoing) {
                // As the dialer's own redial: the rate lookup takes the number as a filled-in one.
                getContext().getSharedPreferences("call_click_btn", 0).edit().putString("clickorNot", "yesClick").apply();
                address.setText(log.getToAddress().getUsername());
                address.setSelection(address.getText().length());
                address.setDisplayedName(log.getToAddress().getDisplayName());
                return;
            }
        }
    }
}
