/*
 * Shows the user a referral link and reward amount, and lets them copy or share that link. When
 * the view is created with a network connection, a background task asks the API for the user's
 * referral code and reward amount. It then builds a long deep link from the code and asks Firebase
 * Dynamic Links for a short version. The fields shareUrl and rewardAmount are shared state: the
 * fetch task and the short-link callback write them, and the copy and share handlers read them.
 * Back navigation, by the header button or the hardware key, goes through the host activity.
 */
package org.lanvolia.settings_new;

import android.app.Fragment;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import api.ApiClient;
import session.UserSession;
import app.styles.LoadingDialog;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class ShareLanvoliaFragment extends Fragment implements View.OnClickListener {
    ProgressBar progressBar;
    TextView shareNowButton, linkText, backButton, dollarText, amountText, descriptionText;
    ImageView copyButton;
    LoadingDialog loader;
    /**
     * Empty until a referral response arrives, then holds the long link, and later the short link
     * if the shortening request succeeds.
     */
    String shareUrl = "";
    /**
     * Stays "0" until a successful referral response replaces it, so the share text would read
     * "$0" before then.
     */
    String rewardAmount = "0";

    /**
     * Puts the long link in shareUrl right away and returns it; the short link arrives later
     * through the completion listener, which overwrites shareUrl and the link text. Any exception
     * while building the request is swallowed, so the caller still gets whatever shareUrl held.
     */
    public String createShareLink(final String refCode) {
        try {
            // The referral code is appended directly after "?" in the inner link, and the app's
            // package name fills the apn parameter. None of the parts are URL-encoded here.
            shareUrl = "https://links.parlio.example/?link=http://my.parlio.example/apps/?" + refCode + "&apn=" + getActivity().getPackageName() + "&isi=YOUR_APP_STORE_ID&ibi=YOUR_IOS_BUNDLE_ID&st=Your friend's gifted FREE Parlio Credit! | Parlio&sd=Free Parlio Credit Awaits!&si=https://images.parlio.example/push/images/parlio.jpg";
            // Requests a short link for the long one; the link text is updated once it is ready
            FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLongLink(Uri.parse(shareUrl))
                    .buildShortDynamicLink()
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<ShortDynamicLink>() {
                        @Override
                        public void onComplete(Task<ShortDynamicLink> task) {
                            // On failure nothing changes: shareUrl keeps the long link, and
                            // linkText keeps whatever it already showed.
                            if (task.isSuccessful()) {
                                Uri shortLat = task.getResult().getShortLink();
                                shareUrl = shortLat.toString();
                                linkText.setText(shareUrl);
                            }
                        }
                    });
        } catch (Exception e) {
        }
        return shareUrl;
    }

    /**
     * Returns true only when there is an active network and it reports itself as connected; no
     * active network gives null, which counts as offline.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.textView6) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().goBack();
        } else if (id == R.id.copyIcon) {
            // Copying is allowed only while online and once linkText no longer shows "Please
            // wait...", the text it must hold until the short link has been written into it.
            // Otherwise only a toast appears.
            if (isNetworkAvailable(getActivity()) && !linkText.getText().toString().equals("Please wait...")) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", shareUrl);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), "Share URL copied", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Please wait...", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.shareNow) {
            if (isNetworkAvailable(getActivity()) && !linkText.getText().toString().equals("Please wait...")) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // With rewardAmount "5", the text starts "Hi! Get $5 FREE call credit on your
                // first purchase." and the current shareUrl follows on a new line.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi! Get $" + rewardAmount + " FREE call credit on your first purchase. \uD83D\uDCF1\uD83D\uDDE3\uFE0F\n" + shareUrl);
                sendIntent.setType("text/plain");
                getActivity().startActivity(Intent.createChooser(sendIntent, "Share with your friends"));
            } else {
                Toast.makeText(getActivity(), "Please wait...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_lanvolia, container, false);
        dollarText = view.findViewById(R.id.dollarTxt);
        amountText = view.findViewById(R.id.amountTxt);
        descriptionText = view.findViewById(R.id.desTxt);
        progressBar = view.findViewById(R.id.tempProgressBar);

        backButton = view.findViewById(R.id.textView6);
        backButton.setOnClickListener(this);

        shareNowButton = view.findViewById(R.id.shareNow);
        shareNowButton.setOnClickListener(this);
        linkText = view.findViewById(R.id.lanvoliaShareLink);

        copyButton = view.findViewById(R.id.copyIcon);
        copyButton.setOnClickListener(this);

        // The loader and the fetch exist only when the device is online at view creation. Offline,
        // the progress bar keeps showing and loader stays null, which onDestroyView allows for.
        if (isNetworkAvailable(getActivity())) {
            loader = new LoadingDialog(getActivity());
            new FetchReferralTask().execute();
        }

        // The root view must be focusable and focused, or the key listener below never receives
        // the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event of BACK is consumed, so navigation runs once per press.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Shows the loader in onPreExecute, makes the referral request off the main thread, then
     * parses the reply and updates the views on the main thread.
     */
    public class FetchReferralTask extends AsyncTask<Void, Void, Void> {
        String response;

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient httpPoster = new ApiClient();
            try {
                // Sends the referral method for the first account's username and asks for JSON. An
                // IOException is only printed, so response stays null and onPostExecute takes the
                // network-unreachable branch.
                response = httpPoster.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "referral");
                        put("returnformat", "json");
                        put("username", UserSession.getInstance().getAccountUsername(0));
                    }
                });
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
                    JSONObject jsonObject = new JSONObject(response);
                    String resultOne = jsonObject.getString("Result");
                    // Only a Result of "0" fills in the referral data. Any other value leaves the
                    // views unchanged, with the progress bar still visible.
                    if (resultOne.equals("0")) {
                        String refCode = jsonObject.getString("refcode");
                        rewardAmount = jsonObject.getString("amount");
                        // The returned long link is stored at once, so copy and share have a URL
                        // even if shortening fails.
                        shareUrl = createShareLink(refCode);
                        amountText.setText(rewardAmount);
                        descriptionText.setText("You both earn $" + rewardAmount + " FREE credit on their first purchase!");
                        // The amount views are revealed only here, after their text is set.
                        progressBar.setVisibility(View.GONE);
                        dollarText.setVisibility(View.VISIBLE);
                        amountText.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException jsonException) {
                    // A response without the referral fields may report a blocked account instead
                    try {
                        // Reparses the whole response, because the exception may have come from a
                        // missing refcode or amount after Result was read.
                        JSONObject jsonObjectB = new JSONObject(response);
                        String blocked = jsonObjectB.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Referral");
                            }
                        }
                    } catch (Exception e) {
                        // Reached when the reply has no "blocked" key or is not valid JSON. The
                        // null check skips the toast if the fragment has already left its
                        // activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A null response means the request threw, so a network dialog is shown instead of
                // referral data.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Referral");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            loader.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader is null when the view was created offline, because only the online path
        // creates it.
        if (loader != null)
            loader.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards against calling into the host activity before it exists.
        if (LinphoneActivity.isInstantiated())
            LinphoneActivity.instance().updateNavigationState();
    }
}
