package org.lanvolia;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * A ValueEventListener that does nothing with a change or a cancellation.
 */
class EmptyCallbackImpl implements ValueEventListener {
    @Override
    public void onDataChange(DataSnapshot snapshot) {
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
