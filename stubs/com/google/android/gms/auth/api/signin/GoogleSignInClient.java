/* Stand-in for GoogleSignInClient (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Opens the account picker; an ID token is made when the options ask for one. */
    public Intent getSignInIntent() {
        return new Intent(activity, AccountPickerActivity.class)
                .putExtra(AccountPickerActivity.ID_TOKEN, options.serverClientId != null);
    }

    /** Forgets the last account, so the picker asks again. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
