/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), which needs Google Play
 * services on the phone. The client's sign-in intent opens AccountPickerActivity, a plain screen
 * where the user enters the Google account's address and name; the chosen account comes back in
 * the activity result, as the real picker hands it back.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** The account that the picker handed back, or an ApiException when the user backed out. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(AccountPickerActivity.EMAIL) == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(AccountPickerActivity.EMAIL),
                data.getStringExtra(AccountPickerActivity.NAME), data.getStringExtra(AccountPickerActivity.ID_TOKEN)));
    }
}
