/*
 * Shows a payment page in an AdvancedWebView and, when the user leaves it, opens a
 * PaymentResultDialog. onCreate reads the gateway URL and amount from the intent extras that
 * PaymentHistoryFragment sets, then configures the web view and loads the URL. Leaving through the
 * header back button, or through the system back key once the web view has no history left, opens
 * the dialog with the saved phone number and the amount. Lifecycle events and activity results are
 * passed on to the web view.
 */
package org.lanvolia.payments_lanvolia.crypto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.delight.android.webview.AdvancedWebView;

import org.lanvolia.R;

import ui.PaymentResultDialog;

public class CryptoWebActivity extends Activity implements AdvancedWebView.Listener {
    ProgressBar progressBar;
    AdvancedWebView webView;
    private TextView backButton, headerText;
    String urlGateway;
    /**
     * Overwritten in onCreate by the "addAmount" extra, which is null when the intent does not
     * carry it.
     */
    String amount="0";

    private void startPayment() {
        // The phone number falls back to "N/A" when none is saved.
        SharedPreferences sharedPreferencesPayment = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
        String phone = sharedPreferencesPayment.getString("mNumber", "N/A");
        PaymentResultDialog paymentResultDialog = new PaymentResultDialog();
        paymentResultDialog.createDialog(this, phone, amount, null, this);
        paymentResultDialog.showDialog();
    }

    private void setupWebView(String urlString){
        // Registers this activity both as the host activity and as the page listener whose
        // callbacks are declared below.
        webView.setListener(this,this);
        webView.getSettings().setSupportZoom(true);
        // Pinch zoom works through the built-in controls, while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setCookiesEnabled(true);
        webView.setThirdPartyCookiesEnabled(true);
        // Lets an https page load http sub-resources.
        webView.setMixedContentAllowed(true);
        webView.loadUrl(urlString);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_web_layout);
        Intent intent = getIntent();
        urlGateway = intent.getStringExtra("urlGateway");
        amount = intent.getStringExtra("addAmount");

        backButton = findViewById(R.id.txt_btn_back);
        headerText = findViewById(R.id.headerName);
        headerText.setText("Crypto Payment");
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.cryptoWebview);

        // Hides the progress bar after a fixed 5000 ms, whatever state the page load is in. The
        // no-argument Handler binds to the main looper because onCreate runs on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { progressBar.setVisibility(View.GONE); }
        }, 5000);

        setupWebView(urlGateway);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.GONE);
                startPayment();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Passed on so the web view can handle results of activities it launched, such as file
        // pickers.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's own history first; the result dialog opens only when
        // there is no page left to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            progressBar.setVisibility(View.GONE);
            startPayment();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the web view before the activity finishes tearing down.
        webView.onDestroy();
        progressBar.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The web view is paused before the activity's own pause, and it is resumed in onResume
        // only after super.onResume.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }


}
