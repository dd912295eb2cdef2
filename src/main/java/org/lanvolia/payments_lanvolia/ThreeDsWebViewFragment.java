/*
 * Shows a full-screen dialog with a WebView for a payment step, loading either an address or an
 * HTML snippet depending on loadAsUrl. Back, Exit and a system back press with no web history all
 * open PaymentResultDialog through startRequest. The values come in through the three-argument
 * constructor, which also copies them into the arguments bundle, so onCreate can restore them when
 * the system recreates the fragment with the empty constructor.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import ui.PaymentResultDialog;

public class ThreeDsWebViewFragment extends DialogFragment {

    String url, loadAsUrl, accountId;
    private TextView backButton, exitButton;
    String resultUrl;
    private WebView webView;
    ProgressBar progressBar;

    /**
     * The system rebuilds the fragment with this constructor; onCreate then takes url, loadAsUrl
     * and accountId back from the arguments.
     */
    public ThreeDsWebViewFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the theme is in place before onCreateDialog builds the dialog with
        // getTheme().
        setStyle(0, R.style.FullScreenNotificationDialogTheme);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            loadAsUrl = getArguments().getString("loadAsUrl");
            accountId = getArguments().getString("accountId");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(org.lanvolia.R.layout.seylan_3ds_webview_layout, container, false);

        resultUrl = LinphoneActivity.instance().getResultUrl(url);
        backButton = (TextView) view.findViewById(R.id.txt_btn_back);
        progressBar = view.findViewById(R.id.progressBar);
        exitButton = (TextView) view.findViewById(R.id.txt_btn_exit);
        webView = (WebView) view.findViewById(R.id.paypal_webview);
        webView.setVisibility(View.GONE);
        // The dialog built in onCreateDialog overrides setCanceledOnTouchOutside to always pass
        // false, so touches outside never cancel it despite this true.
        requireDialog().setCanceledOnTouchOutside(true);

        // Hides the spinner after a fixed 8000 ms whatever the page is doing; nothing in this
        // class shows it again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 8000);

        setupWebView();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.GONE);

                startRequest();

            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.GONE);

                startRequest();

            }
        });

        return view;

    }

    /**
     * Opens PaymentResultDialog with the phone number saved under "mNumber" ("N/A" if none) and
     * this fragment's accountId; it needs getActivity() to be non-null, and it is called only from
     * the button handlers and the dialog's back press.
     */
    private void startRequest() {

        SharedPreferences preferences = getActivity().getSharedPreferences("SaveUserDetails", getActivity().MODE_PRIVATE);
        String phNo = preferences.getString("mNumber", "N/A");


        PaymentResultDialog paymentResultDialog = new PaymentResultDialog();
        paymentResultDialog.createDialog(getActivity(), phNo, accountId, this, null);
        paymentResultDialog.showDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * When loadAsUrl is null nothing is loaded and the WebView stays hidden; "yes" loads url as an
     * address, and any other value treats url as markup.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(false);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        int currentapiVersion = Build.VERSION.SDK_INT;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        if (loadAsUrl != null) {

            if (loadAsUrl.equals("yes")) {
                webView.setVisibility(View.VISIBLE);
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);
                webView.getSettings().setJavaScriptEnabled(true);

            } else {

                // strip the first and last character around the HTML content
                StringBuilder stringBuilder = new StringBuilder(url);
                // The last character goes before the first, because deleting index 0 first would
                // make url.length() - 1 out of range. A 12-character url becomes its 10 inner
                // characters; a url shorter than two characters throws
                // StringIndexOutOfBoundsException.
                stringBuilder.deleteCharAt(url.length() - 1);
                stringBuilder.deleteCharAt(0);
                String htmlResult = stringBuilder.toString();

                String data;
                // On API 25 (N_MR1) and below the markup is wrapped in an HTML 4.01 document with
                // a body; newer versions get it unchanged.
                if (currentapiVersion <= Build.VERSION_CODES.N_MR1) {
                    data = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><body>"
                            + htmlResult + "</body></html>";

                } else {
                    data = htmlResult;
                }

                webView.setVisibility(View.VISIBLE);
                webView.setWebViewClient(new WebViewClient());
                // Loaded as it is: loadData would read "%" and "#" in the form as URL escapes.
                webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                webView.getSettings().setJavaScriptEnabled(true);
            }
        }
    }

    public ThreeDsWebViewFragment(String url, String loadAsUrl, String accountId) {
        this.url = url;
        this.loadAsUrl = loadAsUrl;
        this.accountId = accountId;
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putString("loadAsUrl", loadAsUrl);
        arguments.putString("accountId", accountId);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The back press first steps back through the WebView history; only at the first page does
        // it open the result dialog, and because super is not called the press never closes the
        // dialog itself.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {

                if (webView.canGoBack()) {
                    webView.goBack();
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    startRequest();
                }
            }

            @Override
            public void setCanceledOnTouchOutside(boolean cancel) {
                // Whatever value the caller gives is ignored and false is passed on, including the
                // true set in onCreateView.
                super.setCanceledOnTouchOutside(false);
            }
        };

    }

}
