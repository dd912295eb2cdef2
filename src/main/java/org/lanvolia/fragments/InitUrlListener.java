package org.lanvolia.fragments;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.linphone.core.RegistrationState;

/**
 * One-shot database listener that reads the init URL and starts the init request.
 */
class InitUrlListener implements ValueEventListener {
    final RegistrationListener listener;
    final RegistrationState state;

    InitUrlListener(RegistrationListener registrationListener, RegistrationState registrationState) {
        this.listener = registrationListener;
        this.state = registrationState;
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        StatusFragment statusFragment = this.listener.statusFragment;
        ValueEventListener databaseListener = statusFragment.firebaseListenerKey;
        if (databaseListener != null) {
            // The listener is removed on every outcome, so it fires at most once per registration.
            statusFragment.firebaseListener.removeEventListener(databaseListener);
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            // Throws if the snapshot exists but has no "initUrl" child.
            String initUrl = dataSnapshot.child("initUrl").getValue().toString();
            StatusFragment statusFragment = this.listener.statusFragment;
            ValueEventListener databaseListener = statusFragment.firebaseListenerKey;
            if (databaseListener != null) {
                statusFragment.firebaseListener.removeEventListener(databaseListener);
            }
            // The request thread starts only after the listener is removed, so a later data change
            // cannot start a second one.
            new InitRequestThread(this, initUrl).start();
            return;
        }
        StatusFragment statusFragment2 = this.listener.statusFragment;
        ValueEventListener databaseListener2 = statusFragment2.firebaseListenerKey;
        if (databaseListener2 != null) {
            statusFragment2.firebaseListener.removeEventListener(databaseListener2);
        }
    }
}
