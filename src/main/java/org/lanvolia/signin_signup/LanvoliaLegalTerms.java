package org.lanvolia.signin_signup;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.lanvolia.R;

/**
 * A legal page (terms, privacy, security) in a dialog: its title, the page itself, and a button
 * that closes it.
 */
public class LanvoliaLegalTerms {
    private Dialog dialog;

    public void customDialogMsg(Activity activity, String title, String url) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.legal_terms_dialog);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        WebView page = dialog.findViewById(R.id.legalWebView);
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(url);
    }

    /** Wires the close button and shows the page. */
    public void buttonClick() {
        dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
