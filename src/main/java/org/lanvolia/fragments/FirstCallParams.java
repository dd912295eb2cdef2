/*
 * Builds the form fields for the first-call events request: method events, a JSON reply, the
 * username of account slot 0, and event firstcall.
 */
package org.lanvolia.fragments;

import session.UserSession;

import java.util.HashMap;

class FirstCallParams extends HashMap<String, String> {

    final FirstCallCheckThread checkThread;

    FirstCallParams(FirstCallCheckThread thread) {
        checkThread = thread;
        put("method", "events");
        put("returnformat", "json");
        put("username", UserSession.getInstance().getAccountUsername(0));
        put("event", "firstcall");
    }
}
