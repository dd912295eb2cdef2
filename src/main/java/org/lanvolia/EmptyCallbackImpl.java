package org.lanvolia;

import database.DatabaseListener;

/**
 * Declares no members, so every DatabaseListener method keeps the interface's own behaviour.
 */
class EmptyCallbackImpl implements DatabaseListener {
}
