/*
 * Lets the user redeem a recharge coupon code. Tapping the enter button reads the saved account
 * password, starts CouponSubmitTask and disables the button until the reply arrives; the task's
 * onPostExecute parses the "pin" reply, shows a success or failure dialog and records the outcome
 * in resultState. resultState then decides what back navigation does: after a success it returns
 * to the dialer, otherwise BackMessageDialog asks before leaving. The task writes its reply into
 * the fragment's pinResponse field and uses the fragment's progressHelper, which onClick creates
 * just before starting it.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.styles.LoadingDialog;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;

import session.UserSession;

import ui.SuccessFailDialog;

import app.account.FragmentType;

public class CouponFragment extends Fragment implements View.OnClickListener {

    EditText couponCode;
    String lastCode = "";
    TextView enterCodeButton, backToContactButton;
    private LayoutInflater inflater;
    ViewGroup couponNumberLayout;
    /**
     * resultState is "no" until a reply arrives, "yes" after a successful redemption and
     * "goToCoupon" after any rejected code; onClick and both back-key listeners branch on it.
     */
    String resultState = "no", lastAmount = "";
    ViewGroup resultLayout;
    TextView successMessage, backToDialerButton;
    /**
     * Written on the background thread by CouponSubmitTask and read in its onPostExecute.
     */
    String pinResponse = "";
    LoadingDialog progressHelper;

    /**
     * Returns true only when an active network exists and is connected; with no active network it
     * returns false rather than throwing.
     */
    public boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        return ((connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()));

    }

    /**
     * Posts the coupon code with the account credentials to the API's "pin" method off the main
     * thread; progressHelper must be non-null before execute, and onClick makes sure of that by
     * creating it first.
     */
    public class CouponSubmitTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String code;
        String username;
        View view;
        String password;

        public CouponSubmitTask(Context context, String code, String username, View view, String password) {
            this.context = context;
            this.code = code;
            this.username = username;
            this.view = view;
            this.password = password;
        }


        @Override
        protected void onPreExecute() {

            progressHelper.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Removes every run of whitespace, so a code typed as "1234 5678" is sent as
            // "12345678".
            code = code.replaceAll("\\s+", "");

            api.ApiClient pinRecharge = new api.ApiClient();

            try {
                // Assigned only when sendRequest returns; if it throws IOException the field keeps
                // whatever value it held before, and onPostExecute reads that value.
                pinResponse = pinRecharge.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "pin");
                        put("returnformat", "json");
                        put("code", code);
                        put("username", username);
                        put("password", password);

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressHelper.dismiss();

            // Re-enabled first, so a new submission is possible whichever branch follows; the
            // connectivity check below runs after the request has ended, and when it fails only a
            // connectivity toast appears and the reply is not parsed.
            enterCodeButton.setClickable(true);

            // make sure to avoid NPE
            if (getActivity() != null && isNetworkAvailable(getActivity())) {


                try {

                    if (pinResponse != null) {
                        JSONObject pinJsonObject = new JSONObject(pinResponse);
                        // getString throws JSONException when "Result" is absent, which sends
                        // control to the blocked-IP check in the catch below.
                        String pinResult = pinJsonObject.getString("Result");

                        // Going by the dialogs, "0" is a success, "1" an invalid code and "2" a
                        // wrong password; any other value is shown as an invalid code.
                        if (pinResult.equals("0")) {

                            String amount = pinJsonObject.getString("Amount");
                            // Setting "yes" makes the next back action go straight to the dialer
                            // instead of opening BackMessageDialog.
                            resultState = "yes";
                            couponCode.setText("");
                            //sucess
                            SuccessFailDialog successFailDialog = new SuccessFailDialog();
                            successFailDialog.create(context, "Topup Done", "You have successfully recharged $" + amount,
                                    "OK, GOT IT", "#3FC244", 8);
                            successFailDialog.show();

                        } else if (pinResult.equals("1")) {//invalid coupon code

                            // "goToCoupon" makes the backTodilaer button show the coupon entry
                            // layout again instead of leaving the screen.
                            resultState = "goToCoupon";

                            SuccessFailDialog successFailDialog = new SuccessFailDialog();
                            successFailDialog.create(context, "Invalid Coupon Code", "Please try again with a valid recharge coupon code.",
                                    "TRY AGAIN", "#E62E34", 0);
                            successFailDialog.show();
                            couponCode.setText("");


                        } else if (pinResult.equals("2")) { //wrong password

                            resultState = "goToCoupon";

                            SuccessFailDialog successFailDialog = new SuccessFailDialog();
                            successFailDialog.create(context, "Wrong Password", "Your account number and password is not match. Please logout and login again.",
                                    "TRY AGAIN", "#E62E34", 0);
                            successFailDialog.show();
                            couponCode.setText("");

                        }
                        else {

                            resultState = "goToCoupon";

                            SuccessFailDialog successFailDialog = new SuccessFailDialog();
                            successFailDialog.create(context, "Invalid Coupon Code", "Please try again with a valid recharge coupon code.",
                                    "TRY AGAIN", "#E62E34", 0);
                            successFailDialog.show();
                            couponCode.setText("");

                        }

                    } else if (pinResponse == null) {

                        // Reached when no reply text was produced; the dialog is shown only while
                        // the activity instance exists and is passed the label
                        // "Pin_recharge_code".
                        if (LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showNetworkUnreachableDialog("Pin_recharge_code");
                        }

                    }


                } catch (JSONException e) {
                    // Reached when the reply is JSON without "Result", or is not JSON at all. A
                    // "blocked" value of "1" opens the blocked-IP dialog; any other value shows
                    // nothing; a missing key or unparseable text shows the toast below.
                    if (pinResponse != null) {
                        try {
                            JSONObject ipJsonObject = new JSONObject(pinResponse);
                            if (ipJsonObject.getString("blocked").equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Pin_recharge_code");
                                }
                            }
                        } catch (Exception ex) {
                            if (context != null) {
                                Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Check Your Connectivity", Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    @Override
    public void onClick(View view) {

        // backToContact does the same as the back key: after a success it leaves for the dialer,
        // otherwise it asks through BackMessageDialog first.
        if (view.getId() == org.lanvolia.R.id.backToContact) {
            if (resultState.equals("yes")) {
                LinphoneActivity.instance().updateNavigationState();
                LinphoneActivity.instance().goBack();
                LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);

            } else {
                BackMessageDialog dialog = new BackMessageDialog();
                dialog.initDialog(getActivity());
                dialog.showDialog();
            }

        } else if (view.getId() == org.lanvolia.R.id.enterCode) {

            // Blank or whitespace-only input is rejected with a toast and no request is sent; the
            // untrimmed text is passed on and the task strips its whitespace.
            if (couponCode.getText().toString().trim().length() > 0) {

                String username = UserSession.getInstance().getAccountUsername(0);
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                // "N/A" is sent as the password when nothing is stored under "uPassword".
                String password = sharedPreferences.getString("uPassword", "N/A");
                // A fresh LoadingDialog for each submission; the task reads this field in its
                // callbacks, and onDestroyView dismisses the latest instance.
                progressHelper = new LoadingDialog(getActivity());
                new CouponSubmitTask(getActivity(), couponCode.getText().toString(), username, view, password).execute();

                // Stays disabled until onPostExecute re-enables it, so further taps cannot start a
                // second task while one is running.
                enterCodeButton.setClickable(false);


            } else {
                Toast.makeText(getActivity(), "Please enter your Recharge Coupon Code", Toast.LENGTH_LONG).show();
            }

        } else if (view.getId() == org.lanvolia.R.id.backTodilaer) {

            // After a rejected code this returns to the entry layout on the same screen; in any
            // other state it leaves the screen and stores "setToUpdate" = "updateNow" in the
            // "UpdateBalanceOk" preferences.
            if (resultState.equals("goToCoupon")) {

                couponNumberLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
            } else {
                LinphoneActivity.instance().goBack();
                LinphoneActivity.instance().updateNavigationState();
                SharedPreferences sharedPreferencesUpdate = getActivity().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorUpdate = sharedPreferencesUpdate.edit();
                editorUpdate.putString("setToUpdate", "updateNow");  // Storing string
                editorUpdate.apply();

            }

        }

    }

    /**
     * Binds the three buttons to this fragment's onClick and gives the root view focus so it
     * receives key events; onResume later replaces this key listener with an identical one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;
        View view = inflater.inflate(org.lanvolia.R.layout.recharge_coupon, container, false);


        couponCode = (EditText) view.findViewById(org.lanvolia.R.id.couponCode);
        enterCodeButton = (TextView) view.findViewById(org.lanvolia.R.id.enterCode);
        enterCodeButton.setOnClickListener(this);
        backToContactButton = (TextView) view.findViewById(org.lanvolia.R.id.backToContact);
        backToContactButton.setOnClickListener(this);

        couponNumberLayout = (ViewGroup) view.findViewById(org.lanvolia.R.id.couponNumberLayout);
        resultLayout = (ViewGroup) view.findViewById(org.lanvolia.R.id.resultLayout);
        successMessage = (TextView) view.findViewById(org.lanvolia.R.id.successmsg);
        backToDialerButton = (TextView) view.findViewById(org.lanvolia.R.id.backTodilaer);
        backToDialerButton.setOnClickListener(this);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // handle the back key press

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN of the back key is handled, and returning true consumes it;
                    // the back key's ACTION_UP and all other keys return false.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (resultState.equals("yes")) {
                                LinphoneActivity.instance().updateNavigationState();
                                LinphoneActivity.instance().goBack();
                                LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);

                            } else {
                                BackMessageDialog dialog = new BackMessageDialog();
                                dialog.initDialog(getActivity());
                                dialog.showDialog();
                            }

                            return true;
                        default:
                            break;
                    }
                }


                return false;
            }
        });
        return view;
    }

    /**
     * Dismisses the loading dialog if a submission was ever started, so it does not stay on screen
     * once the fragment's view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressHelper != null) {
            progressHelper.dismiss();
        }
    }

    /**
     * Runs on every resume, so the root view holds focus again and back presses keep reaching the
     * same handling as in onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // handle the back key press

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:

                            if (resultState.equals("yes")) {
                                LinphoneActivity.instance().updateNavigationState();
                                LinphoneActivity.instance().goBack();
                                LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);

                            } else {
                                BackMessageDialog dialog = new BackMessageDialog();
                                dialog.initDialog(getActivity());
                                dialog.showDialog();
                            }

                            return true;
                        default:
                            break;
                    }
                }


                return false;
            }
        });
    }
}
