/*
 * Login-choice screen that sends the username, Google, Facebook, sign-up and support-chat entries
 * to one click handler. onCreateView forces English, publishes the fragment through the static
 * instance field, reads the support flag and API domain from SaveUserDetails, and prepares a
 * GoogleSignInHelper. The Google entry restarts sign-in through that helper, and startGoogleAuth
 * turns a sign-in outcome into a GoogleAuthLogin request. The support entry reads initUrl from a
 * Firebase Realtime Database and passes it to SupportChatLauncher. The listener stays in
 * valueListener so it can be detached after its first answer or when the view is destroyed.
 */
package app.login;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;


import java.util.Locale;

import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

public class GoogleAuthFragment extends Fragment implements View.OnClickListener{

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while this fragment
     * has a view.
     */
    public static GoogleAuthFragment instance;

    private RelativeLayout usernameLayout, gmailLayout, facebookLayout;
    private LinearLayout supportChatLayout;
    private CardView signUpFooter;
    /**
     * Filled from preferences in onCreateView, with a fixed default when the key is absent;
     * startGoogleAuth passes it on as GoogleAuthLogin's domain.
     */
    private String apiDomainName;
    private LottieAnimationView loadingProgress;

    GoogleSignInHelper signInHelper;

    DatabaseReference databaseRef;
    /**
     * The listener most recently registered on databaseRef. It is kept so each callback and
     * onDestroyView can detach it; it is never reset to null after removal.
     */
    ValueEventListener valueListener;

    /**
     * On success the name, token and URL go to a new GoogleAuthLogin together with apiDomainName;
     * on failure only a toast appears.
     */
    public void startGoogleAuth(boolean success, String displayName, String idToken, String googleUrl){
        if(success){
            new GoogleAuthLogin(getActivity(), displayName, idToken, googleUrl,
                    apiDomainName).startAuth();
        }
        else{
            Toast.makeText(getActivity(),"Try another way", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the JVM default locale and the activity resources' configuration with one carrying
     * only this locale; any exception, for example from a detached activity, is swallowed.
     */
    public void setLocale(String lang) {

        try {

            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());

        } catch (Exception e) {
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.usernameLayout) {
            AssistantActivity.getInstance().showFirstLogin();
        } else if (v.getId() == R.id.facebookLayout) {
            Toast.makeText(getActivity(), "Coming soon!", Toast.LENGTH_SHORT).show();
        }else if (v.getId() == R.id.signUpFooter) {
            AssistantActivity.getInstance().displaySignUp();
        }else if(v.getId() == R.id.gmailLayout){
            // The Google entry signs out first; the helper launches the sign-in intent once
            // sign-out completes.
            signInHelper.signOut();
        }else if(v.getId() == R.id.supportChatReg){
            // The progress animation is shown and the entry disabled until a callback answers, so
            // repeated taps cannot register several listeners at once.
            loadingProgress.setVisibility(View.VISIBLE);
            supportChatLayout.setEnabled(false);

            databaseRef = FirebaseDatabase.getInstance("https://support-db.example").getReference();
            ValueEventListener vListener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    loadingProgress.setVisibility(View.GONE);
                    supportChatLayout.setEnabled(true);
                    // A cancelled read restores the entry and detaches the listener, leaving no
                    // message for the user.
                    if (valueListener != null) {
                        databaseRef.removeEventListener(valueListener);
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.child("initUrl").exists()){
                        // The "initUrl" child is checked directly; when it is missing the
                        // support toast is shown instead.
                        String initUrl = dataSnapshot.child("initUrl").getValue().toString();
                        loadingProgress.setVisibility(View.GONE);

                        new SupportChatLauncher(getActivity(), initUrl).startCheck();
                        supportChatLayout.setEnabled(true);

                        // Detaching after the first answer stops later database changes from
                        // launching the chat again.
                        if (valueListener != null) {
                            databaseRef.removeEventListener(valueListener);
                        }

                    } else {
                        // A missing initUrl restores the entry and asks the user to contact
                        // support.
                        loadingProgress.setVisibility(View.GONE);
                        supportChatLayout.setEnabled(true);
                        Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                        if (valueListener != null) {
                            databaseRef.removeEventListener(valueListener);
                        }
                    }
                }
            };

            // valueListener is assigned only after registration.
            databaseRef.addValueEventListener(vListener);
            valueListener = vListener;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ss_google_auth, container, false);

        // Runs before any views are read, so the rest of the setup sees the English configuration.
        setLocale("en");
        instance = this;

        usernameLayout = view.findViewById(R.id.usernameLayout);
        usernameLayout.setOnClickListener(this);

        gmailLayout = view.findViewById(R.id.gmailLayout);
        gmailLayout.setOnClickListener(this);

        facebookLayout = view.findViewById(R.id.facebookLayout);
        facebookLayout.setOnClickListener(this);

        signUpFooter = view.findViewById(R.id.signUpFooter);
        signUpFooter.setOnClickListener(this);

        supportChatLayout = view.findViewById(R.id.supportChatReg);
        supportChatLayout.setOnClickListener(this);

        loadingProgress = view.findViewById(R.id.loadingProgress);
        loadingProgress.setVisibility(View.GONE);

        // The support entry is shown only when checkSupport is exactly "0"; an absent key yields
        // "N/A" and hides it.
        SharedPreferences saveUserDetails = getActivity().getSharedPreferences("SaveUserDetails",Context.MODE_PRIVATE);
        String hideShowSupport = saveUserDetails.getString("checkSupport","N/A");
        apiDomainName = saveUserDetails.getString("apiDomainName", "api.backend.example");
        if (hideShowSupport.equals("0")) {
            supportChatLayout.setVisibility(View.VISIBLE);
        } else {
            supportChatLayout.setVisibility(View.GONE);
        }

        // Request code 2097 is what the helper passes to startActivityForResult, so the activity's
        // result handling must check the same number.
        signInHelper = new GoogleSignInHelper(getActivity(), loadingProgress,
                com.google.android.gms.auth.api.identity.Identity.getSignInClient(getActivity()), 2097);
        signInHelper.initClient();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance != null) {
            instance = null;
        }
        // Detaches any support listener still registered, so no callback touches this fragment's
        // views after they are gone.
        if (valueListener != null) {
            databaseRef.removeEventListener(valueListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start records "googleAuthO2" as lastActivity in a private preferences file, written
        // asynchronously through apply.
        SharedPreferences X = getActivity().getSharedPreferences("X",Context.MODE_PRIVATE);
        SharedPreferences.Editor Y = X.edit();
        Y.putString("lastActivity","googleAuthO2");
        Y.apply();
    }
}
