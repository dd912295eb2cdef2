/*
 * Shows the screen for a call the user has placed that has not connected yet. On resume it finds
 * that call in the core, fills in the callee's name and either a picture or an initial, and offers
 * mute, speaker and hang-up controls. A core listener, created in onCreate, added in onResume and
 * removed in onPause, watches state changes. On Connected it hands over to LinphoneActivity's
 * in-call screen, and on error reasons it shows a toast and ends the call. The hang-up, error and
 * back/home paths all terminate the call, clear the session's in-call flag, write a preference
 * marker and finish.
 */
package org.lanvolia.call;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.sip.contact.ContactLookup;

import session.UserSession;

import java.io.IOException;
import java.util.ArrayList;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Reason;
import org.linphone.mediastream.Log;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.LinphoneService;
import org.lanvolia.R;
import org.lanvolia.RoundedImageView;
import org.lanvolia.receivers.BluetoothManager;
import org.lanvolia.utils.LinphoneGenericActivity;
import org.lanvolia.utils.StringUtils;

/**
 * Click handling covers only the mic, speaker and hang-up buttons, whose listeners are set in
 * onCreate; the audio route button gets no listener here.
 */
public class CallOutgoingActivity extends LinphoneGenericActivity
        implements View.OnClickListener {
    /**
     * Local toggle state that drives the button icons; onCreate resets both to false, and neither
     * is read back from the core.
     */
    private boolean speakerOn;
    private boolean micMuted;
    private TextView contactName;
    RoundedImageView contactPicture;
    private TextView contactInitials;
    /**
     * Set in onResume by scanning the core's calls and stays null until then; endCall, onKeyDown
     * and the Connected check in the listener all use it.
     */
    private Call outgoingCall;
    private ImageView speakerButton, microButton, hangUpButton, audioRouteButton;
    /**
     * Receives core events only between onResume (addListener) and onPause (removeListener), so
     * state changes while the screen is hidden are not seen.
     */
    private CoreListenerStub coreListener;

    /**
     * Builds a list of only the permissions not yet granted and requests them with request code 0,
     * which onRequestPermissionsResult then handles. BLUETOOTH_CONNECT is checked only on API 31
     * and above, and CAMERA only when the session enables video calls or video preview. If the
     * list is empty, no request is made.
     */
    private void requestCallPermissions() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        // Despite its name, permissionsCamera holds the RECORD_AUDIO check and permissionsCamera1
        // holds the CAMERA check.
        int permissionsCamera = getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName());
        int permissionsCamera1 = getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName());

        if (Build.VERSION.SDK_INT >= 31) {
            int permissionsBt = getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_CONNECT, getPackageName());
            if (permissionsBt != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        if (permissionsCamera != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }

        // Camera
        if (UserSession.getInstance().isVideoCallEnabled() || UserSession.getInstance().isVideoPreviewEnabled()) {
            if (permissionsCamera1 != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }
        }

        if (permissionsToRequest.size() > 0) {
            String[] permissions = new String[permissionsToRequest.size()];
            permissions = permissionsToRequest.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    /**
     * Ends the call in a fixed order: terminate it in the core, ask LinphoneActivity (if it
     * exists) to clean up after 1000 ms, clear the session's in-call flag, write the failure
     * marker, then close this screen. The hang-up button and every error branch of the listener
     * use it.
     */
    private void endCall() {
        CoreHolder.getCore().terminateCall(outgoingCall);
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().scheduleCallCleanup(1000);
        }
        stopCallSession(false);
        recordFirstCallFailure();
        finish();
    }

    /**
     * Inflates the custom R.layout.toast layout, puts the message in it and shows it centred;
     * toastLength is passed straight to Toast, e.g. Toast.LENGTH_SHORT.
     */
    private void showToast(String msg, int toastLength) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toastRoot));
        TextView text = (TextView) layout.findViewById(R.id.toastMessage);
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(toastLength);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Writes "run" under checkFirstCall_Fail in the "UpdateBalanceOk" preferences; apply() saves
     * in the background. It runs on every ending path here, including a normal user hang-up.
     */
    public void recordFirstCallFailure() { //records that the first call didn't succeed
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
        sharedPrefEd.putString("checkFirstCall_Fail", "run");
        sharedPrefEd.apply();
    }

    /**
     * Passes the flag to UserSession and then refreshes the service's call state manager so it
     * reads the new value; every caller in this class passes false.
     */
    public void stopCallSession(boolean phoneNotInCall) {
        UserSession.getInstance().setPhoneNotInCall(phoneNotInCall);

        LinphoneService.getInstance().getCallStateManager().refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.micro) {
            // Flip first, then sync icon, selected state and the core; the core's mic is enabled
            // exactly when micMuted is false.
            micMuted = !micMuted;
            if (micMuted) {
                microButton.setImageResource(R.drawable.micro_off_default);
            } else {
                microButton.setImageResource(R.drawable.micro_on);
            }
            microButton.setSelected(micMuted);
            CoreHolder.getCore().enableMic(!micMuted);
        }

        if (id == R.id.speaker) {
            speakerOn = !speakerOn;
            if (speakerOn) {
                speakerButton.setImageResource(R.drawable.speaker_on_default);
            } else {
                speakerButton.setImageResource(R.drawable.speaker_off);
            }
            speakerButton.setSelected(speakerOn);
            // The speaker change reaches the core only while LinphoneActivity exists; otherwise
            // just the icon changes.
            if (LinphoneActivity.isInstantiated()) {
                CoreHolder.getInstance().enableSpeaker(speakerOn);
            }
        }


        if (id == R.id.outgoing_hang_up) {
            //flag in shared preferences that the balance should be updated
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
            // Only the hang-up button writes setToUpdate, and it does so before endCall; the error
            // and key paths write only endCall's own marker.
            sharedPrefEd.putString("setToUpdate", "updateNow");
            sharedPrefEd.apply();
            endCall();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class sets redirecting, all view and listener setup below is skipped.
        if (redirecting) {
            return;
        }

        if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.call_outgoing_2);

        // Cancels the countdown timer that LinphoneActivity holds statically, if one is pending,
        // before this screen takes over.
        if (LinphoneActivity.isInstantiated()) {
            if (LinphoneActivity.countDownTimer != null) {
                LinphoneActivity.countDownTimer.cancel();
            }
        }

        contactName = findViewById(R.id.contact_name);

        micMuted = false;
        speakerOn = false;

        contactPicture = findViewById(R.id.contact_picture);
        contactInitials = findViewById(R.id.contact_pic_noName);

        microButton = findViewById(R.id.micro);
        microButton.setOnClickListener(this);
        speakerButton = findViewById(R.id.speaker);
        speakerButton.setOnClickListener(this);
        audioRouteButton = findViewById(R.id.audio_route);
        hangUpButton = findViewById(R.id.outgoing_hang_up);
        hangUpButton.setOnClickListener(this);

        // With a Bluetooth headset the audio route button replaces the speaker button. The catch
        // covers layouts without these views, where findViewById returns null.
        if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            try {
                audioRouteButton.setVisibility(View.VISIBLE);
                if (LinphoneActivity.isInstantiated()) {
                    // speakerOn was just set to false, so this turns the speaker off in the core.
                    CoreHolder.getInstance().enableSpeaker(speakerOn);
                }
                speakerButton.setVisibility (View.GONE);
            } catch (NullPointerException npe) {
                Log.e("Bluetooth: Audio routes menu disabled on tablets for now (2)");
            }
        } else {
            try {
                audioRouteButton.setVisibility(View.GONE);
                speakerButton.setVisibility (View.VISIBLE);
            } catch (NullPointerException npe) {
                Log.e("Bluetooth: Audio routes menu disabled on tablets for now (3)");
            }
        }

        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {

                // Only the tracked outgoing call moves to the in-call screen when connected. If
                // LinphoneActivity does not exist, the method returns without finishing, so this
                // screen stays open.
                if (call == outgoingCall && Call.State.Connected == state) {
                    if (!LinphoneActivity.isInstantiated()) {
                        return;
                    }
                    LinphoneActivity.instance().showInCallScreen();
                    finish();
                    return;
                } else if (state == Call.State.Error) {
                    if (call.getErrorInfo().getReason() == Reason.Declined) {
                        showToast(getString(R.string.error_call_declined), Toast.LENGTH_SHORT);
                        endCall();
                    } else if (call.getErrorInfo().getReason() == Reason.NotFound) {
                        showToast(getString(R.string.error_user_not_found), Toast.LENGTH_SHORT);
                        endCall();
                    } else if (call.getErrorInfo().getReason() == Reason.NotAcceptable) {
                        showToast(getString(R.string.error_incompatible_media), Toast.LENGTH_SHORT);
                        endCall();
                    } else if (call.getErrorInfo().getReason() == Reason.Busy) {
                        showToast(getString(R.string.error_user_busy), Toast.LENGTH_SHORT);
                        endCall();
                    } else {
                        // For other reasons with a null message nothing is done here, and only the
                        // call-count check below can close the screen.
                        if(message!=null) {
                            //stop session if insufficient balance error
                            if (message.equals("Insufficient Balance")) {

                                // Reads the stored balance. The "N/A" default means none is
                                // stored, and then neither the dialog nor the toast appears. For
                                // example, "0.05" parses to 0.05, which is 0.1 or less, so the
                                // low-balance dialog opens; "2.50" shows the toast instead. A
                                // parse failure is ignored, and endCall still runs.
                                SharedPreferences sharedPrefBal = getSharedPreferences("BalanceAmount", Context.MODE_PRIVATE);
                                String curBal = sharedPrefBal.getString("saveAmount", "N/A");
                                if (!curBal.equals("N/A")) {
                                    try {
                                        Double newBal = Double.parseDouble(curBal);
                                        if (newBal <= 0.1) {
                                            LinphoneActivity.instance().showLowBalanceDialog();
                                        } else {
                                            showToast("Insufficient Balance", Toast.LENGTH_SHORT);
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                            } else {
                                showToast(message, Toast.LENGTH_SHORT);
                            }
                            endCall();
                        }
                    }

                } else if (state == Call.State.End) {
                    // An End state with reason Declined gets the same toast and end steps as the
                    // matching error case.
                    if (call.getErrorInfo().getReason() == Reason.Declined) {
                        showToast(getString(R.string.error_call_declined), Toast.LENGTH_SHORT);
                        endCall();
                    }
                }
                // Runs after every state change, including ones not matched above. Once the core
                // holds no calls, this screen closes.
                if (CoreHolder.getCore().getCallsNb() == 0) {
                    finish();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home, while the core exists, runs endCall's steps without the scheduled cleanup.
        // The event still goes on to super.
        if (CoreHolder.isInstantiated() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            CoreHolder.getCore().terminateCall(outgoingCall);
            stopCallSession(false);
            recordFirstCallFailure();
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onPause() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            // Pairs with addListener in onResume, so events stop arriving once the screen is
            // paused.
            core.removeListener(coreListener);
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // permissions and grantResults are read in parallel by index. A granted camera permission
        // reloads the camera device list.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    StringUtils.reloadCameraDevices();
                }
            }
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and above, any result for BLUETOOTH_CONNECT, granted or not, re-checks
                // for a headset and swaps the route and speaker buttons to match. With a headset,
                // audio is also routed to Bluetooth. A missing view's exception is ignored.
                if (permissions[i].equals(Manifest.permission.BLUETOOTH_CONNECT)) {
                    boolean bluetoothActive = BluetoothManager.getInstance().isBluetoothHeadsetAvailable();
                    try {
                        if (bluetoothActive) {
                            audioRouteButton.setVisibility(View.VISIBLE);
                            speakerButton.setVisibility(View.GONE);
                            BluetoothManager.getInstance().routeAudioToBluetooth(); //trigger audio route switch to bluetooth if available
                        } else {
                            audioRouteButton.setVisibility(View.GONE);
                            speakerButton.setVisibility(View.VISIBLE);
                        }
                    } catch (NullPointerException npe) {
                    }
                    }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Core core = CoreHolder.getCore();
        if (core != null) {
            // The listener is added before the scan below, so state changes after the screen is
            // visible reach it.
            core.addListener(coreListener);
        }
        Bitmap bm = null;

        // Scans the calls in core order and stops at the first one in an outgoing state (Init,
        // Progress, Ringing or EarlyMedia). If a StreamsRunning call comes first, the in-call
        // screen opens instead.
        outgoingCall = null;
        if (CoreHolder.getCore() != null) {
            for (Call call : CoreHolder.getCore().getCalls()) {
                Call.State cstate = call.getState();

                if (Call.State.OutgoingInit == cstate
                        || Call.State.OutgoingProgress == cstate
                        || Call.State.OutgoingRinging == cstate
                        || Call.State.OutgoingEarlyMedia == cstate) {

                    outgoingCall = call;
                    break;
                } else if (Call.State.StreamsRunning == cstate) {

                    if (!LinphoneActivity.isInstantiated()) {
                        return;
                    }
                    LinphoneActivity.instance().showInCallScreen();
                    finish();
                    return;
                }
            }
        }
        // With no outgoing call there is nothing to show, so the screen closes.
        if (outgoingCall == null) {
            org.linphone.core.tools.Log.e("Couldn't find outgoing call");
            finish();
            return;
        }
        Address remote = outgoingCall.getRemoteAddress();
        String contactNm = (remote.asString());
        String actualName="";

        // permissionsCamera here holds the READ_CONTACTS check. Without that permission the name
        // comes from the address text alone: "sip:12%2034@host" takes the part between ':' and
        // '@', "12%2034", and removing "%20" gives "1234".
        int permissionsCamera = getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getPackageName());
        if(permissionsCamera != PackageManager.PERMISSION_GRANTED) {
            if(contactNm.contains("sip:") || contactNm.contains("@")) {
                String paddedAcc = (contactNm).substring((contactNm.indexOf(":")+1), contactNm.indexOf("@"));
                if(paddedAcc.contains("%20")) {
                    String padAcc = paddedAcc.replace("%20", "");
                    actualName = padAcc;
                } else {
                    actualName = paddedAcc;
                }
            } else {
                actualName = contactNm;
            }
            contactName.setText(actualName);
            contactPicture.setVisibility(View.GONE);
            contactInitials.setVisibility(View.VISIBLE);

            ContactLookup ctlookup = new ContactLookup();
            ShapeDrawable tmp1 = new ShapeDrawable();
            tmp1.setShape(new OvalShape());
            // Without contacts access the avatar colour is always getAvatarColor(31), and the
            // initial is the first character of "IIII", so it shows "I".
            tmp1.getPaint().setColor(Color.parseColor(ctlookup.getAvatarColor(31))); //color
            contactInitials.setBackgroundDrawable(tmp1);
            contactInitials.setText(String.valueOf("IIII".charAt(0)).toUpperCase());   //initials
        } else {
            ContactLookup ctlookup = new ContactLookup();

            //get profile pic
            String picUrl = "no_pic";
            // contactDt is null when the username is not among imported contacts. Otherwise it
            // holds the contact name, then the marker "picUrl", then the picture URI or "no_pic".
            String contactDt = ctlookup.findContactPhoto((remote.getUsername()), CallOutgoingActivity.this);

            String actualNm ="";
            if(contactDt==null) { //this contact is not in imported contacts, use the normal name
                // When the full address string has text, the bare username is shown; otherwise the
                // (empty) address string itself is used.
                if (StringUtils.hasText(contactNm)) {
                    contactName.setText((remote.getUsername()));
                } else {
                    contactName.setText(contactNm);
                }


                //profile picture
                contactPicture.setVisibility(View.GONE);
                contactInitials.setVisibility(View.VISIBLE);
                // contactDt is null in this branch, so the initial always comes from "IIII".
                if(contactDt==null) {
                    contactDt = "IIII";
                }
                ShapeDrawable tmp1 = new ShapeDrawable();
                tmp1.setShape(new OvalShape());
                tmp1.getPaint().setColor(Color.parseColor(ctlookup.getAvatarColor(31))); //color
                contactInitials.setBackgroundDrawable(tmp1);
                contactInitials.setText(String.valueOf(contactDt.charAt(0)).toUpperCase());   //initials
            } else {

                //get name
                picUrl  = contactDt.substring(contactDt.indexOf("picUrl")+6);
                actualNm = contactDt.substring(0, contactDt.indexOf("picUrl"));

                // The contact name is used only when the remote address carries a display name;
                // otherwise the full address string is shown.
                if (StringUtils.hasText(remote.getDisplayName())) {
                    contactName.setText(actualNm);
                } else {
                    contactName.setText(contactNm);
                }
                // End of get name


                if(!picUrl.equals("no_pic")) {
                    //profile picture
                    contactPicture.setVisibility(View.VISIBLE);
                    contactInitials.setVisibility(View.GONE);
                    try {
                        // If loading fails, bm stays null and no image is set, yet the picture
                        // view stays visible and the initials stay hidden.
                        bm = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(picUrl));
                    } catch (IOException e) {
                        bm = null;
                    }
                    if(bm!=null) {
                        contactPicture.setImageBitmap(bm);
                    }
                } else {
                    //default picture
                    contactPicture.setVisibility(View.GONE);
                    contactInitials.setVisibility(View.VISIBLE);
                    if(actualNm==null) {
                        actualNm = "VV";
                    }
                    ShapeDrawable tmp1 = new ShapeDrawable();
                    tmp1.setShape(new OvalShape());
                    // Here the colour is keyed by the name's length, so "Name" uses
                    // getAvatarColor(4), and its initial is "N".
                    tmp1.getPaint().setColor(Color.parseColor(ctlookup.getAvatarColor(actualNm.length()))); //color
                    contactInitials.setBackgroundDrawable(tmp1);
                    contactInitials.setText(String.valueOf(actualNm.charAt(0)).toUpperCase());   //initials
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible; already-granted permissions are left out of
        // the request.
        requestCallPermissions();
    }
}
