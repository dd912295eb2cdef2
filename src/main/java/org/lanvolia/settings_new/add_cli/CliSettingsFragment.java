/*
 * Shows the user's CLI numbers and lets them add one or switch the active one through a JSON API.
 * onCreateView reads the stored credentials and CLI state from SaveUserDetails, wires the list
 * adapter, and starts ViewCliTask, which posts method viewcli and fills the clis and activeFlags
 * lists. The adapter is given this fragment as its ResponseHandler, and onResult confirms the
 * chosen cli before running SetCliTask with method setcli. Both tasks write the shared response
 * field in the background and parse it on the main thread, showing the loader in between. The add
 * row opens AddCliDialog.
 */
package org.lanvolia.settings_new.add_cli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import app.styles.LoadingDialog;

public class CliSettingsFragment extends Fragment implements View.OnClickListener, ResponseHandler {
    private TextView backBtn, smsHint;
    private LinearLayout addCliLayout;
    private RecyclerView clisRecycler;
    private AdapterClis adapter;
    private ViewCliTask viewTask;
    private SetCliTask setTask;
    /**
     * Written from the background thread by whichever task ran last and read in that task's
     * onPostExecute, where null is treated as an unreachable network.
     */
    private String response;
    private String password;
    private String phoneNumber, androidId, activeCli;
    ArrayList<String> clis = new ArrayList<>();
    ArrayList<String> activeFlags = new ArrayList<>();
    /**
     * Created against the activity in onCreateView, shown in each task's onPreExecute, and
     * dismissed when a task finishes and on pause or stop.
     */
    private LoadingDialog loader = new LoadingDialog();

    /**
     * The request runs only after the user confirms, using the password, phone number and device
     * id loaded in onCreateView.
     */
    private void showConfirmDialog(final String cli) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm");
        builder.setMessage("Please confirm cli number before proceed +" + cli.replaceAll(" ", ""));

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                setTask = new SetCliTask(getActivity(), password, phoneNumber, cli, androidId);
                setTask.execute();
            }
        });

        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, so that check
     * short-circuits before isConnected is called.
     */
    public boolean isConnected2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onClick(View v) {
        // The gotSmsTxt view also uses this listener but matches neither id, so its taps are
        // handled only by the clickable span set in onCreateView.
        if (v.getId() == R.id.backToSettings) {
            LinphoneActivity.instance().displaySettings();
            LinphoneActivity.instance().clearBackStack();
        } else if (v.getId() == R.id.add_cli_layout) {
            // A new dialog is made for each tap, and init must run before show2 because show2
            // reads the dialog that init builds.
            AddCliDialog addCliDialog = new AddCliDialog();
            addCliDialog.init(getActivity());
            addCliDialog.show2();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_change_cli, container, false);
        loader.create(getActivity());
        backBtn = view.findViewById(R.id.backToSettings);backBtn.setOnClickListener(this);
        smsHint = view.findViewById(R.id.gotSmsTxt);smsHint.setOnClickListener(this);
        addCliLayout = view.findViewById(R.id.add_cli_layout);addCliLayout.setOnClickListener(this);
        // The add row stays hidden until ViewCliTask loads the list, which then shows it unless
        // restrictedMode is 1.
        addCliLayout.setVisibility(View.GONE);
        clisRecycler = view.findViewById(R.id.allClisRecycler);
        if(LinphoneActivity.restrictedMode == 1) {
            addCliLayout.setVisibility(View.GONE);
        }
        SharedPreferences mPref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        // N/A is the fallback for every missing key; for tempCliNum it means no verification is
        // pending.
        password = mPref.getString("uPassword", "N/A");
        phoneNumber = mPref.getString("mNumber", "N/A");
        activeCli = mPref.getString("activeCliNum", "N/A");
        String tempCli = mPref.getString("tempCliNum", "N/A");
        // The device's ANDROID_ID is sent as uuid with both requests.
        androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        adapter = new AdapterClis(getActivity(), phoneNumber, activeCli, clis,activeFlags, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        clisRecycler.setLayoutManager(layoutManager);
        clisRecycler.setAdapter(adapter);
        smsHint.setVisibility(View.GONE);
        // AddCliDialog sets tempCliNum on confirm, and SetCliTask resets it to N/A after a
        // successful change, so the hint shows after a number is submitted and hides again once a
        // change succeeds.
        if(!tempCli.equals("N/A")) {
            smsHint.setVisibility(View.VISIBLE);
            SpannableString ss = new SpannableString(Html.fromHtml("Got the Sms? Click here to verify"));
            ClickableSpan mySpannable = new ClickableSpan(){
                @Override
                public void onClick(View widget) {LinphoneActivity.instance().showCliVerification(1);}
            };

            // Offsets 13 to 19, with an exclusive end, cover "Click " in "Got the Sms? Click here
            // to verify": the space after "?" is index 12, "C" is 13 and the space after "Click"
            // is 18. LinkMovementMethod lets the span receive taps, and the transparent highlight
            // hides the press color.
            ss.setSpan(mySpannable, 13, 19,  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            smsHint.setMovementMethod(LinkMovementMethod.getInstance());
            smsHint.setText(ss);
            smsHint.setHighlightColor(Color.TRANSPARENT);
        } else {
            smsHint.setVisibility(View.GONE);
        }
        // With no connection, the list stays empty and the add row stays hidden.
        if (isConnected2(getActivity())) {
            viewTask = new ViewCliTask(getActivity(), password, phoneNumber, androidId);
            viewTask.execute();
        } else {
            Toast.makeText(getActivity(), "Check your connectivity", Toast.LENGTH_SHORT).show();
        }

        // The root view must be focusable and focused to receive key events. Back on key down
        // updates the navigation state, goes back and consumes the event, while any other key is
        // passed on.
        view.setFocusableInTouchMode(true);
        view.requestFocus();        // on back pressed...
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    LinphoneActivity.instance().updateNavigationState();LinphoneActivity.instance().goBack(); return true; } else { return false; }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the loader so it does not remain on screen after the fragment pauses while a
        // task is still running.
        loader.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // instance() is called only when isInstantiated reports that the activity singleton
        // exists.
        if (LinphoneActivity.isInstantiated())  LinphoneActivity.instance().updateNavigationState();
    }

    @Override
    public void onStop() {
        super.onStop();
        loader.dismiss();
    }

    @Override
    public void onResult(String cli) {
        showConfirmDialog(cli);
    }


    /**
     * The credentials and uuid are held in fields so the anonymous request map can read them on
     * the background thread.
     */
    public class ViewCliTask extends AsyncTask<Void, Void, Void> {
        String password, username, uuid;
        Activity activity;

        public ViewCliTask(Activity activity, String password, String username, String uuid) {
            this.activity = activity;
            this.password = password;
            this.username = username;
            this.uuid = uuid;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient request = new ApiClient();
            try {
                // Double-brace initialization builds the request parameters. An IOException is
                // printed and leaves response unchanged.
                response = request.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "viewcli");
                    put("password", password);
                    put("username", username);
                    put("uuid", uuid);
                    put("returnformat", "json");
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loader.dismiss();
            if (response != null) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // An error is detected by searching the re-serialized JSON for an error key,
                    // and its message is shown as a toast.
                    if (obj.toString().contains("\"error\":")) {
                        Toast.makeText(getActivity(), obj.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Clearing the lists in place rather than reassigning them keeps the same
                        // list objects that were handed to the adapter in onCreateView, so
                        // notifyDataSetChanged shows the new rows.
                        clis.removeAll(clis);
                        activeFlags.removeAll(activeFlags);
                        if(LinphoneActivity.restrictedMode == 1) {
                            addCliLayout.setVisibility(View.GONE);
                        } else addCliLayout.setVisibility(View.VISIBLE);

                        // Each element of Result adds one cli and its Active flag, so the two
                        // lists stay index-aligned: element 2 fills clis[2] and activeFlags[2].
                        JSONArray  jsonArr = obj.getJSONArray("Result");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsnobject = jsonArr.getJSONObject(i);
                           clis.add(jsnobject.getString("cli"));
                           activeFlags.add(jsnobject.getString("Active"));
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // Any failure above, such as a missing Result key, lands here. The body is
                    // parsed again and its blocked key checked: 1 opens the blocked-IP dialog, any
                    // other value shows nothing, and a missing key or unparseable body shows the
                    // toast when an activity is attached.
                    try {
                        JSONObject object = new JSONObject(response);
                        String blocked = object.getString("blocked");
                        if (blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) LinphoneActivity.instance().showBlockedIpDialog("viewcli");
                        }
                    } catch (Exception exception) {
                        if (getActivity() != null) Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A null response shows the network-unreachable dialog, tagged with the method
                // name.
                if(LinphoneActivity.isInstantiated()) LinphoneActivity.instance().showNetworkUnreachableDialog("viewcli");
            }
        }

        @Override
        protected void onPreExecute() {
            loader.show();
        }
    }

    /**
     * Uses the same request and error handling as ViewCliTask, and also sends the cli field as the
     * number to activate.
     */
    public class SetCliTask extends AsyncTask<Void, Void, Void> {
        String password, username, cli, uuid;
        Activity activity;

        public SetCliTask(Activity activity, String password, String username, String cli, String uuid) {
            this.activity = activity;
            this.password = password;
            this.username = username;
            this.cli = cli;
            this.uuid = uuid;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient request = new ApiClient();
            try {
                response = request.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "setcli");
                    put("password", password);
                    put("username", username);
                    put("cli", cli);
                    put("uuid", uuid);
                    put("returnformat", "json");
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loader.dismiss();
            if (response != null) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.toString().contains("\"error\":")) {
                        Toast.makeText(getActivity(), obj.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // A result of "0" means success: activeCliNum is stored and tempCliNum is
                        // reset to N/A, which hides the SMS hint the next time onCreateView runs,
                        // before CliChangedDoneActivity opens. Any other value asks the user to
                        // contact support.
                        String status = obj.getString("result");
                        if(status.equals("0")) {
                            SharedPreferences mPref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mPref.edit();
                            editor.putString("activeCliNum", cli);
                            editor.putString("tempCliNum", "N/A");
                            editor.apply();
                            Intent intent = new Intent(getActivity(), CliChangedDoneActivity.class);
                            startActivity(intent);
                        } else Toast.makeText(getActivity(), "Error. Please contact support", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Uses the same blocked-key fallback as ViewCliTask, tagged setcli.
                    try {
                        JSONObject object = new JSONObject(response);
                        String blocked = object.getString("blocked");
                        if (blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) LinphoneActivity.instance().showBlockedIpDialog("setcli");
                        }
                    } catch (Exception exception) {
                        if (getActivity() != null) Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if(LinphoneActivity.isInstantiated()) LinphoneActivity.instance().showNetworkUnreachableDialog("setcli");
            }
        }

        @Override
        protected void onPreExecute() {
            loader.show();
        }
    }
}
