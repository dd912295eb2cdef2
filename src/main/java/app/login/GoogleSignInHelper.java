/*
 * Wraps a Google Sign-In client so the screen can restart sign-in from scratch. initClient must
 * run first, because it creates signInClient requesting an ID token and the email address. signOut
 * then clears the current account; once that task completes, it starts the sign-in activity with
 * the stored request code and hides the loading animation. A failed sign-out additionally shows a
 * toast and logs the error.
 */
package app.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {

    Activity activity;
    LottieAnimationView loadingView;
    com.google.android.gms.auth.api.identity.SignInClient listener;
    int requestCode;
    /**
     * Null until initClient runs; calling signOut earlier throws NullPointerException.
     */
    private GoogleSignInClient signInClient;

    public GoogleSignInHelper(Activity activity, LottieAnimationView loadingView, com.google.android.gms.auth.api.identity.SignInClient listener, int requestCode) {
        this.activity = activity;
        this.loadingView = loadingView;
        this.listener = listener;
        this.requestCode = requestCode;

    }

    private void launchSignInIntent(Task task) {
        Intent intent = signInClient.getSignInIntent();
        activity.startActivityForResult(intent, requestCode);

        loadingView.setVisibility(View.GONE);



    }

    private void showLoginError(Exception e){
        Toast.makeText(activity,"Try another way! " + "Too many login attempts", Toast.LENGTH_SHORT).show();
        Log.d("TAGgg", e.getLocalizedMessage());
    }

    public void signOut(){
        // The complete listener fires on success and on failure alike, so a failed sign-out both
        // launches sign-in and shows the error toast. Tying it to the activity removes it when the
        // activity stops.
        signInClient.signOut()
                .addOnCompleteListener(activity, task -> launchSignInIntent(task))
                .addOnFailureListener(e -> showLoginError(e));

    }

    public void initClient(){

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("null")
                .requestEmail()
                .build();

        // Build our GoogleSignInClient with the options specified by gso.
        signInClient = GoogleSignIn.getClient(activity,gso);

    }
}
