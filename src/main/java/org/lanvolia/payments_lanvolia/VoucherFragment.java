/*
 * Handles voucher redemption. The redeem button clears earlier messages, rejects an empty code,
 * gathers the device id, account username and saved password, and starts ApplyVoucherTask. The
 * task shows a loading dialog, sends an "apply_vouchersv2" request in the background, then on the
 * UI thread reads the JSON reply. A discount reply stores its percentage and expiry in shared
 * preferences. A credit reply only shows the amount, and error, reused or invalid codes set
 * errorText. The back button and the device back key both open ExitPaymentDialog instead of
 * leaving, and pay-now opens PaymentLauncher.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import session.UserSession;

import app.styles.LoadingDialog;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.utils.VerticalTextView;
import org.lanvolia.utils.StringUtils;

public class VoucherFragment extends Fragment implements View.OnClickListener{

	
	View rootView ;
	TextView backToContactBtn,redeemBtn,errorText,successText,expireText,payNowBtn;
	VerticalTextView promoTypeText;
	EditText voucherInput;
	LinearLayout expireLayout,successLayout;
	LoadingDialog loader;
	String response = "";
	/**
	 * Kept as a string for display and parsed to int only when storing a discount; a credit result
	 * resets it to "0".
	 */
	String discountAmount = "0";
	
	
		@Override
		public void onClick(View v) {
			
			// Backing out goes through a confirmation dialog rather than closing the screen
			// directly.
			if (v.getId() == R.id.backToContact) {
				ExitPaymentDialog exitDialog = new ExitPaymentDialog();
				exitDialog.setup(getActivity(),"no","voucher");
				exitDialog.show();
			}
			
			else if (v.getId() == R.id.redeemNow) {


				StringUtils.hideKeyboard(getActivity());
				errorText.setVisibility(View.GONE);
				successLayout.setVisibility(View.GONE);
				expireLayout.setVisibility(View.INVISIBLE);
				
				// Hiding all three result areas first means only the outcome of this attempt is
				// visible.
				if (voucherInput.getText().toString().trim().isEmpty()) {
					errorText.setText("*Please enter your voucher code");
					errorText.setVisibility(View.VISIBLE);
				} else {

					String uuid = Settings.Secure.getString(getActivity()
							.getContentResolver(), Settings.Secure.ANDROID_ID);

					String username = UserSession.getInstance().getAccountUsername(0);
					String voucherCode = voucherInput.getText().toString().trim();
					
					SharedPreferences preferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
					String password = preferences.getString("uPassword", "N/A");

					// The loader has to exist before execute, because onPreExecute calls
					// loader.show() and onPostExecute dismisses it.
					loader = new LoadingDialog(getActivity());
					
					new ApplyVoucherTask(getActivity(), uuid, username, password, voucherCode)
							.execute();
					
				}
			}
			
			else if (v.getId() == R.id.payNow) {
				
				String username = UserSession.getInstance().getAccountUsername(0);
				
				PaymentLauncher payment =   new PaymentLauncher();
				payment.showPaymentDialog(getActivity(), username,"no");
				payment.setupViews();

			}

		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.voucher_code_enter, container,false);

			backToContactBtn = (TextView) rootView.findViewById(R.id.backToContact);
			backToContactBtn.setOnClickListener(this);

			voucherInput= (EditText) rootView.findViewById(R.id.voucherCodeTxt);
			errorText = (TextView) rootView.findViewById(R.id.errorMsg);

			redeemBtn = (TextView) rootView.findViewById(R.id.redeemNow);
			redeemBtn.setOnClickListener(this);

			successLayout = (LinearLayout) rootView.findViewById(R.id.successLayout);
			expireLayout  = (LinearLayout) rootView.findViewById(R.id.expireLayout);
			promoTypeText = (VerticalTextView) rootView.findViewById(R.id.promoType);
			successText   = (TextView) rootView.findViewById(R.id.successMsg);
			expireText    = (TextView) rootView.findViewById(R.id.expireDate);
			payNowBtn     = (TextView) rootView.findViewById(R.id.payNow);
			payNowBtn.setOnClickListener(this);

			
			// Returning true consumes the back key so the default back navigation does not happen.
			// Only ACTION_DOWN reacts, so one press opens one dialog, not two.
			rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
						ExitPaymentDialog exitDialog = new ExitPaymentDialog();
						exitDialog.setup(getActivity(),"no","voucher");
						exitDialog.show();
						return true;
					}
					return false;
				}
			} );
			
			voucherInput.setFocusableInTouchMode(true);
			voucherInput.requestFocus();
			// The focused input gets key events first, so it needs its own back handler for the
			// same dialog to appear while typing.
			voucherInput.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
						ExitPaymentDialog exitDialog = new ExitPaymentDialog();
						exitDialog.setup(getActivity(),"no","voucher");
						exitDialog.show();
						return true;
					}
					return false;
				}
			} );
			
			return rootView;
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Closes a loader still showing when the view is torn down mid-request.
			if (loader != null) loader.dismiss();
		}


		 public class ApplyVoucherTask extends AsyncTask<Void, Void,Void> {

			 Context context;
			 String uuid, username, password, voucherCode;

			 public ApplyVoucherTask(Context context, String uuid, String username, String password, String voucherCode) {
				 this.context = context;
				 this.uuid = uuid;
				 this.username = username;
				 this.password = password;
				 this.voucherCode = voucherCode;
			 }

			 @Override
			 protected Void doInBackground(Void... voids) {
				 ApiClient voucherApi = new ApiClient();
				 try {

					 // The reply goes into the fragment's response field, which onPostExecute
					 // reads. After an IOException the field is not reassigned and keeps its
					 // earlier value, initially "".
					 response = voucherApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>(){{

						 put("method",	"apply_vouchersv2");
						 put("returnformat", "json");
						 put("uuid", uuid);
						 put("username", username);
						 put("password",password);
						 put("voucher", voucherCode);
					 }});

				 } catch (IOException e) {
					 e.printStackTrace();
				 }
				 return null;
			 }

			 @Override
			 protected void onPostExecute(Void aVoid) {
				 loader.dismiss();
				 // A null reply from sendRequest is treated as no network, and the dialog is shown
				 // only if the activity instance exists.
				 if (response == null) {
					 if(LinphoneActivity.isInstantiated())
						 LinphoneActivity.instance().showNetworkUnreachableDialog("Payment_check");

				 } else {
					 try {
						 JSONObject jObj = new JSONObject(response);

						 // The check looks for a key named error anywhere in the serialized reply,
						 // nested ones included. getString then needs it at top level, otherwise
						 // it throws into the catch below.
						 if (jObj.toString().contains("\"error\":")) {

							 errorText.setText("*"+jObj.getString("error"));
							 errorText.setVisibility(View.VISIBLE);

						 } else {

							 // "Result" 0 means applied, 1 means already used, and anything else
							 // is treated as invalid.
							 if (jObj.getString("Result").equals("0")) {

								 if (jObj.getString("Type").equals("discount")) {

									 discountAmount = jObj.getString("Amount");
									 String expireDate = jObj.getString("discountexp");

									 SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
									 // The amount must be a plain integer. For example "15" stores
									 // 15 and shows "Get Extra 15%", while "15.5" throws
									 // NumberFormatException into the catch below.
									 editor.putInt("discount", Integer.parseInt(discountAmount));
									 editor.putString("discountExp", expireDate);
									 editor.apply();

									 successLayout.setVisibility(View.VISIBLE);
									 successText.setText(Html.fromHtml("You will receive extra " + "<b>" + discountAmount + "% </b> for the next payment you make."));
									 promoTypeText.setText("DISCOUNT");
									 expireText.setText(expireDate);
									 expireLayout.setVisibility(View.VISIBLE);
									 payNowBtn.setText("Get Extra " + discountAmount + "%");
									 LinphoneActivity.creditRefreshState = 0;

								 } else if (jObj.getString("Type").equals("credit")) {
									 discountAmount = "0";
									 String creditAmount = jObj.getString("Amount");

									 successLayout.setVisibility(View.VISIBLE);
									 expireLayout.setVisibility(View.INVISIBLE);
									 promoTypeText.setText("CREDIT");
									 payNowBtn.setText("More Credit");
									 successText.setText(Html.fromHtml("You have received " + "<b>" + creditAmount + " USD </b>" + " to your Lumacall account."));
									 LinphoneActivity.creditRefreshState = 0;
								 }

							 } else if (jObj.getString("Result").equals("1")) {
								 errorText.setText("*Voucher code already been applied");
								 errorText.setVisibility(View.VISIBLE);

							 } else {
								 errorText.setText("*Invalid voucher code");
								 errorText.setVisibility(View.VISIBLE);
							 }
						 }
					 } catch (Exception t) {
						 // Any failure above, including a reply that is not JSON, lands here. The
						 // reply is parsed again and checked for "blocked" equal to "1". If that
						 // also fails, for example with no "blocked" key, a short toast (duration
						 // 0) is shown.
						 try {

							 JSONObject jObj = new JSONObject(response);
							 if(jObj.getString("blocked").equals("1")){

								 if(LinphoneActivity.isInstantiated())
									 LinphoneActivity.instance().showBlockedIpDialog("Apply Vouchers");

							 }

						 }catch(Exception e){

							 Toast.makeText(context,"IP Blocked service temporarily down",0).show();

						 }

					 }
				 }
			 }

			 @Override
			 protected void onPreExecute() {
					// Runs on the UI thread before doInBackground, using the loader created in
					// onClick.
					loader.show();
			 }
		}


		@Override
		public void onResume() {
			super.onResume();
			// Refreshes the activity's navigation state whenever this screen returns to the
			// foreground.
			if (LinphoneActivity.isInstantiated()) {
				LinphoneActivity.instance().updateNavigationState();
			}
			
		}
}
