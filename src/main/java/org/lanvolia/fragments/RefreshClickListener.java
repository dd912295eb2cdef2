package org.lanvolia.fragments;

import android.view.View;

import org.linphone.core.Core;
import org.lanvolia.CoreHolder;

/**
 * Click handler that asks the shared linphone Core to re-send its SIP registrations.
 */
class RefreshClickListener implements View.OnClickListener {
    final RegistrationListener listener;

    RefreshClickListener(RegistrationListener registrationListener) {
        this.listener = registrationListener;
    }

    @Override
    public void onClick(View view) {
        Core core = CoreHolder.getCore();
        // The Core may not exist yet or may already be torn down, so a click then does nothing.
        if (core != null) {
            core.refreshRegisters();
        }
    }
}
