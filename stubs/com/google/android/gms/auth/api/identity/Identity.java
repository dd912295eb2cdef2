/* Stand-in for Identity (see com.google.android.gms.auth.api.signin.GoogleSignIn). */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient() {
        };
    }
}
