/*
 * Supplies the same events fields as the first attempt for the retry request: method events, a
 * JSON reply, account 0's username, and event firstcall.
 */
package org.lanvolia.fragments;

import session.UserSession;

import java.util.HashMap;

class FirstCallRetryParams extends HashMap<String, String> {

    final FirstCallRetryThread retryThread;

    FirstCallRetryParams(FirstCallRetryThread thread) {
        retryThread = thread;
        put("method", "events");
        put("returnformat", "json");
        put("username", UserSession.getInstance().getAccountUsername(0));
        put("event", "firstcall");
    }
}
