/*
 * Fragment that logs a web session in by scanning a code whose text is a document id in the
 * Firestore collection "my-lanvolia". On view creation it parses the contact list, starts a
 * snapshot listener on the current user's logged-in session documents, and runs WebPasswordTask to
 * fetch a web password from the API. The listener switches between the scan layout and the
 * logged-device layout, collects session ids for logout and caches the web password in shared
 * preferences. Scanning starts only once the task has set webpass, and the scan result writes a
 * session document with login, device and contact data. The static instance field tells callbacks
 * whether the view still exists.
 */
package org.lanvolia.qr_scanner;

import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import app.styles.LoadingDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import ui.SuccessFailDialog;

import app.rates.CountryNameResolver;

import session.UserSession;

@Keep
public class QR_Scanner_for_myLanvolia extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; Firestore callbacks check it before
     * showing toasts or updating views, so results that arrive after the view is destroyed change
     * nothing visible.
     */
    public static QR_Scanner_for_myLanvolia mQr_scanner_for_myLanvolia;

    /**
     * Fallback used when no saved password exists; it is then sent to the API unchanged.
     */
    public static final String DEFAULT = "N/A";
    TextView scan_now, backToSettings;
    ImageView scan_icon;
    ImageView copyIcon;
    /**
     * Set by WebPasswordTask only when the API answers result "0". While it is null, scanCode
     * shows a toast instead of starting a scan. The value is also stored in each new session
     * document.
     */
    String webpass = null;
    LoadingDialog progressDialog;
    /**
     * Filled in onCreateView from the activity's most-used ISO codes and written to the session
     * document as "lanvoliaMostUsed".
     */
    ArrayList<String> tempConIsoCodes;
    /**
     * Raw entries of the form name + "#_@" + number, parsed into lanvoliaContactsList.
     */
    ArrayList<String> lanvoliaContacts;
    ArrayList<ContactDetailsModel> lanvoliaContactsList;
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    private ImageView btnAddScanAgain;
    private RelativeLayout layoutDisplayLoggedDevices;
    private LinearLayout layoutScanWithButton, logoutFromAllDevices;
    private TextView txtLastLoggedTime, txtLoggedPlatform;
    private String loggedSessionID = "";
    /**
     * Ids of every logged-in session document in the latest snapshot. Each event clears and
     * rebuilds the list, and logout deletes exactly these documents.
     */
    private final List<String> loggedSessionIDs = new ArrayList<>();
    /**
     * Kept so onDestroyView can stop the listener.
     */
    private ListenerRegistration snapshotListenerRegistration;


    /**
     * true shows only the scan layout; false shows the logged-device layout with the scan-again
     * button and hides the scan layout.
     */
    private void displayLayout(boolean notLogged) {
        if (notLogged) {
            layoutDisplayLoggedDevices.setVisibility(View.GONE);
            btnAddScanAgain.setVisibility(View.GONE);
            layoutScanWithButton.setVisibility(View.VISIBLE);
        } else {
            layoutDisplayLoggedDevices.setVisibility(View.VISIBLE);
            btnAddScanAgain.setVisibility(View.VISIBLE);
            layoutScanWithButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a confirm dialog whose OK button deletes every id in loggedSessionIDs in one Firestore
     * write batch, so all the deletes apply together or none do. Once the documents are gone, the
     * snapshot listener receives an empty result and switches back to the scan layout.
     */
    private void logoutFromAllDevices() {
        final Dialog dialog = LinphoneActivity.instance().createConfirmDialog("Are you sure you want to log " +
                "out from all " + "device?");
        Button ok = (Button) dialog.findViewById(R.id.dialog_delete_button);
        Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel_button);
        ok.setText("Logout");
        ok.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no known sessions, OK only closes the dialog and shows no toast.
                if (!loggedSessionIDs.isEmpty()) {
                    WriteBatch batch = db.batch();
                    for (String sessionID : loggedSessionIDs) {
                        batch.delete(db.collection("my-lanvolia").document(sessionID));
                    }
                    batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Toast.makeText(getActivity(), "Logout success!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "Logout Failed!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
                // Runs right after the commit starts, without waiting for it; the success or
                // failure toast appears later.
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Counts each element in a HashMap, then keeps the entry with the highest count. Example: [a,
     * b, a] gives a=2, b=1 and returns a. Only a strictly greater count replaces the current best,
     * so ties go to whichever entry the HashMap yields first. The list must not be empty, because
     * with no entries max stays null.
     */
    public static <T> T mostCommon(List<T> list) {
        Map<T, Integer> map = new HashMap<>();

        for (T t : list) {
            Integer val = map.get(t);
            map.put(t, val == null ? 1 : val + 1);
        }

        Map.Entry<T, Integer> max = null;

        for (Map.Entry<T, Integer> e : map.entrySet()) {
            if (max == null || e.getValue() > max.getValue())
                max = e;
        }

        return max.getKey();
    }

    private void scanCode() {
        // webpass must already be fetched, because the scan result handler writes it into the
        // session document.
        if (webpass == null) {
            Toast.makeText(getActivity(), "Please try again later..", Toast.LENGTH_LONG).show();
            return;
        }
        IntentIntegrator qrCodeIntent = new IntentIntegrator(getActivity());    //create intent to scan barcode
        // forFragment sends the scan result to this fragment's onActivityResult instead of the
        // activity's.
        qrCodeIntent = IntentIntegrator.forFragment(this);
        qrCodeIntent.setCaptureActivity(Capture.class);
        // Only the decoded text is needed, so no barcode image is returned.
        qrCodeIntent.setBarcodeImageEnabled(false);
        // Any barcode format is accepted; the content is checked in onActivityResult.
        qrCodeIntent.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        qrCodeIntent.setPrompt("Scanning Code");    //custom prompt message
        qrCodeIntent.initiateScan();

    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetworkInfo() != null &&
                connectivity.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // Returns null for results that did not come from the scanner, and those go to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {   //check for null
            // Null contents means the scan ended without a code, for example when the user
            // cancelled.
            if (scanResult.getContents() != null) {
                String sessionId = scanResult.getContents();
                // The scanned text becomes a Firestore document id, so it is rejected when it is
                // empty, contains "/" (which would make it a path), or is "." or "..", none of
                // which Firestore accepts as ids.
                if (sessionId.isEmpty() || sessionId.contains("/")
                        || sessionId.equals(".") || sessionId.equals("..")) {
                    if (mQr_scanner_for_myLanvolia != null && getActivity() != null) {
                        Toast.makeText(getActivity(), "Login Failed", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Stays null when the package lookup fails.
                PackageInfo pInfo = null;
                try {
                    pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                // The batch holds a single set, which replaces the whole document with docData.
                WriteBatch batch = db.batch();
                Map<String, Object> docData = new HashMap<>();
                docData.put("isLoggedIn", true);
                // The stored Date comes back as a Firestore Timestamp, which is why the snapshot
                // listener casts loginTimeStamp to Timestamp.
                docData.put("loginTimeStamp", new Date());
                // username together with isLoggedIn true matches the snapshot listener's query, so
                // the new document makes the fragment switch to the logged-device layout.
                String currentUserId = UserSession.getInstance().getAccountUsername(0);
                docData.put("username", currentUserId);
                // The same ANDROID_ID value is sent as uuid to the web password API.
                String deviceID = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                docData.put("uuid", deviceID);
                docData.put("webPassword", webpass);
                docData.put("lanvoliaDeviceOs", "Android-" +
                        Build.VERSION.RELEASE);
                docData.put("lanvoliaDeviceModel",
                        Build.MANUFACTURER + "-" + Build.MODEL);
                docData.put("lanvoliaAppVersion", pInfo.versionName);
                docData.put("lanvoliaMostUsed", tempConIsoCodes);
                // Each ContactDetailsModel is stored as a map with conName and conNumber fields.
                docData.put("lanvoliaContacts", lanvoliaContactsList);
                DocumentReference collectionRef =
                        db.collection("my-lanvolia").document(sessionId);
                batch.set(collectionRef, docData);
                Task<Void> commitTask = batch.commit();
                // Toasts appear only while the view still exists.
                commitTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            if (mQr_scanner_for_myLanvolia != null) {
                                Toast.makeText(getActivity(), "Login Success!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (mQr_scanner_for_myLanvolia != null) {
                                Toast.makeText(getActivity(), "Login Failed", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            } else {   //null scan result
                if (mQr_scanner_for_myLanvolia != null && getActivity() != null) {
                    Toast.makeText(getActivity(), "Please try again later..", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * scan_now, scan_icon and the scan-again button all start a scan. Back-to-settings dismisses
     * the loading dialog before it navigates. The copy icon puts the fixed web app address on the
     * clipboard.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.scan_now) {
            scanCode();
        } else if (view.getId() == R.id.scan_icon) {
            scanCode();
        } else if (view.getId() == R.id.backToSettings) {
            progressDialog.dismiss();
            LinphoneActivity.instance().displaySettings();
            LinphoneActivity.instance().updateNavigationState();
        } else if (view.getId() == R.id.imgBtn_add_scan_again) {
            scanCode();
        } else if (view.getId() == R.id.logout_now) {
            logoutFromAllDevices();
        } else if (view.getId() == R.id.copyIcon) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label",
                    "https://webapp.example");
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), "URL copied", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.qr_scanner, container, false);
        // Set before the snapshot listener is registered, so the first event already passes the
        // instance checks.
        mQr_scanner_for_myLanvolia = this;
        scan_now = (TextView) v.findViewById(R.id.scan_now);
        scan_now.setOnClickListener(this);

        backToSettings = (TextView) v.findViewById(R.id.backToSettings);
        backToSettings.setOnClickListener(this);

        btnAddScanAgain = (ImageView) v.findViewById(R.id.imgBtn_add_scan_again);
        btnAddScanAgain.setOnClickListener(this);

        scan_icon = (ImageView) v.findViewById(R.id.scan_icon);
        scan_icon.setOnClickListener(this);

        layoutDisplayLoggedDevices = v.findViewById(R.id.layout_display_logged_devices);
        layoutScanWithButton = v.findViewById(R.id.layout_scan_with_button);

        txtLastLoggedTime = v.findViewById(R.id.txt_last_logged_time);
        txtLoggedPlatform = v.findViewById(R.id.txt_logged_platform);

        logoutFromAllDevices = v.findViewById(R.id.logout_now);
        logoutFromAllDevices.setOnClickListener(this);

        // Fresh lists each time the view is created, so data from earlier views does not pile up.
        tempConIsoCodes = new ArrayList<>();
        lanvoliaContacts = new ArrayList<>();
        lanvoliaContactsList = new ArrayList<>();

        copyIcon = v.findViewById(R.id.copyIcon);
        copyIcon.setOnClickListener(this);

        lanvoliaContacts =
                new CountryNameResolver(getActivity()).getContactEntries(getActivity());//get lanvolia contact number list

        if (lanvoliaContacts != null && !lanvoliaContacts.isEmpty()) { //checking list is  null or empty
            for (String lanvoliaContactStr : lanvoliaContacts) {
                ContactDetailsModel contactDetailsModel = new ContactDetailsModel();
                String name = "";
                String number = "";
                // Each entry must contain the separator. Example: "Ann#_@+15550100" gives name
                // "Ann" and number "+15550100"; the +3 skips the three-character "#_@".
                name = lanvoliaContactStr.substring(0, lanvoliaContactStr.indexOf("#_@"));//splitting name
                // of the contacts
                number = lanvoliaContactStr.substring(lanvoliaContactStr.indexOf("#_@") + 3);

                if (name.equals("")) {
                    name = "";
                }
                contactDetailsModel.setConName(name);

                if (number.equals("")) {
                    number = "";
                }
                contactDetailsModel.setConNumber(number);
                lanvoliaContactsList.add(contactDetailsModel);
            }
        }

        // WebPasswordTask shows it in onPreExecute and dismisses it in onPostExecute; it is also
        // dismissed when offline and on back-to-settings.
        progressDialog = new LoadingDialog(getActivity());

        // Matches the documents that onActivityResult writes for the current user.
        Query query =
                db.collection("my-lanvolia").
                        whereEqualTo("username", UserSession.getInstance().getAccountUsername(0)).
                        whereEqualTo("isLoggedIn", true);

        final SharedPreferences.Editor editor =
                getActivity().getSharedPreferences("SHARED_PREF_NEW_WEB_PASSWORD",
                        Context.MODE_PRIVATE).edit();
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences("SHARED_PREF_NEW_WEB_PASSWORD",
                        Context.MODE_PRIVATE);
        // Fires once with the current result and again on every change. Events that carry an error
        // are ignored, so the layout stays as it was.
        snapshotListenerRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots,
                                @Nullable FirebaseFirestoreException e) {
                if (e == null) {
                    loggedSessionIDs.clear();
                    if (!queryDocumentSnapshots.isEmpty()) {
                        displayLayout(false);
                        // With several sessions, the date, platform and stored password each end
                        // up with the values of the last document iterated.
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            Timestamp loggedTime = (Timestamp) document.get("loginTimeStamp");
                            Date dateTime = loggedTime.toDate();
                            // Formats only the date, not the time of day, in the default locale's
                            // FULL style.
                            String strDate = DateFormat.getDateInstance(DateFormat.FULL).format(dateTime);
                            if (mQr_scanner_for_myLanvolia != null) {
                                loggedSessionID = document.getId();
                                loggedSessionIDs.add(document.getId());
                                txtLastLoggedTime.setText(strDate);
                                txtLoggedPlatform.setText(document.get("lanvoliaDeviceOs").toString());

                                // Store the new web password in shared preferences
                                editor.putString("NEW_WEB_PASSWORD",
                                        Objects.requireNonNull(document.get("webPassword")).toString());
                                // apply writes to disk asynchronously.
                                editor.apply();
                            }
                        }

                    } else {
                        // No logged-in session is left, so the stored web password is reset to an
                        // empty string and the scan layout is shown.
                        if (mQr_scanner_for_myLanvolia != null) {
                            // No logged-in session, so clear the stored web password
                            editor.putString("NEW_WEB_PASSWORD", "");
                            editor.apply();

                            displayLayout(true);
                        }
                    }
                }
            }
        });


        if (isNetworkAvailable(QR_Scanner_for_myLanvolia.this.getActivity())) {
            // Uses the activity's cached ISO code list when it exists; otherwise asks the activity
            // to load it.
            if (LinphoneActivity.mostUsedIsoCodes != null){
                tempConIsoCodes.addAll(LinphoneActivity.mostUsedIsoCodes);
            }
            else{
                tempConIsoCodes.addAll(LinphoneActivity.instance().loadMostUsedIsoCodes(LinphoneActivity.mostUsedIsoCodes));
            }

            SharedPreferences sharedPref =
                    QR_Scanner_for_myLanvolia.this.getActivity().getSharedPreferences("SaveUserDetails",
                            Context.MODE_PRIVATE); //get shared preferences
            // Login password saved under "uPassword" in "SaveUserDetails", or DEFAULT if missing.
            String password = sharedPref.getString("uPassword", DEFAULT);//restore saved password
            new WebPasswordTask(UserSession.getInstance().getAccountUsername(0), Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID), password).execute();

        } else {
            Toast.makeText(getActivity(), "Check your connectivity!", Toast.LENGTH_SHORT).show();
            // Dismisses a dialog that was never shown here, since the task that shows it does not
            // start when offline.
            progressDialog.dismiss();
        }

        // The view needs focus to receive key events for the back handling below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();


        v.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one back press does not navigate twice through
                // both its down and up events.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {    //Only in case of down action
                    //call the back action
                    switch (keyCode) {
                        // Refreshes the navigation state, goes back and consumes the event.
                        case KeyEvent.KEYCODE_BACK:
                            LinphoneActivity.instance().updateNavigationState();
                            LinphoneActivity.instance().goBack();
                            return true;
                        default:
                            break;
                    }

                    return false;

                } else {
                    return false;
                }

            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the registration stops further snapshot events from reaching views that no
        // longer exist.
        if (snapshotListenerRegistration != null) {
            snapshotListenerRegistration.remove();
            snapshotListenerRegistration = null;
        }
        // Cleared so pending Firestore callbacks skip their toasts and view updates.
        mQr_scanner_for_myLanvolia = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks that the activity exists before using its static instance.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }
    }


    /**
     * onPreExecute shows the loading dialog and onPostExecute parses the reply, both on the UI
     * thread, while doInBackground posts the request off it. As an inner class it sets the
     * fragment's webpass and enables scan_now.
     */
    public class WebPasswordTask extends AsyncTask<Void, Void, Void> {

        /**
         * result stays null when the request throws IOException.
         */
        String username, uuid, password, result;

        public WebPasswordTask(String username, String uuid, String password) {
            this.username = username;
            this.uuid = uuid;
            this.password = password;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient webRequestSender = new ApiClient();
            try {
                // Posts method=webpassword with username, uuid, password and returnformat=json to
                // the activity's API URL.
                result = webRequestSender.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "webpassword");
                    put("username", username);
                    put("uuid", uuid);
                    put("password", password);
                    put("returnformat", "json");//adding arguments to the request
                }});
            } catch (IOException e) {
                // result stays null, which onPostExecute reports as an unreachable network.
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void webPasswordReqs) {//after the request
            // Dismisses the loading dialog first, whatever the outcome.
            progressDialog.dismiss();
            if (result != null) {
                JSONObject webPasswordJsonObj = null;
                try {
                    webPasswordJsonObj = new JSONObject(result);
                    String webPasswordResult = webPasswordJsonObj.getString("result");

                    // "0" means success and carries the password; "1" means the user is unknown.
                    // Any other value does nothing.
                    if (webPasswordResult.equals("0")) {
                        webpass = webPasswordJsonObj.getString("password");

                        scan_now.setEnabled(true); //setting enable button
                    } else if (webPasswordResult.equals("1")) {
                        SuccessFailDialog successFailDialog = new SuccessFailDialog();
                        successFailDialog.create(getActivity(), "Error!!", "This user not exist " +
                                        "in " +
                                        "the system"
                                , "TRY AGAIN", "#E62E34", 0);
                        successFailDialog.show();
                    }
                } catch (JSONException e) {
                    // Runs when the reply is not JSON or lacks "result" or "password". It parses
                    // the reply again and shows the blocked-IP dialog only when "blocked" equals
                    // "1"; if that also fails, a toast is shown.
                    try {
                        JSONObject jsonObjectGet = new JSONObject(result);
                        String responseMsg = jsonObjectGet.getString("blocked");
                        if (responseMsg.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("WebLogin 02");
                            }
                        }

                    } catch (Exception e2) {
                        if (getActivity() != null) {
                            // The duration 0 equals Toast.LENGTH_SHORT.
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }

                }

            } else {
                // No reply at all is shown as an unreachable network.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("WebLogin 02");
                }
            }

        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

    }


}
