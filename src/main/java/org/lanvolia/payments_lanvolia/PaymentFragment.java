/*
 * Runs the top-up screen: the user picks an amount tile, confirms it, and pays with the method
 * stored in the "get_payment_details" preferences, or redeems a voucher code. onCreateView loads
 * those preferences into fields, binds the views and calls updatePaymentOptions to lay out the
 * tiles. onClick sets amount and opens showConfirmDialog, which branches on paymentMethod to
 * PayPal, a card task, a cashU activity, a coupon screen, Play in-app billing or an encrypted
 * crypto request. The AsyncTask inner classes call the server in the background, leave the reply
 * in a fragment field and update the screen in onPostExecute. In-app payments run
 * connectBillingAndPurchase, then purchaseSku, then the billing listener, then handlePurchase and
 * InAppPurchaseTask, which consumes the purchase once the server has replied.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import app.account.FragmentType;
import app.styles.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import api.ApiClient;

import paypal.PaypalApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.payments_lanvolia.crypto.CryptoModel;
import org.lanvolia.payments_lanvolia.crypto.CryptoWebActivity;
import org.lanvolia.utils.StringUtils;
import org.lanvolia.utils.VerticalTextView;

import tracking.AdjustEventTracker;
import session.UserSession;
import ui.SuccessFailDialog;

/**
 * One onClick serves every amount tile, both back controls and the redeem link, told apart by view
 * id.
 */
public class PaymentFragment extends Fragment implements View.OnClickListener {

	/**
	 * paymentMethod holds a key such as "paypal", "card_payment", "cashU", "rechargeCoupon",
	 * "In_app_purchase" or "cryptoPayment". amount is the chosen tile in whole dollars as text,
	 * and "" means nothing is chosen. Each allow flag shows its tile only when it equals "0".
	 * paymentDone becomes "yes" after a verified PayPal payment.
	 */
	String paymentMethod = "", amount = "", paymentDone = "no", productSku = "", paypalResponse, ccInfo, allowOneDollar, allowFiveDollar, allowTenDollar, allowTwentyFiveDollar, allowFiftyDollar, allowHundredDollar;
	public TextView backToContact, successMessage, backToDialerButtonText;
	TextView oneDsText, fiveDsText, tenDsText, twentyFiveDsText, fiftyDsText, hundredDsText, successText, dollarOneText;
	TextView redeemNowText, viewExtraText, viewCreditText, expireDateText, cryptoIcon;
	EditText voucherCodeField;
	TextView errorMessage;
	LinearLayout successLayout, expireLayout, payNowLayout;
	CardView promoCodeView;
	VerticalTextView promoTypeText;
	ScrollView scrollView;
	ViewGroup fiveDsLayout, tenDsLayout, oneDsLayout, twentyFiveDsLayout, fiftyDsLayout, hundredDsLayout, ccImageLayout, topupLayout;
	ImageView paypalImage;
	BillingClient billingClient;
	/**
	 * purchaseSku sets purchaseStarted to "yes", and the exit dialog receives it when the user
	 * tries to leave.
	 */
	String username, purchaseStarted = "no";
	CreditCardTask creditCardTask;
	public PaypalVerifyTask paypalVerifyTask;
	/**
	 * All four server-call sites share progressHelper. A fresh LoadingDialog is assigned just
	 * before each task runs, because onPreExecute shows it and onPostExecute dismisses it.
	 * InAppPurchaseTask does not touch it.
	 */
	LoadingDialog progressHelper;
	/**
	 * A value of 0 means no discount. Any other value switches the screen to the discount banner
	 * and the "pay $X ~ get $Y" labels. It is loaded from preferences in onCreateView and replaced
	 * when a discount voucher is accepted.
	 */
	double discountPercent = 0;
	/**
	 * currencyCode is overwritten from the "pp" preference and passed to PayPal verification. The
	 * response fields are written in doInBackground and read in the matching onPostExecute.
	 */
	String currencyCode = "AU", discountText = "no", address, inAppResponse, voucherResponse = "", discountExpiry = "", cryptoResponse;
	/**
	 * Goes to 1 when the first PayPal verification starts. While it is 1, any later confirmation
	 * does not start another verify task.
	 */
	int paypalInProgress = 0;
	/**
	 * Built once when the class loads, for the live PayPal environment, with card entry turned off
	 * inside the PayPal UI.
	 */
	public static PayPalConfiguration payPalConfig = new PayPalConfiguration()
			.environment("live")
			.clientId("YOUR_PAYPAL_CLIENT_ID")
			.merchantName("Example Merchant")
			// Set privacy policy URI
			.merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
			// Set user agreement URI
			.merchantUserAgreementUri(Uri.parse("https://www.example.com/legal")).acceptCreditCards(false);
	/**
	 * Kept in a field so onPause can remove the same listener instance that onResume added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
	View rootView;

	// Register Keyboard Listener
	private void registerKeyboardListener() {
		// Runs on every layout pass of the window. The keyboard counts as open when the visible
		// part of the window is much shorter than the root view.
		keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				int screenHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();
				// For example, a screen height of 2000 and a visible frame from 0 to 1200 give
				// 800, which is above the 300 threshold, so the keyboard counts as shown. With the
				// keyboard closed, only the system bars are subtracted, for example 2000 - 1900 =
				// 100, which falls below the threshold.
				int keypadHeight = screenHeight - (r.bottom-r.top);

				// A threshold of 15% of the height is enough to tell a soft keyboard apart from
				// the status and navigation bars.
				if (keypadHeight > screenHeight * 0.15) {
					onKeyboardShown();

				} else {
					updateBottomBarVisibility();
				}
			}
		};

		// The listener is attached to the decor view's tree, so any layout change in the window
		// triggers it, not only changes in this fragment.
		getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

	}

	/**
	 * isCrypto forces the $5 to $100 tiles visible whatever their allow flags say, while the $1
	 * tile follows only its flag. The method only ever makes tiles visible, except that it hides
	 * $100 for in-app purchases. Any tile it does not touch keeps the visibility set by the
	 * inflated layout.
	 */
	private void updatePaymentOptions(boolean isCrypto) {
		// With a discount, the voucher entry makes way for a discount banner and the pay-now area.
		// Without one, the voucher entry returns and the banner is hidden.
		if (discountPercent != 0.0) {
			StringUtils.hideKeyboard(getActivity());

			promoCodeView.setVisibility(View.GONE);
			errorMessage.setVisibility(View.GONE);
			voucherCodeField.setVisibility(View.GONE);
			redeemNowText.setVisibility(View.GONE);
			viewExtraText.setVisibility(View.VISIBLE);
			viewCreditText.setVisibility(View.GONE);
			promoTypeText.setText("DISCOUNT");
			// The percent is cast to int for display, so a stored 15 reads "extra 15%".
			Spanned msg = Html.fromHtml("You will receive extra <b>" + (int) discountPercent + "% </b> for the next payment you make.");
			successText.setText(msg);

			// The full "00:00:00 +0000" pattern is tested first, so a value ending with both parts
			// loses both in one replace. A value with only the time, or only the zero offset,
			// loses just that part. Surrounding spaces stay in the text.
			if (discountExpiry.contains("00:00:00 +0000")) {
				discountExpiry = discountExpiry.replace("00:00:00 +0000", "");
			} else if (discountExpiry.contains("00:00:00")) {
				discountExpiry = discountExpiry.replace("00:00:00", "");
			} else if (discountExpiry.contains("+0000")) {
				discountExpiry = discountExpiry.replace("+0000", "");
			}
			expireDateText.setText(discountExpiry);
			viewExtraText.setText((int) discountPercent + "%\nExtra");
			expireLayout.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.VISIBLE);
			payNowLayout.setVisibility(View.VISIBLE);
			rootView.setFocusableInTouchMode(true);
			rootView.requestFocus();
		} else {
			promoCodeView.setVisibility(View.VISIBLE);
			errorMessage.setVisibility(View.GONE);
			voucherCodeField.setVisibility(View.VISIBLE);
			redeemNowText.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			payNowLayout.setVisibility(View.GONE);
		}

		// Only "0" allows a tile. The "N/A" default, used when the preference is missing, leaves
		// the tile as the layout set it.
		if (allowOneDollar.equals("0")) {
			oneDsLayout.setVisibility(View.VISIBLE);

			if (discountPercent != 0.0) {
				oneDsText.setVisibility(View.VISIBLE);
				// For example, a 10% discount shows "pay $1 ~ get $1.10", computed by
				// formatWithBonus.
				oneDsText.setText("pay $1 ~ get $" + formatWithBonus(1, discountPercent));
			}

			// This runs after the discount block, so for in-app purchases the fixed total-cost
			// note replaces any discount label just written. The $1 tile's main label also becomes
			// $1.40.
			if (paymentMethod.equals("In_app_purchase")) {
				oneDsText.setVisibility(View.VISIBLE);
				dollarOneText.setText("$ 1.40");
				oneDsText.setText("~ Total cost $1.99");
			}
		}

		// Each of these blocks repeats the $1 pattern for its own amount: show the tile, write the
		// discount label, then let the in-app note overwrite it.
		if (allowFiveDollar.equals("0") || isCrypto) {
			fiveDsLayout.setVisibility(View.VISIBLE);

			if (discountPercent != 0.0) {
				fiveDsText.setVisibility(View.VISIBLE);
				fiveDsText.setText("pay $5 ~ get $" + formatWithBonus(5, discountPercent));
			}

			if (paymentMethod.equals("In_app_purchase")) {
				fiveDsText.setVisibility(View.VISIBLE);
				fiveDsText.setText("~ Total cost $5.99");
			}
		}

		if (allowTenDollar.equals("0") || isCrypto) {
			tenDsLayout.setVisibility(View.VISIBLE);

			if (discountPercent != 0.0) {
				tenDsText.setVisibility(View.VISIBLE);
				tenDsText.setText("pay $10 ~ get $" + formatWithBonus(10, discountPercent));
			}

			if (paymentMethod.equals("In_app_purchase")) {
				tenDsText.setVisibility(View.VISIBLE);
				tenDsText.setText("~ Total cost $10.99");
			}
		}

		if (allowTwentyFiveDollar.equals("0") || isCrypto) {
			twentyFiveDsLayout.setVisibility(View.VISIBLE);
			if (discountPercent != 0.0) {
				twentyFiveDsText.setVisibility(View.VISIBLE);
				twentyFiveDsText.setText("pay $25 ~ get $" + formatWithBonus(25, discountPercent));

			}

			if (paymentMethod.equals("In_app_purchase")) {
				twentyFiveDsText.setVisibility(View.VISIBLE);
				twentyFiveDsText.setText("~ Total cost $26.99");
			}
		}

		if (allowFiftyDollar.equals("0") || isCrypto) {
			fiftyDsLayout.setVisibility(View.VISIBLE);
			if (discountPercent != 0.0) {
				fiftyDsText.setVisibility(View.VISIBLE);
				fiftyDsText.setText("pay $50 ~ get $" + formatWithBonus(50, discountPercent));

			}

			if (paymentMethod.equals("In_app_purchase")) {
				fiftyDsText.setVisibility(View.VISIBLE);
				fiftyDsText.setText("~ Total cost $53.99");
			}
		}

		if (allowHundredDollar.equals("0") || isCrypto) {
			hundredDsLayout.setVisibility(View.VISIBLE);

			if (discountPercent != 0.0) {
				hundredDsText.setVisibility(View.VISIBLE);
				hundredDsText.setText("pay $100 ~ get $" + formatWithBonus(100, discountPercent));
			}

			// In in-app mode the $100 tile is hidden. purchaseSku has no product id for 100.
			if (paymentMethod.equals("In_app_purchase")) {
				hundredDsLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds bonus percent of original, then rounds to cents with Math.round on a value scaled by
	 * 100. For example, 5 with 7.5 gives 5.375, Math.round(537.5) = 538, and the result is "5.38".
	 * 25 with 12 gives "28.00". The English locale keeps a dot as the decimal separator on any
	 * device.
	 */
	private String formatWithBonus(double original, double bonus) {
		double rounderPrice = Math.round((original + (bonus * original) / 100) * 100) / 100D;
		return String.format(new Locale("en"), "%.2f", rounderPrice);
	}

	/**
	 * productSku is always set to "dollar_" plus the amount, and handlePurchase sends it to the
	 * server later. Only the amounts 1, 5, 10, 25 and 50 put a product id into the query list.
	 */
	private void purchaseSku(String amount) {
		purchaseStarted = "yes";
		List<String> skuList = new ArrayList<>();
		productSku = "dollar_" + amount;
		if (amount.equals("1")) {
			skuList.add("dollar_1");
		} else if (amount.equals("5")) {
			skuList.add("dollar_5");
		} else if (amount.equals("10")) {
			skuList.add("dollar_10");
		} else if (amount.equals("25")) {
			skuList.add("dollar_25");
		} else if (amount.equals("50")) {
			skuList.add("dollar_50");
		}

		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(skuList)
				.setType("inapp")
				.build();

		// The query is asynchronous, and only the first returned product is used. The billing
		// flow's result comes back through the PurchasesUpdatedListener built in onCreateView. A
		// response that is not OK, or an empty list, ends the attempt with no message.
		billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty()) {
					SkuDetails skuDetails = skuDetailsList.get(0);
					BillingFlowParams flowParams = BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetails)
							.build();
					billingClient.launchBillingFlow(getActivity(), flowParams);
				}
			}
		});
	}

	/**
	 * Removes the listener and resets the tab bar, so it is not left hidden by a keyboard that was
	 * open when the screen paused.
	 */
	private void unregisterKeyboardListener() {
		getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
		updateBottomBarVisibility();
	}

	/**
	 * Scrolls the page to its end and hides the tab bar while the keyboard is up, then notifies
	 * the activity.
	 */
	private void onKeyboardShown() {
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		LinphoneActivity.instance().hideTabBar(Boolean.TRUE);
		LinphoneActivity.instance().onSoftKeyboardShown();
	}

	/**
	 * productId comes from the productSku field, not from the Purchase. For purchases recovered in
	 * onResume, it holds whatever purchaseSku last set in this fragment instance, or "" if it
	 * never ran. The purchase time goes out as epoch milliseconds in text form.
	 */
	private void handlePurchase(Purchase purchase) {
		new InAppPurchaseTask(getActivity(), username, productSku, purchase.getPurchaseToken(), purchase.getPurchaseTime() + "", purchase.getOrderId()).execute();
	}

	/**
	 * msg is "no" for the standard wording. Otherwise it is the discount text built in onClick,
	 * for example "Pay $5 and get $5.50", followed by the fixed balance suffix.
	 */
	public void showConfirmDialog(String msg) {
		String paymentAmount = "$" + amount + " will be added to your balance";

		// A $1 in-app purchase credits $1.40, matching the tile label set in updatePaymentOptions.
		if (paymentMethod.equals("In_app_purchase") && amount.equals("1")) {
			paymentAmount = "$" + amount + ".40 will be added to your balance";
		}

		if (!msg.equals("no")) {
			paymentAmount = msg + " to your Lanvolia account balance";
		}

		Dialog dialog = LinphoneActivity.instance().createConfirmDialog(paymentAmount);
		// The dialog reuses a delete-style layout, so its positive button is relabelled Confirm
		// and tinted blue.
		Button deleteTrue = (Button) dialog.findViewById(R.id.dialog_delete_button);
		View deleteFalse = (Button) dialog.findViewById(R.id.dialog_cancel_button);
		deleteTrue.setText("Confirm");
		deleteTrue.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));

		deleteTrue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				// The coupon method needs no chosen amount, so it passes the check even when
				// amount is "". The "N/A" default passes the non-empty method check but matches no
				// branch below, so confirming then does nothing.
				if (!amount.equals("") || paymentMethod.equals("rechargeCoupon")) {
					if (!paymentMethod.equals("")) {
						if (paymentMethod.equals("paypal")) {
							LinphoneActivity.instance().startPaypalPayment(amount);
						} else if (paymentMethod.equals("card_payment")) {
							// The LoadingDialog has to exist before execute, because onPreExecute
							// shows it. amount is not cleared here, since CreditCardTask writes it
							// to preferences after the server replies.
							progressHelper = new LoadingDialog(getActivity());
							creditCardTask = new CreditCardTask(getActivity(), username, ccInfo);
							creditCardTask.execute();
						} else if (paymentMethod.equals("cashU")) {
							// The amount is handed to the next screen through the
							// "creditCardBalance" preferences and then cleared, so a later back
							// press does not report it as pending.
							SharedPreferences.Editor editor = getActivity().getSharedPreferences("creditCardBalance", Context.MODE_PRIVATE).edit();
							editor.putString("amount", amount);
							editor.apply();
							amount = "";

							Intent cashofunds = new Intent(getActivity(), Cash_U_payment_fragemnt.class);
							getActivity().startActivity(cashofunds);
						} else if (paymentMethod.equals("rechargeCoupon")) {
							SharedPreferences.Editor editor = getActivity().getSharedPreferences("creditCardBalance", Context.MODE_PRIVATE).edit();
							editor.putString("amount", amount);
							editor.apply();
							amount = "";
							LinphoneActivity.instance().displayRechargeCoupon();
						} else if (paymentMethod.equals("In_app_purchase")) {
							SharedPreferences.Editor editor = getActivity().getSharedPreferences("creditCardBalance", Context.MODE_PRIVATE).edit();
							editor.putString("amount", amount);
							editor.apply();
							// amount stays set: the purchase reports it, and so does leaving the
							// screen while the purchase runs.
							connectBillingAndPurchase(amount);

						} else if (paymentMethod.equals("cryptoPayment")) {

							// Stored credentials fall back to "N/A" when missing. Gson serializes
							// them with the amount, and PaymentEncryptor encrypts the JSON into
							// the token that CryptoPaymentTask sends.
							SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
							String userName = sharedPreferences.getString("mNumber", "N/A");
							String userPassword = sharedPreferences.getString("uPassword", "N/A");

							CryptoModel cryptoModel = new CryptoModel();
							cryptoModel.setUsername(userName);
							cryptoModel.setPassword(userPassword);
							cryptoModel.setAmount(amount);

							Gson gson = new Gson();
							String dataJson = gson.toJson(cryptoModel);

							PaymentEncryptor paymentEncryption = new PaymentEncryptor();
							try {
								String encryptedData = paymentEncryption.encrypt(dataJson);
								progressHelper = new LoadingDialog(getActivity());
								// amount is passed to the task by value, because the field is
								// cleared below before the task's callbacks run. If encryption
								// throws, no task is started.
								new CryptoPaymentTask(getActivity(), encryptedData, amount).execute();
							} catch (Exception e) {

							}

							amount = "";
						}
					} else {
						Toast.makeText(getActivity(), "Please select a payment method", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), "Please select your payment amount", Toast.LENGTH_LONG).show();
				}
			}
		});

		deleteFalse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivity.getActiveNetworkInfo() != null
				&& connectivity.getActiveNetworkInfo().isConnected();
	}

	private void sendPaypalAuthorization(PayPalAuthorization authorization) {
		// Authorization results are not forwarded anywhere.
	}

	/**
	 * Sends the encrypted token to the server's "cryptopay" method. On success it opens the
	 * returned gateway URL in CryptoWebActivity. The reply is kept in cryptoResponse, which stays
	 * null after an IOException when nothing was set earlier.
	 */
	public class CryptoPaymentTask extends AsyncTask<Void, Void, Void> {

		Context context;
		String token;
		String amount;

		public CryptoPaymentTask(Context context, String token, String amount) {
			this.context = context;
			this.token = token;
			this.amount = amount;
		}

		@Override
		protected Void doInBackground(Void... params) {

			ApiClient apiClient = new ApiClient();

			try {
				cryptoResponse = apiClient.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
					put("method", "cryptopay");
					put("token", token);
					put("returnformat", "json");
				}});

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			progressHelper.dismiss();

			if (cryptoResponse != null) {

				try {
					JSONObject jsonobject = new JSONObject(cryptoResponse);
					// An error is spotted by searching the serialized JSON for an "error" key, and
					// its message is shown as a toast.
					if (jsonobject.toString().contains("\"error\":")) {
						Toast.makeText(context, jsonobject.getString("error"), Toast.LENGTH_SHORT).show();
					} else {
						String queryResult = jsonobject.getString("Result");
						// Result "0" carries the gateway url. The amount travels with it in the
						// intent so the web screen can show it.
						if (queryResult.equals("0")) {
							Intent intent = new Intent(getActivity(), CryptoWebActivity.class);
							intent.putExtra("urlGateway", jsonobject.getString("url"));
							intent.putExtra("addAmount", amount);
							startActivity(intent);
							LinphoneActivity.instance().onExternalPaymentOpened();
						} else {
							Toast.makeText(context, "Please contact support", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception ex) {
					// Reached when the reply is not valid JSON or lacks the expected fields. The
					// reply is parsed again, looking only for "blocked" set to "1", which brings
					// up the blocked-IP dialog. If that fails too, a short toast appears, since
					// duration 0 is Toast.LENGTH_SHORT.
					try {
						JSONObject jsonobject = new JSONObject(cryptoResponse);
						String blocked = jsonobject.getString("blocked");
						if (blocked.equals("1")) {
							if (LinphoneActivity.isInstantiated())
								LinphoneActivity.instance().showBlockedIpDialog("tokenCrypto");
						}

					} catch (Exception e) {
						if (context != null)
							Toast.makeText(context, "IP Blocked service temporarily down", 0).show();
					}
				}
			} else {
				// A null reply means the request never completed, so the network-unreachable
				// dialog is shown with this call's tag.
				if (LinphoneActivity.isInstantiated())
					LinphoneActivity.instance().showNetworkUnreachableDialog("tokenCrypto");
			}
		}

		@Override
		protected void onPreExecute() {
			progressHelper.show();
		}
	}

	/**
	 * Request code 1 carries a single PayPal payment. Codes 2 and 3 carry authorizations that are
	 * only logged and announced by toast. For each code, result code 2 is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// single payment result
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				if (confirm != null) {
					try {
						// toString(4) pretty-prints the confirmation JSON with four-space
						// indentation, for the log only.
						Log.i("paymentExample", confirm.toJSONObject().toString(4));

						Log.i("paymentExample", confirm.getPayment().toJSONObject().toString(4));

						// The top-up tiles are hidden once PayPal confirms, so no second amount
						// can be picked while the payment is being verified.
						topupLayout.setVisibility(View.GONE);
						Toast.makeText(getActivity(), "Please Wait..", Toast.LENGTH_LONG).show();
						String username = UserSession.getInstance().getAccountUsername(0);

						if (paypalInProgress == 0) {
							paypalInProgress = 1;
							progressHelper = new LoadingDialog(getActivity());
							// The payment id and transaction id from PayPal's proof of payment go
							// to the server with currencyCode, which comes from the "pp"
							// preference.
							paypalVerifyTask = new PaypalVerifyTask(getActivity(), username, confirm.getProofOfPayment().getPaymentId(), confirm.getProofOfPayment().getTransactionId(), currencyCode);
							paypalVerifyTask.execute();
						}

					} catch (JSONException e) {
						Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i("paymentExample", "The user canceled.");
			} else if (resultCode == 2) {
				Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		// future payment authorization
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// The authorization is read from the result intent. A missing extra is skipped
				// without any message.
				PayPalAuthorization auth = data.getParcelableExtra("com.paypal.android.sdk.authorization");
				if (auth != null) {
					try {
						Log.i("FuturePaymentExample", auth.toJSONObject().toString(4));

						Log.i("FuturePaymentExample", auth.getAuthorizationCode());
						sendPaypalAuthorization(auth);

						Toast.makeText(
								getActivity(),
								"Future Payment code received from PayPal",
								Toast.LENGTH_LONG).show();

					} catch (JSONException e) {
						Log.e("FuturePaymentExample", "an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i("FuturePaymentExample", "The user canceled.");
			} else if (resultCode == 2) {
				Log.i("FuturePaymentExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
			}
		// profile sharing authorization
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				PayPalAuthorization auth = data.getParcelableExtra("com.paypal.android.sdk.authorization");
				if (auth != null) {
					try {
						Log.i("ProfileSharingExample", auth.toJSONObject().toString(4));

						Log.i("ProfileSharingExample", auth.getAuthorizationCode());
						sendPaypalAuthorization(auth);

						Toast.makeText(getActivity(), "Profile Sharing code received from PayPal", Toast.LENGTH_LONG).show();

					} catch (JSONException e) {
						Log.e("ProfileSharingExample", "an extremely unlikely failure occurred: ", e);
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i("ProfileSharingExample", "The user canceled.");
			} else if (resultCode == 2) {
				Log.i("ProfileSharingExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
			}
		}
	}

	/**
	 * Each tile stores its amount. When a discount is active, it turns that tile's label into the
	 * dialog text, for example "pay $10 ~ get $11.00" becomes "Pay $10 and get $11.00". With no
	 * discount, discountText keeps its initial "no", which selects the standard message.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.oneDs) {
			amount = "1";

			if (discountPercent != 0.0) {
				discountText = oneDsText.getText().toString().replace("~", "and").replace("pay", "Pay");
			}
			showConfirmDialog(discountText);

		} else if (id == R.id.fiveDs) {
			amount = "5";

			if (discountPercent != 0.0) {
				discountText = fiveDsText.getText().toString().replace("~", "and").replace("pay", "Pay");
			}

			showConfirmDialog(discountText);

		} else if (id == R.id.tenDs) {
			amount = "10";

			if (discountPercent != 0.0) {
				discountText = tenDsText.getText().toString().replace("~", "and").replace("pay", "Pay");
			}

			showConfirmDialog(discountText);

		} else if (id == R.id.twentyFiveDs) {
			amount = "25";

			if (discountPercent != 0.0) {
				discountText = twentyFiveDsText.getText().toString().replace("~", "and").replace("pay", "Pay");
			}

			showConfirmDialog(discountText);

		} else if (id == R.id.fiftyDs) {
			amount = "50";

			if (discountPercent != 0.0) {
				discountText = fiftyDsText.getText().toString().replace("~", "and").replace("pay", "Pay");
			}

			showConfirmDialog(discountText);

		} else if (id == R.id.hundredDs) {
			amount = "100";

			if (discountPercent != 0.0) {
				discountText = hundredDsText.getText().toString().replace("~", "and").replace("pay", "Pay");
			}

			showConfirmDialog(discountText);

		} else if (id == R.id.backToContact) {
			// After a completed payment, back goes straight to the dialer. Otherwise the exit
			// dialog gets purchaseStarted and the pending amount so it can react to an unfinished
			// payment.
			if (paymentDone.equals("yes")) {
				LinphoneActivity.instance().updateNavigationState();
				LinphoneActivity.instance().updateNavigationState();
				LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
			} else {
				ExitPaymentDialog paymentDialog = new ExitPaymentDialog();
				paymentDialog.setup(getActivity(), purchaseStarted, amount);
				paymentDialog.show();
			}

		} else if (id == R.id.backTodilaer) {

			if (paymentDone.equals("yes")) {
				LinphoneActivity.instance().updateNavigationState();
				LinphoneActivity.instance().updateNavigationState();
				LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
			} else {
				ExitPaymentDialog paymentDialog = new ExitPaymentDialog();
				paymentDialog.setup(getActivity(), purchaseStarted, amount);
				paymentDialog.show();
			}

		} else if (id == R.id.redeemNow) {

			// The previous error and result panels are cleared first, so only this attempt's
			// outcome stays visible.
			StringUtils.hideKeyboard(getActivity());
			errorMessage.setVisibility(View.GONE);
			successLayout.setVisibility(View.GONE);
			payNowLayout.setVisibility(View.GONE);

			if (voucherCodeField.getText().toString().trim().isEmpty()) {
				errorMessage.setText("*Please enter your voucher code");
				errorMessage.setVisibility(View.VISIBLE);
			} else {
				// ANDROID_ID is sent as the device uuid. The password comes from the same
				// "SaveUserDetails" preferences used by the crypto flow.
				String uid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				String username = UserSession.getInstance().getAccountUsername(0);
				String voucherCode = voucherCodeField.getText().toString().trim();
				SharedPreferences prefs = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
				String password = prefs.getString("uPassword", "N/A");
				// Maps paymentMethod to the server's code. cashU, rechargeCoupon and "N/A" are all
				// sent as "None".
				String pay_method = "None";

				if (paymentMethod.equals("card_payment")) {
					pay_method = "CC";
				} else if (paymentMethod.equals("paypal")) {
					pay_method = "PAYPAL";
				} else if (paymentMethod.equals("In_app_purchase")) {
					pay_method = "INAPP";
				} else if (paymentMethod.equals("cryptoPayment")) {
					pay_method = "CRYPTO";
				}
				progressHelper = new LoadingDialog(getActivity());
				new VoucherTask(getActivity(), uid, username, password, pay_method, voucherCode).execute();
			}

		}
	}

	/**
	 * Posts the voucher to "apply_vouchersv2" and reads the reply into voucherResponse, which
	 * starts as "". A discount voucher changes the tile labels. A credit voucher only shows the
	 * amount received.
	 */
	public class VoucherTask extends AsyncTask<Void, Void, Void> {

		Context context;
		String uuid, username, password, payMethod, voucher;

		public VoucherTask(Context context, String uuid, String username, String password, String payMethod, String voucher) {
			this.context = context;
			this.uuid = uuid;
			this.username = username;
			this.password = password;
			this.payMethod = payMethod;
			this.voucher = voucher;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiClient voucherApi = new ApiClient();
			try {
				voucherResponse = voucherApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
					put("method", "apply_vouchersv2");
					put("returnformat", "json");
					put("uuid", uuid);
					put("username", username);
					put("pay_method", payMethod);
					put("password", password);
					put("voucher", voucher);
				}});


			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			progressHelper.dismiss();

			if (voucherResponse != null) {

				try {
					JSONObject jsonobject = new JSONObject(voucherResponse);
					// As in the other tasks, any "error" key in the reply is shown under the
					// voucher field.
					if (jsonobject.toString().contains("\"error\":")) {
						errorMessage.setText("*" + jsonobject.getString("error"));
						errorMessage.setVisibility(View.VISIBLE);
					} else {
						String result_c = jsonobject.getString("Result");

						// Result "0" means accepted, with a Type of discount or credit. "1" means
						// the code was already used, and any other value counts as invalid.
						if (result_c.equals("0")) {
							String type = jsonobject.getString("Type");
							if (type.equals("discount")) {
								String amount = jsonobject.getString("Amount");
								discountExpiry = jsonobject.getString("discountexp");
								// Amount must be an integer string. Anything else throws
								// NumberFormatException, which lands in the outer catch and its
								// blocked check. The value is also saved to preferences, so the
								// next onCreateView restores the discount.
								discountPercent = Integer.parseInt(amount);
								SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
								editor.putInt("discount", Integer.parseInt(amount));
								editor.putString("discountExp", discountExpiry);
								editor.apply();
								// Redraws the tiles with the new discount labels, forcing
								// crypto-mode tiles when that is the active method.
								updatePaymentOptions(paymentMethod.equals("cryptoPayment"));
								LinphoneActivity.voucherStatus = 0;
							} else if (type.equals("credit")) {
								// The credit is already applied by the server, so this branch only
								// changes the screen and leaves discountPercent alone.
								String amount = jsonobject.getString("Amount");

								successLayout.setVisibility(View.VISIBLE);

								payNowLayout.setVisibility(View.VISIBLE);
								promoCodeView.setVisibility(View.GONE);
								errorMessage.setVisibility(View.GONE);
								voucherCodeField.setVisibility(View.GONE);
								redeemNowText.setVisibility(View.GONE);
								// INVISIBLE, unlike GONE, keeps the expiry row's space, so the
								// banner layout does not shift.
								expireLayout.setVisibility(View.INVISIBLE);
								viewExtraText.setVisibility(View.GONE);
								viewCreditText.setVisibility(View.VISIBLE);

								promoTypeText.setText("CREDIT");
								viewCreditText.setText("Received " + amount + " USD");
								Spanned msg = Html.fromHtml("You have received <b>" + amount + " USD </b> to your Lanvolia account.");
								successText.setText(msg);

								rootView.setFocusableInTouchMode(true);
								rootView.requestFocus();

								LinphoneActivity.voucherStatus = 0;
							}
						} else if (jsonobject.getString("Result").equals("1")) {
							errorMessage.setText("*Voucher code already been applied");
							errorMessage.setVisibility(View.VISIBLE);
						} else {
							errorMessage.setText("*Invalid voucher code");
							errorMessage.setVisibility(View.VISIBLE);
						}

					}
				} catch (Exception ex) {
					try {
						JSONObject jsonobject = new JSONObject(voucherResponse);
						String blocked = jsonobject.getString("blocked");
						if (blocked.equals("1")) {
							if (LinphoneActivity.isInstantiated())
								LinphoneActivity.instance().showBlockedIpDialog("Apply Vouchers");
						}

					} catch (Exception e) {
						Toast.makeText(context, "IP Blocked service temporarily down", 0).show();
					}
				}
			} else {
				if (LinphoneActivity.isInstantiated())
					LinphoneActivity.instance().showNetworkUnreachableDialog("Payment_check");
			}
		}

		@Override
		protected void onPreExecute() {
			progressHelper.show();
		}
	}

	/**
	 * Asks the server's "viewfp" method, in text format, how to proceed with a card payment. The
	 * reply goes into paypalResponse, the same field PaypalVerifyTask uses. ccAllowOrNot carries
	 * the "cc" preference through to the card screens.
	 */
	public class CreditCardTask extends AsyncTask<Void, Void, Void> {

		Context context;
		String username, ccAllowOrNot;

		public CreditCardTask(Context context, String username, String ccAllowOrNot) {
			this.context = context;
			this.username = username;
			this.ccAllowOrNot = ccAllowOrNot;
		}

		@Override
		protected Void doInBackground(Void... params) {

			ApiClient apiClient = new ApiClient();

			try {
				paypalResponse = apiClient.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
					put("method", "viewfp");
					put("returnformat", "text");
					put("username", username);
				}});

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			progressHelper.dismiss();

			if (paypalResponse != null) {

				try {
					JSONObject jsonobject = new JSONObject(paypalResponse);

					String queryResult = jsonobject.getString("Result");
					// Result "0" opens card entry with saving offered, "1" opens card entry
					// without it, and "2" opens the saved-card list with the whole reply stored
					// under "saveAllRecoreds". For example, amount "25" is saved as "USD 25". Any
					// other Result just closes the progress dialog.
					if (queryResult.equals("0")) {
						SharedPreferences.Editor editor = context.getSharedPreferences("creditCardBalance", Context.MODE_PRIVATE).edit();
						editor.putString("amount", "USD " + amount);
						editor.putString("ccAllowOrNot", ccAllowOrNot);
						editor.putString("saveoption", "yes");
						editor.putString("discountText", discountText);
						editor.putString("address", address);

						editor.apply();
						amount = "";

						LinphoneActivity.instance().displayCardPayment();

					} else if (queryResult.equals("1")) {
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("creditCardBalance", Context.MODE_PRIVATE).edit();
						editor.putString("amount", "USD " + amount);
						editor.putString("ccAllowOrNot", ccAllowOrNot);
						editor.putString("saveoption", "no");
						editor.putString("discountText", discountText);
						editor.putString("address", address);

						editor.apply();
						amount = "";
						LinphoneActivity.instance().displayCardPayment();

					} else if (queryResult.equals("2")) {
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("creditCardBalance", Context.MODE_PRIVATE).edit();
						editor.putString("amount", "USD " + amount);
						editor.putString("ccAllowOrNot", ccAllowOrNot);
						editor.putString("saveoption", "yes");
						editor.putString("saveAllRecoreds", paypalResponse);
						editor.putString("discountText", discountText);
						editor.putString("address", address);
						editor.apply();
						amount = "";
						LinphoneActivity.instance().displaySavedCards();

					}


				} catch (JSONException jsonException) {

					// Same fallback as the other tasks: a reply that fails to parse is checked for
					// "blocked" set to "1".
					try {
						JSONObject jsonobject = new JSONObject(paypalResponse);
						String blocked = jsonobject.getString("blocked");
						if (blocked.equals("1")) {
							if (LinphoneActivity.isInstantiated())
								LinphoneActivity.instance().showBlockedIpDialog("Viewfp 02");
						}

					} catch (Exception e) {
						if (context != null)
							Toast.makeText(context, "IP Blocked service temporarily down", 0).show();
					}
				}
			} else {
				if (LinphoneActivity.isInstantiated())
					LinphoneActivity.instance().showNetworkUnreachableDialog("Viewfp 02");
			}

			progressHelper.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressHelper.show();
		}
	}

	/**
	 * Verifies a confirmed PayPal payment with the server through PaypalApi, using the fragment's
	 * amount for tracking and reporting.
	 */
	public class PaypalVerifyTask extends AsyncTask<Void, Void, Void> {

		Context context;
		String username, paymentId, token, currency;

		public PaypalVerifyTask(Context context, String username, String paymentId, String token, String currency) {
			this.context = context;
			this.username = username;
			this.paymentId = paymentId;
			this.token = token;
			this.currency = currency;
		}

		@Override
		protected Void doInBackground(Void... params) {
			PaypalApi paypalApi = new PaypalApi();
			paypalResponse = paypalApi.verifyPayment(username, paymentId, token, currency, LinphoneActivity.instance().getApiUrl());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressHelper.dismiss();

			if (paypalResponse != null) {

				try {


					JSONObject jsonObject = new JSONObject(paypalResponse);
					String paypalResponse_r = jsonObject.getString("Result");

					// Result "0" is success. Analytics, the tracking event and revenue logging sit
					// in their own try, so a failure there, such as amount no longer parsing as a
					// number, does not stop the success dialog.
					if (paypalResponse_r.equals("0")) {

						try {
							FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
							mFirebaseAnalytics.logEvent("payment_success_lanvolia_paypal", new Bundle());

							AdjustEventTracker adjEvent = AdjustEventTracker.getInstance(getActivity());
							adjEvent.logEvent("payment_success_lanvolia_paypal");
							adjEvent.flush();

							LinphoneActivity.instance().logPurchaseRevenue(Double.parseDouble(amount));
							LinphoneActivity.instance().reportTopup(amount);
						} catch (Exception ex) {

						}

						String msg = jsonObject.getString("Message");
						Toast.makeText(context, "Payment successfully done", Toast.LENGTH_SHORT).show();

						SuccessFailDialog sfailDialog = new SuccessFailDialog();
						// A message saying the payment is still being verified gets an amber
						// dialog. Any other success message gets green.
						if (msg.contains("Your payment is being verified")) {
							sfailDialog.create(context, "Payment Completed", msg, "GO BACK TO DIALER", "#FFCC22", 8);
						} else {
							sfailDialog.create(context, "Payment Completed", msg, "GO BACK TO DIALER", "#3FC244", 8);
						}
						sfailDialog.show();
						// Clearing amount and setting paymentDone makes back go to the dialer. The
						// "UpdateBalanceOk" preference is flagged for code that reads it to
						// refresh the balance.
						amount = "";
						paymentDone = "yes";
						SharedPreferences.Editor editor = getActivity().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE).edit();
						editor.putString("setToUpdate", "updateNow");
						editor.apply();

					} else if (paypalResponse_r.equals("1")) {
						// Result "1" still reports the top-up attempt, then shows the server's
						// message in a red error dialog.
						LinphoneActivity.instance().reportTopup(amount);
						String errorResponse = jsonObject.getString("Message");

						SuccessFailDialog failDialog = new SuccessFailDialog();
						failDialog.create(context, "Topup Error", errorResponse, "GO BACK TO DIALER", "#E62E34", 0);
						failDialog.show();
					}
				} catch (JSONException jsonException) {
					try {
						JSONObject jsonobject = new JSONObject(paypalResponse);
						String blocked = jsonobject.getString("blocked");
						if (blocked.equals("1")) {
							if (LinphoneActivity.isInstantiated())
								LinphoneActivity.instance().showBlockedIpDialog("Paypalau 01");
						}

					} catch (Exception e) {
						if (getActivity() != null)
							Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
					}
				}
			} else {
				if (LinphoneActivity.isInstantiated() == true) {
					LinphoneActivity.instance().showNetworkUnreachableDialog("Paypalau 01");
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
	 * Sends an in-app purchase's token, time and order id to the server's "androidinapp" method.
	 * It runs without a progress dialog and starts from handlePurchase, whether the purchase comes
	 * from the billing listener or from onResume's query.
	 */
	public class InAppPurchaseTask extends AsyncTask<Void, Void, Void> {

		Context context;
		String username, productId, purchaseToken, purchaseTime, orderId;

		public InAppPurchaseTask(Context context, String username, String productId, String purchaseToken, String purchaseTime, String orderId) {
			this.context = context;
			this.username = username;
			this.productId = productId;
			this.purchaseToken = purchaseToken;
			this.purchaseTime = purchaseTime;
			this.orderId = orderId;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiClient inAppPurchaseApi = new ApiClient();
			try {
				inAppResponse = inAppPurchaseApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
					put("method", "androidinapp");
					put("returnformat", "json");
					put("username", username);
					put("productId", productId);
					put("token", purchaseToken);
					put("purchaseTime", purchaseTime);
					put("orderID", orderId);
				}});

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any non-null reply leads to consuming the purchase, which lets the same product be
			// bought again. The fragment's current amount, kept set during in-app purchases, is
			// reported as the top-up.
			if (inAppResponse != null) {
				ConsumeParams consumeParams =
						ConsumeParams.newBuilder()
								.setPurchaseToken(purchaseToken)
								.build();

				billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String outToken) {
						// Handle the result of the consumption
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && context != null) {
							Toast.makeText(context, "Consumed!", Toast.LENGTH_LONG).show();
						}
					}
				});

				if (LinphoneActivity.isInstantiated()) {
					LinphoneActivity.instance().reportTopup(amount);
				}

			} else {
				if (LinphoneActivity.isInstantiated()) {
					LinphoneActivity.instance().showNetworkUnreachableDialog("InAppPurchaseWebService 01");
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Settings are read fresh from preferences on every view creation. Missing keys fall back
		// to "N/A", which matches no method or allow value.
		View view = inflater.inflate(R.layout.paymentfragment2, container, false);

		username = UserSession.getInstance().getAccountUsername(0);

		if (!isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
		}

		SharedPreferences prefs = getActivity().getSharedPreferences("get_payment_details", Context.MODE_PRIVATE);
		allowOneDollar = prefs.getString("allow1", "N/A");
		allowFiveDollar = prefs.getString("allow5", "N/A");
		allowTenDollar = prefs.getString("allow10", "N/A");
		allowTwentyFiveDollar = prefs.getString("allow25", "N/A");
		allowFiftyDollar = prefs.getString("allow50", "N/A");
		allowHundredDollar = prefs.getString("allow100", "N/A");
		currencyCode = prefs.getString("pp", "N/A");
		ccInfo = prefs.getString("cc", "N/A");
		paymentMethod = prefs.getString("paymentway", "N/A");
		// This is where a discount saved by VoucherTask comes back after the screen is recreated.
		discountPercent = prefs.getInt("discount", 0);
		address = prefs.getString("address", "N/A");
		discountExpiry = prefs.getString("discountExp", "N/A");

		paypalImage = (ImageView) view.findViewById(R.id.payment_image_pp);
		ccImageLayout = (ViewGroup) view.findViewById(R.id.payment_image_cc);
		cryptoIcon = (TextView) view.findViewById(R.id.crypto_image_icon);
		fiveDsLayout = view.findViewById(R.id.fiveDs);
		fiveDsLayout.setOnClickListener(this);
		tenDsLayout = view.findViewById(R.id.tenDs);
		tenDsLayout.setOnClickListener(this);
		topupLayout = view.findViewById(R.id.topup_layout_1);
		oneDsLayout = view.findViewById(R.id.oneDs);
		oneDsLayout.setOnClickListener(this);
		dollarOneText = (TextView) view.findViewById(R.id.txt_dollar_1);
		fiftyDsLayout = view.findViewById(R.id.fiftyDs);
		fiftyDsLayout.setOnClickListener(this);
		hundredDsLayout = view.findViewById(R.id.hundredDs);
		hundredDsLayout.setOnClickListener(this);
		twentyFiveDsLayout = view.findViewById(R.id.twentyFiveDs);
		twentyFiveDsLayout.setOnClickListener(this);
		backToContact = view.findViewById(R.id.backToContact);
		backToContact.setOnClickListener(this);
		successMessage = view.findViewById(R.id.successmsg);
		backToDialerButtonText = view.findViewById(R.id.backTodilaer);
		backToDialerButtonText.setOnClickListener(this);
		oneDsText = view.findViewById(R.id.oneDsText);
		fiveDsText = view.findViewById(R.id.fiveDsText);
		tenDsText = view.findViewById(R.id.tenDsText);
		twentyFiveDsText = view.findViewById(R.id.twentyFiveDsText);
		fiftyDsText = view.findViewById(R.id.fiftyDsText);
		hundredDsText = view.findViewById(R.id.hundredDsText);
		scrollView = view.findViewById(R.id.scrollViewLayout);
		promoCodeView = view.findViewById(R.id.promoCodeView);
		voucherCodeField = view.findViewById(R.id.voucherCodeTxt);
		errorMessage = view.findViewById(R.id.errorMsg);
		redeemNowText = view.findViewById(R.id.redeemNow);
		redeemNowText.setOnClickListener(this);
		promoTypeText = view.findViewById(R.id.promoType);
		successLayout = view.findViewById(R.id.successLayout);
		expireLayout = view.findViewById(R.id.expireLayout);
		payNowLayout = view.findViewById(R.id.payNowLayout);
		successText = view.findViewById(R.id.successMsg);
		viewExtraText = view.findViewById(R.id.viewExtra);
		viewCreditText = view.findViewById(R.id.viewCredit);
		expireDateText = view.findViewById(R.id.expireDate);
		rootView = view;

		// Crypto mode forces the larger tiles visible and swaps in the crypto icon. cashU, card
		// and in-app purchases share the card image.
		if (paymentMethod.equals("cryptoPayment")) {
			updatePaymentOptions(true);
			paypalImage.setVisibility(View.GONE);
			ccImageLayout.setVisibility(View.GONE);
			cryptoIcon.setVisibility(View.VISIBLE);
		} else {
			updatePaymentOptions(false);
			if (paymentMethod.equals("paypal")) {
				paypalImage.setVisibility(View.VISIBLE);
				ccImageLayout.setVisibility(View.GONE);
			} else if (paymentMethod.equals("card_payment")) {
				paypalImage.setVisibility(View.GONE);
				ccImageLayout.setVisibility(View.VISIBLE);
			} else if (paymentMethod.equals("cashU")) {
				paypalImage.setVisibility(View.GONE);
				ccImageLayout.setVisibility(View.VISIBLE);
			} else if (paymentMethod.equals("In_app_purchase")) {
				paypalImage.setVisibility(View.GONE);
				ccImageLayout.setVisibility(View.VISIBLE);
			}
		}


		// Only PURCHASED, not-yet-acknowledged purchases are sent on. Pending ones are skipped
		// here, and onResume's query picks them up once they reach PURCHASED.
		billingClient = BillingClient.newBuilder(getActivity())
				.enablePendingPurchases()
				.setListener(new PurchasesUpdatedListener() {
					@Override
					public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
							// Handle the purchases
							for (Purchase purchase : purchases) {
								if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
									handlePurchase(purchase);
								}
							}
						}
					}
				}).build();

		// The back key is handled on the root view with the same rule as the back buttons.
		// Returning true consumes the key, so the activity does not also act on it.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (paymentDone.equals("yes")) {
						LinphoneActivity.instance().updateNavigationState();
						LinphoneActivity.instance().updateNavigationState();
						LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
					} else {

						ExitPaymentDialog paymentDialog = new ExitPaymentDialog();
						paymentDialog.setup(getActivity(), purchaseStarted, amount);
						paymentDialog.show();
					}

					return true;
				}
				return false;
			}
		});

		// The voucher field takes focus and receives key events itself, so it needs its own
		// back-key handler with the same rule.
		voucherCodeField.setFocusableInTouchMode(true);
		voucherCodeField.requestFocus();
		voucherCodeField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (paymentDone.equals("yes")) {
						LinphoneActivity.instance().updateNavigationState();
						LinphoneActivity.instance().updateNavigationState();
						LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
					} else {

						ExitPaymentDialog paymentDialog = new ExitPaymentDialog();
						paymentDialog.setup(getActivity(), purchaseStarted, amount);
						paymentDialog.show();
					}

					return true;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		// Stops the PayPal service before the fragment is torn down.
		getActivity().stopService(new Intent(getActivity(), PayPalService.class));
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Removing the listener here pairs with registering it in onResume. Without this, each
		// resume would add another listener.
		unregisterKeyboardListener();
		super.onPause();
	}

	@Override
	public void onResume() {
		// The keyboard listener and window setup run only while the activity instance exists. The
		// whole window is set to resize for the keyboard and to keep the keyboard closed on entry,
		// even though the voucher field requests focus.
		super.onResume();

		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().updateNavigationState();
			// Register keyboard listener
			registerKeyboardListener();

			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		}

		// Each resume asks the billing client for in-app purchases and forwards any PURCHASED but
		// unacknowledged ones. A purchase finished while the screen was away is then still sent to
		// the server.
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// List of purchases made
					for (Purchase purchase : list) {
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
							handlePurchase(purchase);
						}
					}
				}
			}
		});

		// Sets the back-key handler again on the fragment's view, which replaces the one set on
		// the same view in onCreateView, and gives that view focus.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (paymentDone.equals("yes")) {
						LinphoneActivity.instance().updateNavigationState();
						LinphoneActivity.instance().updateNavigationState();
						LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
					} else {

						ExitPaymentDialog paymentDialog = new ExitPaymentDialog();
						paymentDialog.setup(getActivity(), purchaseStarted, amount);
						paymentDialog.show();
					}

					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Opens the billing connection and starts the purchase only when setup returns OK. Any other
	 * setup result drops the purchase and shows the store's answer to the user. On disconnect it
	 * calls itself again with the same amount, so retries repeat until a setup succeeds.
	 */
	private void connectBillingAndPurchase(String purchaseAmount) {
		// Each call starts a new connection attempt with its own callback, which keeps the amount
		// for that purchase.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					purchaseSku(purchaseAmount);
				} else if (getActivity() != null) {
					// The activity is checked first, so a fragment that has been detached shows
					// nothing. The toast is posted through runOnUiThread.
					getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), billingResult.getDebugMessage(), Toast.LENGTH_LONG).show());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Retrying with the same purchaseAmount lets the purchase resume after a
				// reconnect.
				connectBillingAndPurchase(purchaseAmount);
			}
		});
	}

	private void updateBottomBarVisibility() {
		// Shows or hides the tab bar according to the boolean resource for second-level views.
		// This restores its normal state once the keyboard closes or the screen pauses.
		LinphoneActivity.instance().hideTabBar(getResources().getBoolean(R.bool.hide_bottom_bar_on_second_level_views));
	}
}
