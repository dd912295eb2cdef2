/*
 * Shows a payment web page in a WebView for the amount saved in preferences and the current
 * account's username. onCreate builds the URL, and PageLoadTask shows a loading dialog and then
 * loads the page on the UI thread. Separately, a thread hides the dialog and reveals the dialer
 * button after a fixed six seconds, whether or not the page has loaded. Every exit path sends the
 * main activity back to its dialer, closes this screen and sets a preference flag asking for a
 * balance update.
 */
package org.lanvolia.payments_lanvolia;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.styles.LoadingDialog;

import session.UserSession;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class Cash_U_payment_fragemnt extends FragmentActivity
        implements View.OnClickListener {
    WebView webView;
    String url = "";
    String username = "";
    TextView dialerButton;
    TextView contactButton;
    LoadingDialog loadingDialog;
    PageLoadTask loadTask;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The main activity restores its dialer before this screen closes. The balance-update flag
        // is written afterwards with apply, which saves asynchronously.
        LinphoneActivity.instance().updateNavigationState();
        LinphoneActivity.instance().displayDialer();
        finish();
        SharedPreferences.Editor sharedPrfs = getSharedPreferences("UpdateBalanceOk", MODE_PRIVATE).edit();
        sharedPrfs.putString("setToUpdate", "updateNow");
        sharedPrfs.apply();
    }

    @Override
    public void onClick(View v) {
        // Both buttons do the same three things as the back key: return to the dialer, close this
        // screen and mark the balance for update.
        if (v.getId() == R.id.backToContact) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().displayDialer();
            finish();
            SharedPreferences.Editor sharedPrfs = getSharedPreferences("UpdateBalanceOk", MODE_PRIVATE).edit();
            sharedPrfs.putString("setToUpdate", "updateNow");
            sharedPrfs.apply();

        } else if (v.getId() == R.id.gobackToDialer) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().displayDialer();
            finish();
            SharedPreferences.Editor sharedPrfs = getSharedPreferences("UpdateBalanceOk", MODE_PRIVATE).edit();
            sharedPrfs.putString("setToUpdate", "updateNow");
            sharedPrfs.apply();
        }
    }

    /**
     * The task does no background work. It exists so the dialog is shown in onPreExecute and the
     * URL is then loaded in onPostExecute, both on the UI thread and in that order. Its own url
     * field shadows the activity's url field.
     */
    public class PageLoadTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String url;

        public PageLoadTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Load the URL after async task completes
            webView.loadUrl(url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_u_webview);
        webView = (WebView) findViewById(R.id.cashUwebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        dialerButton = (TextView) findViewById(R.id.gobackToDialer);
        dialerButton.setOnClickListener(this);
        contactButton = (TextView) findViewById(R.id.backToContact);
        contactButton.setOnClickListener(this);
        username = UserSession.getInstance().getAccountUsername(0);
        SharedPreferences prefs = getSharedPreferences("creditCardBalance", MODE_PRIVATE);
        String amount = prefs.getString("amount", "N/A");
        // Both values are percent-encoded, and a missing amount is sent as the literal "N/A". For
        // example, amount 10 and username "a b" give amount=10&username=a%20b.
        url = "https://rest.payments.example/cashu/pay.cfm?" + "amount=" + Uri.encode(amount) + "&username=" + Uri.encode(username);
        loadingDialog = new LoadingDialog(Cash_U_payment_fragemnt.this);
        loadTask = new PageLoadTask(this, url);
        loadTask.execute();
        // Hide the loading dialog and show the dialer button after a fixed delay
        new Thread() {
            @Override
            public void run() {
                try {
                    // The finally block runs even if the sleep is interrupted. So six seconds
                    // after onCreate, the dialog is always hidden and the button shown, on the UI
                    // thread through runOnUiThread.
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.hide();
                            dialerButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }.start();
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
