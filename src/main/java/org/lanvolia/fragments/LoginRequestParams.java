package org.lanvolia.fragments;

import java.util.HashMap;

/**
 * Form parameters for the CHECKLOGIN call, using the fragment's current user number.
 */
class LoginRequestParams extends HashMap<String, String> {
    final RegistrationCheckThread checkThread;
    final String password;

    LoginRequestParams(RegistrationCheckThread registrationCheckThread, String str) {
        this.checkThread = registrationCheckThread;
        this.password = str;
        put("method", "CHECKLOGIN");
        put("returnformat", "json");
        put("username_lanvolia", registrationCheckThread.listener.statusFragment.userNumber);
        put("password_lanvolia", str);
    }
}
