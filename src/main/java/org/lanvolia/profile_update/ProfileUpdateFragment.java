/*
 * Shows and edits the signed-in account's profile: its picture, first and last name, and email
 * address. onCreateView wires each clickable widget to onClick and loads the picture from a cached
 * URL or from Firebase Storage. It also starts AccountInfoTask, whose result fills the name fields
 * and sets currentEmail. onClick dispatches by view id to a name update, a two-step email change,
 * tab switching, or a permission check that opens the image picker, whose result returns through
 * onActivityResult and is compressed and uploaded. The four AsyncTask subclasses post form fields
 * through ApiClient in the background, then parse the JSON reply on the UI thread, falling back to
 * a blocked flag when the expected key is missing. State passes between steps through instance
 * fields such as currentEmail and progressHelper, and through SharedPreferences files, notably the
 * pending new email that the confirm step reads back.
 */
package org.lanvolia.profile_update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import session.UserSession;

import app.styles.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import api.ApiClient;


import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.modelclasses.AccountInforResponse;

/**
 * Keep stops code shrinkers from removing or renaming the class, so it can still be reached by
 * name.
 */
@Keep
public class ProfileUpdateFragment extends Fragment implements View.OnClickListener {

    /**
     * Fallback for SharedPreferences reads when a key was never written, used here for both the
     * saved password and the cached picture URL.
     */
    public static final String DEFAULT = "N/A";
    /**
     * Request code that ties both picker launches to the branch in onActivityResult; any other
     * code, such as the settings screen's 101, is ignored there.
     */
    public static final int REQUEST_IMAGE = 100;
    /**
     * Static handle to the most recently created instance, set in onCreateView; the tasks test it
     * for null before writing to preferences or views, and nothing in this class resets it.
     */
    public static ProfileUpdateFragment mProfileUpdateFragment;
    ImageView img_profile;
    TextView userMobileNumber;
    TextView userName;
    EditText txtEmail;
    ImageView img_plus;
    EditText firstnameTxt, lastnameTxt;
    /**
     * Loading dialog shared by all tasks: each task shows it in onPreExecute and dismisses it in
     * onPostExecute, acting on whatever dialog the field holds at that moment.
     */
    LoadingDialog progressHelper;
    TextView updateText, backTosetting, txtTabName, txtTabEmail, btnUpdateEmail, txtBtnSendOtpManually, btnConfimUpdateEmail;
    /**
     * accountUserName comes from the session; apiDomainName and uPassword are read from the
     * SaveUserDetails preferences in onCreateView and feed the account lookup and the email tasks.
     */
    String accountUserName, apiDomainName, uPassword;
    /**
     * Email returned by AccountInfoTask, or empty when the reply had none; it stays null until
     * that task succeeds, and the update-email button refuses to proceed while it is null.
     */
    String currentEmail;
    public TextView txtUserEmail;
    /**
     * Firebase Storage folder in which each account's picture is stored as the username followed
     * by .JPEG; it must be set before loadProfilePic runs.
     */
    private StorageReference mStorageRef;
    EditText enterOtp;
    LinearLayout layoutName, layoutUpdateEmail;
    ScrollView scrollLayout;
    LinearLayout otpSendLayout;

    /**
     * Asks the input method to close the soft keyboard for whichever view has focus; when nothing
     * has focus there is no window token to pass, so it does nothing.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private boolean isEmailCorrect(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_user, container, false);

        // Published before any task starts, so the task callbacks find a non-null handle.
        mProfileUpdateFragment = this;
        img_profile = view.findViewById(R.id.img_profile);
        img_profile.setOnClickListener(this);
        img_plus = view.findViewById(R.id.img_plus);
        img_plus.setOnClickListener(this);

        // A dialog exists from the start so that later show or dismiss calls, including the back
        // button's, always have a target; it begins hidden.
        progressHelper = new LoadingDialog(getActivity());
        progressHelper.dismiss();

        // The storage reference must be assigned before loadProfilePic, whose fallback branch
        // reads it.
        mStorageRef = FirebaseStorage.getInstance().getReference("LanvoliaCustomerProfilePic");
        loadProfilePic();

        ImagePickerActivity.clearCache(getActivity());
        accountUserName = UserSession.getInstance().getAccountUsername(0);

        otpSendLayout = view.findViewById(R.id.otpSendLayout);
        scrollLayout = view.findViewById(R.id.scroll_layout);
        userName = view.findViewById(R.id.userName);
        txtUserEmail = view.findViewById(R.id.txtUserEmail);
        layoutUpdateEmail = view.findViewById(R.id.layout_updateEmail);
        btnUpdateEmail = view.findViewById(R.id.btn_updateEmail);
        btnUpdateEmail.setOnClickListener(this);
        txtEmail = view.findViewById(R.id.txt_email);
        txtBtnSendOtpManually = view.findViewById(R.id.txt_btn_send_otp_manually);
        txtBtnSendOtpManually.setOnClickListener(this);
        btnConfimUpdateEmail = view.findViewById(R.id.btn_confim_update_email);
        btnConfimUpdateEmail.setOnClickListener(this);
        enterOtp = view.findViewById(R.id.enterOtp);
        txtTabName = view.findViewById(R.id.txtTabName);
        txtTabName.setOnClickListener(this);
        txtTabEmail = view.findViewById(R.id.txtTabEmail);
        txtTabEmail.setOnClickListener(this);
        userMobileNumber = view.findViewById(R.id.userMobileNumber);
        userMobileNumber.setText("+" + accountUserName);
        updateText = view.findViewById(R.id.updateText);
        updateText.setOnClickListener(this);
        backTosetting = view.findViewById(R.id.backTosetting);
        backTosetting.setOnClickListener(this);
        firstnameTxt = view.findViewById(R.id.firstnameTxt);
        lastnameTxt = view.findViewById(R.id.lastnameTxt);
        layoutName = view.findViewById(R.id.layout_name);

        // Starts on the name tab, using the same drawable swap and visibility toggle as a click on
        // txtTabName.
        txtTabName.setBackgroundResource(R.drawable.button_background_default_4);
        txtTabEmail.setBackgroundResource(R.drawable.button_background_over_u5);
        layoutUpdateEmail.setVisibility(View.GONE);
        layoutName.setVisibility(View.VISIBLE);


        // Both values come from the SaveUserDetails file, and apiDomainName falls back to a fixed
        // host when it was never saved.
        SharedPreferences profilePref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        uPassword = profilePref.getString("uPassword", DEFAULT);
        apiDomainName = profilePref.getString("apiDomainName", "rest.backend.example");


        // Without an active network no lookup is made, so currentEmail stays null and the email
        // change cannot start until onCreateView runs again.
        if (isNetworkAvailable(getActivity())) {
            // A fresh dialog replaces the one created above before the task's onPreExecute shows
            // it.
            progressHelper = new LoadingDialog(getActivity());
            // The device's ANDROID_ID is sent as the uuid parameter of the lookup.
            String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            new AccountInfoTask(UserSession.getInstance().getAccountUsername(0), android_id, apiDomainName).execute();
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Please Check your connectivity", Toast.LENGTH_LONG).show();
            }
        }


        return view;
    }

    /**
     * Shows the profile picture from a cached URL when possible, and otherwise asks Firebase
     * Storage for one. The cached URL is kept under fbProfilePic in the fireBaseNotification file
     * and is used only if it contains the account username, so a URL that does not name the
     * current account is not shown. Otherwise the download URL of the account's .JPEG file is
     * fetched, cached for next time, and loaded with Glide over the placeholder.
     */
    private void loadProfilePic() {
        SharedPreferences profilePref = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
        String profilePicUrl = profilePref.getString("fbProfilePic", DEFAULT);

        if (profilePicUrl.contains(UserSession.getInstance().getAccountUsername(0))) {

            Glide.with(getActivity())
                    .load(profilePicUrl)
                    .placeholder(R.drawable.fname_lname_icon)
                    .into(img_profile);

        } else {

            mStorageRef.child(UserSession.getInstance().getAccountUsername(0) + ".JPEG")
                    .getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {

                            // The callback can run after the fragment has left its activity; any
                            // exception then, such as from a null activity, is swallowed and the
                            // picture is simply not shown.
                            try {
                                SharedPreferences preferences = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                // Caching the URL lets the next call take the direct Glide branch
                                // whenever the URL contains the username.
                                editor.putString("fbProfilePic", uri.toString());
                                editor.apply();

                                Glide.with(getActivity())
                                        .load(uri)
                                        .placeholder(R.drawable.fname_lname_icon)
                                        .into(img_profile);

                            } catch (Exception ignored) {
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // A failed lookup is ignored, and img_profile keeps whatever it was
                        // already showing.
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
        }
    }


    /**
     * True only when there is an active network and it reports connected; getActiveNetworkInfo
     * returns null when there is no active network, and the check short-circuits on that.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses any loading dialog still showing, so it does not stay on screen after this
        // view is gone.
        if (progressHelper != null) {
            progressHelper.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the activity's navigation state only when the activity singleton exists;
        // otherwise resuming does nothing extra here.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }
    }

    /**
     * Lets the user choose camera or gallery; each choice launches ImagePickerActivity with its
     * own extras, and the result comes back to onActivityResult under REQUEST_IMAGE.
     */
    private void showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(getActivity(), new ImagePickerActivity.PickerOptionListener() {
            @Override
            public void onCameraSelected() {
                launchCameraIntent();
            }

            @Override
            public void onGallerySelected() {
                launchGalleryIntent();
            }
        });
    }

    /**
     * Option 0 is the camera path, with a locked 1:1 crop and a cap of 1000 by 1000 pixels on the
     * resulting bitmap.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Option 1 is the gallery path; it uses the same locked 1:1 crop but passes no size-cap
     * extras.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the image picker is handled; cancelled picks and other
        // request codes, including the settings screen's 101, fall through.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {

            // The picker returns the chosen image's Uri in the path extra.
            Uri uri = data.getParcelableExtra("path");

            // If the image cannot be read, the IOException is caught before sendImageToFb, so
            // nothing is uploaded and no dialog is shown.
            try {
                MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                sendImageToFb(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendImageToFb(Uri selectedImageUri) {
        // The dialog is shown before the upload starts and is dismissed in the upload's success
        // and failure listeners.
        progressHelper.show();
        uploadImageToFb(selectedImageUri);
    }

    /**
     * Decodes the image, recompresses it in memory as JPEG, and writes the bytes to the account's
     * .JPEG file, replacing any earlier picture stored at that path. A null Uri only shows a
     * toast.
     */
    private void uploadImageToFb(Uri filePath) {
        if (filePath != null) {

            StorageReference ref = mStorageRef.child(UserSession.getInstance().getAccountUsername(0) + ".JPEG");
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 25 of 100 trades image detail for a smaller byte array to upload.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 25, stream);
                ref.putBytes(stream.toByteArray())
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Upload Successful", Toast.LENGTH_LONG).show();
                                }
                                // The loading dialog is dismissed here and in the failure
                                // listener below.
                                progressHelper.dismiss();
                                // The new download URL is fetched after the upload so it can be
                                // cached and the picture reloaded from it.
                                taskSnapshot.getMetadata().getReference().getDownloadUrl()
                                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri uri) {
                                                // The URL can arrive after the fragment is detached;
                                                // with no activity there are no preferences to write
                                                // to, so it stops here.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                SharedPreferences preferences = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("fbProfilePic", uri.toString());
                                                editor.apply();
                                                // Reloads using the freshly cached URL: if that URL
                                                // contains the username Glide loads it directly,
                                                // otherwise another storage lookup is made.
                                                loadProfilePic();
                                            }
                                        });
                            }

                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                progressHelper.dismiss();
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Upload Failed", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "No file selected", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Single click handler for every widget registered in onCreateView, dispatched by view id.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.updateText) {
            if (isNetworkAvailable(getActivity())) {
                // Both fields must be non-empty as typed; this check runs before cleaning, so
                // input made only of symbols passes here and is sent as an empty name.
                if ((firstnameTxt.getText().toString().length() > 0) && (lastnameTxt.getText().toString().length() > 0)) {

                    String fnString = firstnameTxt.getText().toString();
                    String lnString = lastnameTxt.getText().toString();

                    // Trims, drops every character that is neither a word character nor a space,
                    // then keeps the first whitespace-separated word; for example Mary-Ann Lee
                    // becomes MaryAnn Lee and then MaryAnn.
                    String tempFnString = fnString.trim().replaceAll("[^\\w ]", "");
                    String[] spciliListArr = tempFnString.split("\\s+");

                    // If the split yields no pieces, the raw typed text is kept instead.
                    if (spciliListArr.length > 0) {
                        fnString = spciliListArr[0];
                    }

                    String tempLnString = lnString.trim().replaceAll("[^\\w ]", "");
                    String[] spciliListArrLn = tempLnString.split("\\s+");

                    if (spciliListArrLn.length > 0) {
                        lnString = spciliListArrLn[0];
                    }

                    // A new dialog replaces the shared one before this task shows it.
                    progressHelper = new LoadingDialog(getActivity());
                    String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The account username, the cleaned names and the device ANDROID_ID go to
                    // UpdateNameTask.
                    new UpdateNameTask(accountUserName, fnString, lnString, android_id).execute();
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Please enter all fields", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Please Check your connectivity", Toast.LENGTH_LONG).show();
                }
            }

        } else if (v.getId() == R.id.backTosetting) {
            // Dismisses any showing dialog before handing navigation to the activity singleton's
            // settings screen.
            progressHelper.dismiss();
            LinphoneActivity.instance().displaySettings();
        } else if (v.getId() == R.id.img_profile) {
            // Camera and storage permissions must both be granted before the picker opens; the
            // img_plus branch below runs the same check.
            Dexter.withActivity(getActivity())
                    .withPermissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // check if all permissions are granted
                            if (report.areAllPermissionsGranted()) {
                                showImagePickerOptions();
                            }

                            // check for permanent denial of any permission
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                // A permanent denial can only be undone in system settings, so the
                                // dialog offers to open them; an ordinary denial takes neither
                                // branch.
                                showSettingsDialog();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                       PermissionToken token) {
                            // Continues straight to the system prompt without showing an
                            // explanation first.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        } else if (v.getId() == R.id.img_plus) {
            Dexter.withActivity(getActivity())
                    .withPermissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // check if all permissions are granted
                            if (report.areAllPermissionsGranted()) {
                                showImagePickerOptions();
                            }

                            // check for permanent denial of any permission
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                showSettingsDialog();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        } else if (v.getId() == R.id.txtTabName) {
            // Name tab: gives txtTabName the default drawable, gives txtTabEmail the other one,
            // and swaps the layouts so only the name form shows.
            txtTabName.setBackgroundResource(R.drawable.button_background_default_4);
            txtTabEmail.setBackgroundResource(R.drawable.button_background_over_u5);
            layoutUpdateEmail.setVisibility(View.GONE);
            layoutName.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.txtTabEmail) {

            // Email tab: the mirror image of the name tab, leaving only the email form visible.
            txtTabName.setBackgroundResource(R.drawable.button_background_over_u5);
            txtTabEmail.setBackgroundResource(R.drawable.button_background_default_4);
            layoutUpdateEmail.setVisibility(View.VISIBLE);
            layoutName.setVisibility(View.GONE);

        } else if (v.getId() == R.id.btn_updateEmail) {
            // The new address passes only with a network, a loaded currentEmail, and a non-empty
            // match of the email pattern; a null currentEmail gets the same toast as a bad
            // address.
            String newEmailAddress = txtEmail.getText().toString();
            if (isNetworkAvailable(getActivity())) {
                if (currentEmail != null) {
                    if (!newEmailAddress.equals("") && isEmailCorrect(newEmailAddress)) {
                        hideKeyboard();
                        // The saved uPassword value fills the task's code parameter.
                        ChangeEmailTask changeEmailTask = new ChangeEmailTask(accountUserName, currentEmail, newEmailAddress, uPassword, apiDomainName);
                        // The pending new and old addresses are saved before the request so that
                        // the confirm step, on a later click, can read NEW_EMAIL back.
                        SharedPreferences.Editor preferencesProfile = getActivity().getSharedPreferences("PREF_PROFILE_DETAILS", Context.MODE_PRIVATE).edit();
                        preferencesProfile.putString("NEW_EMAIL", newEmailAddress);
                        preferencesProfile.putString("OLD_EMAIL", currentEmail);
                        preferencesProfile.apply();
                        changeEmailTask.execute();
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Please enter correct Email", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Please enter correct Email", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Check Your Connectivity", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v.getId() == R.id.txt_btn_send_otp_manually) {
            // Switches to the code-entry screen without sending any request.
            hideKeyboard();
            scrollLayout.setVisibility(View.GONE);
            otpSendLayout.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.btn_confim_update_email) {
            // The new address is read from preferences rather than from the text field, which
            // ChangeEmailTask clears after a successful request; it is an empty string if nothing
            // was saved.
            SharedPreferences profilePreference = getActivity().getSharedPreferences("PREF_PROFILE_DETAILS", Context.MODE_PRIVATE);
            String newEmail = profilePreference.getString("NEW_EMAIL", "");
            // Only checks that some code was typed; its format is left to the server.
            if (!enterOtp.getText().toString().equals("")) {
                hideKeyboard();
                ConfirmEmailChangeTask confirmEmailChangeTask = new ConfirmEmailChangeTask(accountUserName, currentEmail, newEmail, enterOtp.getText().toString(), apiDomainName);
                confirmEmailChangeTask.execute();
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Please Enter OTP Code", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Says the permissions were refused permanently and offers either to open the app's settings
     * page or to cancel.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Grant Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // navigate user to app settings
    private void openSettings() {
        // Opens the system details page for this package; request code 101 has no branch in
        // onActivityResult.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }


    /**
     * Sends an updatename request with the cleaned names and, when Result is 0, shows them in the
     * header and both fields. Unlike the other tasks, it posts to the activity singleton's
     * getApiUrl() rather than to apiDomainName.
     */
    public class UpdateNameTask extends AsyncTask<Void, Void, Void> {
        String response, username, firstName, lastName, uuid;

        public UpdateNameTask(String username, String firstname, String lastName, String uuid) {
            this.username = username;
            this.firstName = firstname;
            this.lastName = lastName;
            this.uuid = uuid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient updateNameApi = new ApiClient();

            try {
                // Runs off the UI thread, with the parameters filled in an instance initializer of
                // an anonymous HashMap subclass; an IOException leaves response null, which
                // onPostExecute treats as an unreachable network.
                response = updateNameApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "updatename");
                        put("returnformat", "json");
                        put("username", username);
                        put("fname", firstName);
                        put("lname", lastName);
                        put("uuid", uuid);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            if (response != null) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // This reply uses the capitalised Result key; a missing key throws
                    // JSONException and moves to the blocked check, and any value other than 0
                    // changes nothing on screen.
                    String resultVal = jsonObject.getString("Result");
                    if (resultVal.equals("0")) {
                        userName.setText(firstName + " " + lastName);
                        firstnameTxt.setText(firstName);
                        lastnameTxt.setText(lastName);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "You have successfully update your details", Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (JSONException e) {

                    // A reply without the expected key may carry blocked instead, and a value of 1
                    // opens the activity's blocked dialog; a reply with neither key, or one that
                    // is not JSON, shows the toast below.
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String blocked = jsonObject.getString("blocked");

                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("UpdateName");
                            }
                        }
                    } catch (Exception e1) {

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                // A null response means the request itself failed with an IOException.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("UpdateName");
                }
            }

            // Dismisses whichever dialog the shared field holds at this moment.
            progressHelper.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            progressHelper.show();
        }
    }

    /**
     * First step of the email change: a change_email request asks the server to start moving the
     * account from currentEmail to newEmail. On result 0 it records that the pending code belongs
     * to an email update and switches to the code-entry layout; otherwise it clears the typed
     * address and the saved NEW_EMAIL.
     */
    public class ChangeEmailTask extends AsyncTask<Void, Void, Void> {
        String response, username, currentEmail, newEmail, code, domain;

        public ChangeEmailTask(String username, String currentEmail, String newEmail, String code, String domain) {

            this.username = username;
            this.currentEmail = currentEmail;
            this.newEmail = newEmail;
            this.code = code;
            this.domain = domain;

        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient changeEmailApi = new ApiClient();

            try {
                response = changeEmailApi.sendRequest(domain, new HashMap<String, String>() {
                    {
                        put("method", "change_email");
                        put("returnformat", "json");
                        put("username", username);
                        put("currentemail", currentEmail.replaceAll(" ", ""));
                        put("newemail", newEmail.replaceAll(" ", ""));
                        put("code", code);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (response != null) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Lower-case result key here, unlike the key UpdateNameTask reads.
                    String resultVal = jsonObject.getString("result");
                    if (resultVal.equals("0")) {
                        // Notes in PREF_OTP_REQUEST that the code being awaited comes from an
                        // email update.
                        LinphoneActivity.instance().savePreference("PREF_OTP_REQUEST", "OTP_REQUEST_BY", "BY_EMAIL_UPDATE");
                        txtEmail.setText("");
                        scrollLayout.setVisibility(View.GONE);
                        otpSendLayout.setVisibility(View.VISIBLE);
                        hideKeyboard();
                    } else {
                        // Emptying NEW_EMAIL means a confirm pressed afterwards sends an empty new
                        // address.
                        if (mProfileUpdateFragment != null) {

                            if (getActivity() != null) {
                                txtEmail.setText("");
                                SharedPreferences.Editor preferencesProfile = getActivity().getSharedPreferences("PREF_PROFILE_DETAILS", Context.MODE_PRIVATE).edit();
                                preferencesProfile.putString("NEW_EMAIL", "");
                                preferencesProfile.apply();
                            }
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Please contact Acme Support service", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String blocked = jsonObject.getString("blocked");

                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("ChangeEmail");
                            }
                        }
                    } catch (Exception e1) {

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("ChangeEmail");
                }
            }

            progressHelper.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }
    }

    /**
     * Second step of the email change: a change_email_complete request carries the typed code.
     * Success shows the new address read back from NEW_EMAIL; either outcome returns to the main
     * scroll layout and clears the code field.
     */
    public class ConfirmEmailChangeTask extends AsyncTask<Void, Void, Void> {
        String response, username, currentEmail, newEmail, code, domain;

        public ConfirmEmailChangeTask(String username, String currentEmail, String newEmail, String code, String domain) {

            this.username = username;
            this.currentEmail = currentEmail;
            this.newEmail = newEmail;
            this.code = code;
            this.domain = domain;

        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient changeUserInformationApi = new ApiClient();

            try {
                response = changeUserInformationApi.sendRequest(domain, new HashMap<String, String>() {
                    {
                        put("method", "change_email_complete");
                        put("returnformat", "json");
                        put("username", username);
                        put("currentemail", currentEmail.replaceAll(" ", ""));
                        put("newemail", newEmail.replaceAll(" ", ""));
                        put("code", code);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (response != null) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String resultVal = jsonObject.getString("result");
                    // With no activity there is nothing to update, so it returns before touching
                    // any view or the dialog.
                    if (getActivity() == null) {
                        return;
                    }
                    if (resultVal.equals("0")) {

                        if (mProfileUpdateFragment != null) {

                            SharedPreferences profileDetailPreference = getActivity().getSharedPreferences("PREF_PROFILE_DETAILS", Context.MODE_PRIVATE);
                            // Reads NEW_EMAIL again rather than using this task's newEmail field;
                            // both come from the same key, one at click time and one now.
                            String newEmail = profileDetailPreference.getString("NEW_EMAIL", "");
                            txtUserEmail.setText(newEmail);
                            txtEmail.setText("");

                        }

                        scrollLayout.setVisibility(View.VISIBLE);
                        otpSendLayout.setVisibility(View.GONE);
                        enterOtp.setText("");
                        hideKeyboard();
                        Toast.makeText(getActivity(), "you have successfully updated the email", Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-zero result also leaves the code screen, so a retry starts from
                        // the email form or the manual code button.
                        scrollLayout.setVisibility(View.VISIBLE);
                        otpSendLayout.setVisibility(View.GONE);
                        enterOtp.setText("");
                        hideKeyboard();
                        Toast.makeText(getActivity(), "Please contact Acme support service", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String blocked = jsonObject.getString("blocked");

                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("ChangeEmailComplete 02");
                            }
                        }

                    } catch (Exception e1) {

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("ChangeEmailComplete 02");
                }
            }

            progressHelper.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }
    }

    /**
     * Fetches the account with an accountinfo request and uses Gson to map the reply to
     * AccountInforResponse. On result 0 it fills the name header, both name fields and the email
     * line, sets currentEmail so the email change can start, and saves the address as uEmail in
     * SaveUserDetails.
     */
    public class AccountInfoTask extends AsyncTask<Void, Void, Void> {
        String response, username;
        String uuid, domain;

        public AccountInfoTask(String username, String uuid, String domain) {
            this.username = username;
            this.domain = domain;
            this.uuid = uuid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient accountInfoApi = new ApiClient();

            try {
                response = accountInfoApi.sendRequest(domain, new HashMap<String, String>() {
                    {
                        put("method", "accountinfo");
                        put("returnformat", "json");
                        put("username", username);
                        put("uuid", uuid);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (response != null) {

                try {

                    // Gson parse errors, and a null result field, fall into the broad catch below,
                    // which then tries the blocked check.
                    AccountInforResponse accountInformation = new Gson().fromJson(response, AccountInforResponse.class);

                    if (accountInformation != null && accountInformation.getResult().equals("0")) {
                        String firstname = "", lastName = "";

                        if (accountInformation.getFirstname() != null) {
                            firstname = accountInformation.getFirstname();
                        }

                        if (accountInformation.getLastname() != null) {
                            lastName = accountInformation.getLastname();
                        }

                        if (accountInformation.getEmail() != null) {
                            // A missing email becomes an empty string, so currentEmail is non-null
                            // after any successful lookup.
                            currentEmail = accountInformation.getEmail();
                        } else {
                            currentEmail = "";
                        }

                        String fnString = firstname;
                        String lastnameString = lastName;

                        // Same cleaning as the name update; for example a stored first name of Jo
                        // Ann is shown as Jo.
                        String tempFirstName = firstname.trim().replaceAll("[^\\w ]", "");
                        String[] spciliListArrFirstName = tempFirstName.split("\\s+");

                        String tempLastName = lastnameString.trim().replaceAll("[^\\w ]", "");
                        String[] spciliListArrLastName = tempLastName.split("\\s+");


                        if (spciliListArrFirstName.length > 0) {
                            fnString = spciliListArrFirstName[0];
                        }
                        if (spciliListArrLastName.length > 0) {
                            lastnameString = spciliListArrLastName[0];
                        }

                        // The header is left unchanged only when both cleaned names are empty; if
                        // just one exists, the header shows it beside a single space.
                        if ((!fnString.equals("")) || (!lastnameString.equals(""))) {
                            userName.setText(fnString + " " + lastnameString);
                        }
                        firstnameTxt.setText(fnString);
                        lastnameTxt.setText(lastnameString);
                        // Shows the email exactly as returned, not the empty-string fallback kept
                        // in currentEmail.
                        txtUserEmail.setText(accountInformation.getEmail());
                        if (mProfileUpdateFragment != null) {
                            if (getActivity() != null) {
                                SharedPreferences preferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("uEmail", accountInformation.getEmail());
                                editor.apply();
                            }
                        }
                    } else {
                        // A null parse result or a non-zero result only shows this toast.
                        Toast.makeText(getActivity(), "User service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        String blocked = jsonObject.getString("blocked");

                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("AccountInfor");
                            }
                        }
                    } catch (Exception e1) {

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("AccountInfor");
                }
            }

            // Reached on every path through onPostExecute, so the dialog from onPreExecute is
            // dismissed whatever the reply.
            progressHelper.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }
    }
}
