package org.lanvolia;

import com.google.firebase.database.ValueEventListener;

/**
 * Declares no members, so every ValueEventListener method keeps the interface's own behaviour.
 */
class EmptyCallbackImpl implements ValueEventListener {
}
