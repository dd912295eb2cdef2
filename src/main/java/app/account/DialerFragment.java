/*
 * Runs the dialer screen. Each edit of the address field, through a text watcher, looks up a
 * per-minute rate in a Firebase realtime database and searches the device contacts for a matching
 * number. Dialed digits are first normalized against the home country code saved in preferences. A
 * found rate is shown with the remaining talk time from the saved balance, and a nested country
 * listener stores the phone code on CoreHolder. View creation also runs a permission chain, wires
 * the call, erase and add-contact buttons, and may fetch an onboarding message whose numeric
 * Result picks which panel appears. Shared preference files pass state between methods, and
 * Firebase listeners are kept in fields so the lifecycle callbacks can detach them.
 */
package app.account;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ui.CountryCostAdapter;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import api.ApiClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.mediastream.Log;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.fragments.StatusFragment;
import org.lanvolia.payments_lanvolia.PaymentLauncher;
import org.lanvolia.views.AddressText;
import org.lanvolia.views.CallButton;
import org.lanvolia.views.EraseButton;

import app.rates.CountryNameResolver;
import app.rates.CountryRate;
import session.UserSession;
import widgets.NumPadView;

public class DialerFragment extends Fragment
		implements View.OnClickListener {
	private NumPadView numPad;
	private AddressText addressText;
	private CallButton callButton;
	private View.OnClickListener addContactListener,
			callBackListener,
			transferListener;

	/**
	 * Static, so it is shared by every instance. updateCallButtons sets it from the activity's
	 * transfer state, and the transfer listener clears it. While it is true, an ongoing call does
	 * not swap the call button to the add-call image.
	 */
	private static boolean callActive = false;
	private ImageView addContactButton;
	RelativeLayout  rateDetailsLayout;
	private TextView callRateText, maxTalkTimeText, maxTalkTimeLabel;
	private TextView callRateTopic, callRateTopic12;
	/**
	 * Non-null from view creation or resume until onPause clears it, and getResumedInstance hands
	 * it out. Other code can use it to tell whether a dialer is currently in front.
	 */
	private static DialerFragment resumedInstance;
	/**
	 * When true, onResume empties the address field. setDialedText and fragment arguments set it
	 * false, so the next resume keeps the text once and then flips the flag back to true.
	 */
	private boolean keepDialedText = true;
	public static DialerFragment createdInstance;
	/**
	 * Each reference is paired with the listener of the same prefix in the fields below, so a
	 * listener can later be removed from the exact query it was added to.
	 */
	DatabaseReference minRateRef,prefixRef,searchRef,lookupRef,countryRef;
	String homeCountryCode;
	/**
	 * Digits that retryLookupRate queries. It is set by refreshRateForNumber and shortened by one
	 * digit after each miss.
	 */
	String lookupNumber;
	ValueEventListener minRateListener,prefixListener,searchListener,lookupListener,countryListener;
	int flagResourceId;
	int pendingRequests = 0;
	CountryNameResolver rateDbHelper;
	//for calling
	private TextView suggestedContactText,contactPicNoName;
	private CardView suggestedContactLayout;
	ImageView contactCallButton;
	/**
	 * Raw phone column of the first contact that lookupContactForNumber matched. onClick copies it
	 * into the address field or dials it.
	 */
	String suggestedNumber;

	/**
	 * Both lookups run after every change to the field, including changes made by setText. Text
	 * set programmatically therefore also refreshes the rate and the contact suggestion.
	 * onDestroyView detaches this watcher.
	 */
	private TextWatcher addressTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			refreshRateForNumber();
			lookupContactForNumber();
		}
	};
	Button onboardActionButton;
	TextView onboardText1,onboardText2,onboardText3;
	ImageView onboardImage,closeOnboardButton;
	LinearLayout onboardLayout,resultTwoLayout,resultThreeLayout;

	private RecyclerView countryRecyclerView;
	private RecyclerView.Adapter countryAdapter;
	private List<CountryRate> countryRates;
	private TextView viewMoreRatesText;
	/**
	 * Copies the bundled rate.db asset into the app's databases directory in 1 KB chunks. It
	 * returns true on success; on any exception it prints the stack trace and returns false.
	 * onCreateView ignores the result.
	 */
	private boolean copyRateDatabase(Context context) {
		try {
			InputStream input = context.getAssets().open("rate.db");
			FileOutputStream output = new FileOutputStream("/data/data/org.lanvolia/databases/rate.db");
			byte[] buffer = new byte[1024];

			int read;
			// read returns -1 at end of stream, so the loop ends there. It also ends on a
			// zero-length read.
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}

			output.flush();
			output.close();
			Log.w("MainActivity", "DB copied");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the cheapest-rate list for countries in the shared static
	 * LinphoneActivity.countryIsoList. One listener serves a single-value query per ISO. Each
	 * answer appends rows and notifies the adapter, so rows arrive in response order, not list
	 * order.
	 */
	private void loadCountryRates(String iso) {
		this.countryRecyclerView = (RecyclerView)this.getView().findViewById(R.id.common_country_recycler_view);
		this.countryRecyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
		this.countryRecyclerView.setLayoutManager(layoutManager);
		this.countryRates = new ArrayList<>();
		this.minRateRef = FirebaseDatabase.getInstance("https://pricing-store.example").getReference().child("full_rate_db/minimum_rate");
		this.minRateListener     = new ValueEventListener() {
			public void onDataChange(DataSnapshot snapshot) {
				if (snapshot.exists()) {
					Iterator children = snapshot.getChildren().iterator();

					while(children.hasNext()) {
						DataSnapshot child = (DataSnapshot)children.next();
						String key = child.getKey();
						// Reads iso and rate through the parent snapshot using the child key,
						// which reaches the same values as the child's own iso and rate nodes.
						String childIso = snapshot.child(key + "/iso").getValue().toString();
						String rate = snapshot.child(key + "/rate").getValue().toString();
						CountryRate countryRate = new CountryRate(childIso, key, rate);
						DialerFragment.this.countryRates.add(countryRate);
					}

					// countryAdapter is assigned further down, after the queries are sent. This
					// line relies on the callbacks being delivered after this method has returned.
					DialerFragment.this.countryAdapter.notifyDataSetChanged();
				}

			}

			public void onCancelled(DatabaseError error) {
			}
		};
		int start = 0;
		int index;
		// If the ISO is already listed, indices 0 to 3 are queried; otherwise the ISO is appended
		// and indices 0 to 4 are queried. Example: list [a,b,c,d] with iso e becomes [a,b,c,d,e],
		// and e is queried at index 4. The list must hold at least four entries, or five after
		// appending, or get throws; lookupCountryByPrefix swallows that exception.
		if (LinphoneActivity.countryIsoList.contains(iso)) {
			for(index = 0; index < 4; ++index) {
				this.minRateRef.orderByChild("iso").equalTo(LinphoneActivity.countryIsoList.get(index)).addListenerForSingleValueEvent(this.minRateListener);
			}
		} else {
			LinphoneActivity.countryIsoList.add(iso);
			for(index = start; index < 5; ++index) {
				this.minRateRef.orderByChild("iso").equalTo(LinphoneActivity.countryIsoList.get(index)).addListenerForSingleValueEvent(this.minRateListener);
			}
		}
		this.countryAdapter = new CountryCostAdapter(this.countryRates, this.getActivity());
		this.countryRecyclerView.setAdapter(this.countryAdapter);

	}



	/**
	 * Returns false when no next time is stored. Otherwise it returns true only when the stored
	 * time is strictly earlier than now; equal times count as not due. Now is formatted and
	 * reparsed through the same second-precision pattern, so milliseconds do not affect the
	 * comparison.
	 */
	public boolean isNextOnboardDue(){

		DateFormat format = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		Date now = new Date();
		String nowTationTime =format.format(now);
		String nextOnborTime = this.getNextOnboardTime();
		if(nextOnborTime==null){
			return false;
		}
		Date format1 = null;
		Date format2 = null;
		try {
			format1 = format.parse(nowTationTime);
			format2 = this.parseTimestamp(nextOnborTime);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if(format2.compareTo(format1)<0){
			return true;
		}else{
			return  false;
		}

	}

	private Date parseTimestamp(String timestamp) throws Exception {
		DateFormat format = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		return format.parse(timestamp);

	}

	/**
	 * Stores a time 24 hours from now as the next onboarding time. Now is first rounded to whole
	 * seconds through the pattern. Example: a call at 13:05:00 stores 13:05:00 of the following
	 * day.
	 */
	public void scheduleNextOnboard(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		String now = format.format(new Date());
		try {
			calendar.setTime(format.parse(now));
			// Field 10 is Calendar.HOUR, so this adds 24 hours and rolls the day over as needed.
			calendar.add(10, 24);
			Date nextDate = format.parse(format.format(calendar.getTime()));
			// The stored string uses the same yyyy:MM:dd:HH:mm:ss pattern that parseTimestamp
			// reads back in isNextOnboardDue.
			saveNextOnboardTime(format.format(calendar.getTime()));

		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This setter and the getters and setters below all use the ON_BOARD_PREF file. apply writes
	 * asynchronously but updates the in-memory values at once, so a following get sees the new
	 * value.
	 */
	public void saveNextOnboardTime(String time) {
		SharedPreferences prefs = this.getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("NEXT_ON_BOARD_TIME", time);
		editor.apply();
	}

	public String getNextOnboardTime(){
		SharedPreferences prefs = this.getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE);
		return prefs.getString("NEXT_ON_BOARD_TIME", null);
	}

	public void savePreviousOnboardResult(int result) {
		SharedPreferences prefs = this.getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PREVIOUS_ON_BOARD_RESULT", result);
		editor.apply();
	}

	/**
	 * The default of -1 means no result has been stored. It never equals the server results 1, 2,
	 * 3 or 10, so the first result 2 or 3 is always shown.
	 */
	public int getPreviousOnboardResult(){
		SharedPreferences prefs = this.getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE);
		return prefs.getInt("PREVIOUS_ON_BOARD_RESULT", -1);
	}

	public void savePreviousOnboardUrl(String url) {
		SharedPreferences prefs = this.getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREVIOUS_ON_BOARD_RESULT_10_URL", url);
		editor.apply();
	}

	/**
	 * A null return means no result-10 message has been shown yet. onPostExecute then shows the
	 * message regardless of the last stored result.
	 */
	public String getPreviousOnboardUrl(){
		SharedPreferences prefs = this.getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE);
		return prefs.getString("PREVIOUS_ON_BOARD_RESULT_10_URL", null);
	}

	/**
	 * Handles a result-10 response. The result and the 24-hour schedule are saved before any JSON
	 * field is read. The URL is saved only after the three texts are set. A missing key throws and
	 * is swallowed silently: if text1 is missing, the result is recorded as 10 and rescheduled but
	 * no URL is stored.
	 */
	private void showOnboardResult(JSONObject response) {
		try {
			this.savePreviousOnboardResult(10);
			this.scheduleNextOnboard();
			this.onboardLayout.setVisibility(View.VISIBLE);
			this.resultTwoLayout.setVisibility(View.VISIBLE);
			this.onboardText1.setText(response.getString("text1"));
			this.onboardText2.setText(response.getString("text2"));
			this.onboardText3.setText(response.getString("text3"));
			String imageUrl = response.getString("URL");
			String buttonName = response.getString("button_name");
			this.savePreviousOnboardUrl(imageUrl);
			this.onboardActionButton.setText(buttonName);
			Glide.with(this.getActivity()).load(imageUrl).thumbnail(Glide.with(this.getActivity()).load(R.drawable.loading_gif_notication).centerCrop()).centerCrop().into(this.onboardImage);
			this.closeOnboardButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					DialerFragment.this.onboardLayout.setVisibility(View.GONE);
				}
			});
			this.onboardActionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					DialerFragment.this.onboardLayout.setVisibility(View.GONE);
					// The action is picked by a case-insensitive substring match on the button
					// label, and the first matching branch wins. Example: "Add Credit Now" opens
					// the payment dialog. A label that matches no branch only hides the panel.
					if (buttonName.toLowerCase().contains("payment") || buttonName.toLowerCase().contains("add credit")) {
						PaymentLauncher payment = new PaymentLauncher();
						payment.showPaymentDialog(DialerFragment.this.getActivity(), UserSession.getInstance().getAccountUsername(0), "no");
						payment.setupViews();
					} else if(buttonName.toLowerCase().contains("share lanvolia") || buttonName.toLowerCase().contains("invite your friend") ){ // Share the app with a friend
						LinphoneActivity.instance().displayInviteFriends();
					}else if(buttonName.toLowerCase().contains("transfer") ){
						LinphoneActivity.instance().displayTransfer("");
					}else if(buttonName.toLowerCase().contains("playstore") || buttonName.toLowerCase().contains("rate us")){
						Uri marketUri = Uri.parse("market://details?id=" + DialerFragment.this.getActivity().getPackageName());
						Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);
						marketIntent.addFlags(1208483840);

						// If no app handles the market scheme, startActivity throws. The catch
						// then opens the web store page for the same package.
						try {
							DialerFragment.this.getActivity().startActivity(marketIntent);
						} catch (Exception e) {
							DialerFragment.this.getActivity().startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + DialerFragment.this.getActivity().getPackageName())));
						}

					}else if(buttonName.toLowerCase().contains("call rate") ){
						SharedPreferences ratePrefs = DialerFragment.this.getActivity().getSharedPreferences("new_rate_amount", Context.MODE_PRIVATE);
						SharedPreferences.Editor rateEditor = ratePrefs.edit();
						// Sets both keys to N/A, the placeholder this file reads back as "unset"
						// in other preference files, before opening the call-rates screen.
						rateEditor.putString("isoAmount", "N/A");
						rateEditor.putString("LocalCoun", "N/A");
						rateEditor.apply();
						LinphoneActivity.instance().displayCallRates();
					}else if(buttonName.toLowerCase().contains("support") || buttonName.toLowerCase().contains("contact us") ){
						SharedPreferences notificationPrefs = DialerFragment.this.getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
						SharedPreferences.Editor notificationEditor = notificationPrefs.edit();
						notificationEditor.putString("displayNewChat", "no");
						notificationEditor.apply();
						LinphoneActivity.instance().displaySupportTickets("Will be in touch soon..");
					}else if(buttonName.toLowerCase().contains("continue") ){
						LinphoneActivity.instance().continueOnboarding();
					}
				}
			});
		} catch (Exception ignored) {

		}
	}

	/**
	 * Highlights the call button with a TapTargetView overlay. The listener only delegates to the
	 * library's default target-click handling.
	 */
	public void showCallTapTarget(){
		TapTargetView.showFor(this.getActivity(), TapTarget.forView(this.getView().findViewById(R.id.call), "Call Now", "Go ahead, Try out an international call. your first call is on us.")
				.outerCircleColor(R.color.lanvolia_theme_blue_color)
				.outerCircleAlpha(0.96f)
				.targetCircleColor(R.color.white_color)
				.titleTextSize(20)
				.titleTextColor(R.color.white_color)
				.descriptionTextSize(15)
				.descriptionTextColor(R.color.red_color)
				.textColor(R.color.white_color)
				.textTypeface(Typeface.SANS_SERIF)
				.dimColor(R.color.black_color)
				.drawShadow(true)
				.cancelable(true)
				.tintTarget(true)
				.transparentTarget(true)
				.targetRadius(80), new TapTargetView.Listener() {
			public void onTargetClick(TapTargetView view) {
				super.onTargetClick(view);
			}
		});
	}

	/**
	 * Highlights the first occurrence of typed within "name\nnumber". Example: name "Office",
	 * number "94771234567", typed "771234" gives start 9 and end 15. Flag 33 is
	 * SPAN_EXCLUSIVE_EXCLUSIVE. The avatar letter is the upper-cased first character of name, so
	 * name must be non-empty.
	 */
	public void showContactSuggestion(TextView view, String number, String typed, String name) {
		SpannableString text = new SpannableString(name + "\n" + number);
		int start = (name + "\n" + number).indexOf(typed);
		if (start != -1) {
			int end = start + typed.length();
			text.setSpan(new ForegroundColorSpan(Color.parseColor("#119CEC")), start, end, 33);
		}

		view.setText(text);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setShape(new OvalShape());
		drawable.getPaint().setColor(Color.parseColor("#eef5fb"));
		this.contactPicNoName.setBackgroundDrawable(drawable);
		this.contactPicNoName.setText(String.valueOf(name.charAt(0)).toUpperCase());
	}

	/**
	 * Shows a contact suggestion only when READ_CONTACTS is granted (0 is PERMISSION_GRANTED) and
	 * the field has text; in every other case the card is hidden. Example with home code "94":
	 * "+94 77 123" becomes "9477123", then "77123". "077123" also becomes "77123", so local and
	 * international forms find the same contact.
	 */
	public void lookupContactForNumber() {
		if (this.getActivity().getPackageManager().checkPermission("android.permission.READ_CONTACTS", this.getActivity().getPackageName()) == 0) {
			if (!this.addressText.getText().toString().isEmpty()) {
				String number = this.addressText.getText().toString().replaceAll("\\D+", "");
				SharedPreferences prefs = this.getActivity().getSharedPreferences("get_contry_name", 0);
				String countryCode = prefs.getString("country_code", "N/A");
				// With the default "N/A" no digit string can start with the code, so only the
				// leading-zero branch can apply. Typing just "0" leaves an empty string, which
				// gives the pattern "%%" and matches every contact with a phone number.
				if (number.length() > countryCode.length() && number.substring(0, countryCode.length()).equals(countryCode)) {
					number = number.substring(countryCode.length());
				} else if (!number.isEmpty() && number.charAt(0) == '0') {
					number = number.substring(1);
				}

				Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
				String[] projection = new String[]{"display_name", "data1"};
				String[] selectionArgs = new String[]{"%" + number.replaceAll("[^0-9]", "") + "%"};
				// Spaces, dashes and plus signs are stripped from the stored phone column before
				// the LIKE test, so formatted contact numbers still match the digits-only pattern.
				String selection = "REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '+', '') LIKE ?";
				Cursor cursor = this.getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, (String)null);
				if (cursor != null) {
					// The card is hidden first and shown again only if a row exists. A search with
					// no match therefore clears an earlier suggestion. Only the first row is used.
					this.suggestedContactLayout.setVisibility(View.GONE);
					if (cursor.moveToNext()) {

						String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
						this.suggestedNumber = cursor.getString(cursor.getColumnIndex("data1"));
						this.suggestedContactLayout.setVisibility(View.VISIBLE);
						this.showContactSuggestion(this.suggestedContactText, this.suggestedNumber.replaceAll("\\D+", ""), number, displayName);
					}

					cursor.close();
				} else {
					this.suggestedContactLayout.setVisibility(View.GONE);
				}

			} else {
				this.suggestedContactLayout.setVisibility(View.GONE);
			}
		} else {
			this.suggestedContactLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * setDialedText keeps the number through the next onResume. The call is then placed from the
	 * field's current contents.
	 */
	public void startCall(String number) {
		this.setDialedText(number);
		CoreHolder.getInstance().newOutgoingCall(this.addressText);
	}

	public void fetchOnboard(){

		new DialerFragment.OnboardTask(getActivity(), UserSession.getInstance().getAccountUsername(0)).execute();
	}

	/**
	 * An inner, non-static task, so onPostExecute can reach the fragment's views. doInBackground
	 * performs the request off the main thread and onPostExecute runs back on it. If an
	 * IOException leaves responseBody null, onPostExecute takes the network-unreachable path.
	 */
	public class OnboardTask extends AsyncTask<Void, Void, Void> {
		String username ;
		Context context;
		String responseBody;

		public OnboardTask(Context context, String username) {
			this.context = context;
			this.username = username;

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... voids) {
			ApiClient client = new ApiClient();
			try {
				// The request sends method=onboard, returnformat=json and the username of account
				// 0 as parameters.
				responseBody = client.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() { {
					this.put("method", "onboard");
					this.put("returnformat", "json");
					this.put("username", OnboardTask.this.username);
				} });
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if ( this.responseBody!= null) {
				try {
					JSONObject response = new JSONObject(this.responseBody);
					// A missing or non-numeric Result throws here, which sends control to the
					// blocked-response check in the catch.
					int result = Integer.parseInt(response.getString("Result"));
					// Result 1 shows no panel. It only records the result and pushes the next
					// fetch 24 hours out.
					if (result == 1) {
						DialerFragment.this.scheduleNextOnboard();
						DialerFragment.this.savePreviousOnboardResult(1);
					} else if (result == 2 && DialerFragment.this.getPreviousOnboardResult() != 2) {
						DialerFragment.this.savePreviousOnboardResult(2);
						DialerFragment.this.onboardLayout.setVisibility(View.VISIBLE);
						DialerFragment.this.resultTwoLayout.setVisibility(View.VISIBLE);
						DialerFragment.this.onboardText1.setText(response.getString("text1"));
						DialerFragment.this.onboardText2.setText(response.getString("text2"));
						DialerFragment.this.onboardText3.setText(response.getString("text3"));
						DialerFragment.this.onboardActionButton.setText(response.getString("button_name"));
						Glide.with(DialerFragment.this.getActivity()).load(response.getString("URL")).thumbnail(Glide.with(DialerFragment.this.getActivity()).load(R.drawable.loading_gif_notication).centerCrop()).centerCrop().into(DialerFragment.this.onboardImage);
						// Both buttons of the result-2 panel close it and then point the user at
						// the call button.
						DialerFragment.this.onboardActionButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								DialerFragment.this.onboardLayout.setVisibility(View.GONE);
								DialerFragment.this.showCallTapTarget();
							}
						});
						DialerFragment.this.closeOnboardButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								DialerFragment.this.onboardLayout.setVisibility(View.GONE);
								DialerFragment.this.showCallTapTarget();
							}
						});
					} else if (result == 3 && DialerFragment.this.getPreviousOnboardResult() != 3) {
						DialerFragment.this.savePreviousOnboardResult(3);
						DialerFragment.this.onboardLayout.setVisibility(View.VISIBLE);
						DialerFragment.this.resultThreeLayout.setVisibility(View.VISIBLE);
						// The prefix is resolved to a country ISO, which then loads the
						// cheapest-rate list into this panel.
						DialerFragment.this.lookupCountryByPrefix(response.getString("Prefix"));
						DialerFragment.this.closeOnboardButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								DialerFragment.this.onboardLayout.setVisibility(View.GONE);
								DialerFragment.this.resultThreeLayout.setVisibility(View.GONE);
								// Closing this panel also refreshes the balance shown by
								// StatusFragment.
								DialerFragment.this.refreshStatusFragment();
							}
						});
						DialerFragment.this.viewMoreRatesText = (TextView)DialerFragment.this.getView().findViewById(R.id.txt_view_more_rates);
						DialerFragment.this.viewMoreRatesText.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								DialerFragment.this.onboardLayout.setVisibility(View.GONE);
								DialerFragment.this.resultThreeLayout.setVisibility(View.GONE);
								LinphoneActivity.instance().displayCallRates();
							}
						});
					} else if (result == 10) {
						if (DialerFragment.this.getPreviousOnboardUrl() == null) {
							DialerFragment.this.showOnboardResult(response);
						} else if (DialerFragment.this.getPreviousOnboardResult() == 10 && !DialerFragment.this.getPreviousOnboardUrl().equals(response.getString("URL"))) {
							DialerFragment.this.showOnboardResult(response);
						} else if (DialerFragment.this.getPreviousOnboardResult() == 10 && DialerFragment.this.getPreviousOnboardUrl().equals(response.getString("URL"))) {
							DialerFragment.this.savePreviousOnboardResult(10);
							DialerFragment.this.scheduleNextOnboard();
						}
					}
				} catch (Exception e) {

					try {
						JSONObject blockedResponse = new JSONObject(this.responseBody);
						String blocked = blockedResponse.getString("blocked");
						if (blocked.equals("1")) {
							if ( LinphoneActivity.isInstantiated()) {
								LinphoneActivity.instance().showBlockedIpDialog("OnBoard");
							}
						}
					} catch (Exception ignored) {
						if (DialerFragment.this.getActivity() != null) {
							Toast.makeText(DialerFragment.this.getActivity(), "IP Blocked service temporarily down", 0).show();
						}
					}

					e.printStackTrace();
				}
			} else {
				if ( LinphoneActivity.isInstantiated()) {
					LinphoneActivity.instance().showNetworkUnreachableDialog("OnBoard");
				}
			}
		}


	}

	/**
	 * Setting the text fires the watcher, so the rate and contact lookups run for the new number
	 * right away.
	 */
	public void setDialedText(String text) {
		this.keepDialedText = false;
		this.addressText.setText(text);
	}

	/**
	 * Returns without touching the buttons when the activity or core is missing. With a call in
	 * progress, add-contact becomes an enabled back-to-call button. With no calls, the dial images
	 * and add-contact listener are restored.
	 */
	public void updateCallButtons() {
		if (!LinphoneActivity.isInstantiated()) return;

		callActive = LinphoneActivity.instance().isCallTransfer();
		Core core = CoreHolder.getCore();
		if (core == null) {
			return;
		}

		if (core.getCallsNb() > 0) {

			if (!callActive) {
				callButton.setImageResource(R.drawable.add_call_over);
				callButton.resetState();
			}
			addContactButton.setEnabled(true);
			addContactButton.setImageResource(R.drawable.call_back);
			addContactButton.setOnClickListener(callBackListener);
		} else {

			callButton.resetState();
			CoreHolder.getCore().getVideoActivationPolicy().getAutomaticallyInitiate();

			addContactButton.setEnabled(false);
			addContactButton.setImageResource(R.drawable.add_contact);
			callButton.setImageResource(R.drawable.call);
			addContactButton.setOnClickListener(addContactListener);

			// This can re-enable the add-contact button disabled just above, whenever the field
			// holds text.
			updateAddContactButton();
		}
	}

	/**
	 * StatusFragment.instance is static; nothing happens when it is null.
	 */
	private void refreshStatusFragment() {
		StatusFragment statusFragment = StatusFragment.instance;
		if (statusFragment != null) {
			statusFragment.refreshBalance();
		}
	}

	/**
	 * Longest-prefix match. It queries all_call_rates/lookupNumber, and on a miss drops the last
	 * digit and retries. Example: "9477123" misses, then "947712" and so on, until a shorter
	 * prefix such as "9477" exists or the string is empty. Each listener is persistent, so a later
	 * data change can run it again. lookupListener holds only the newest one.
	 */
	public void retryLookupRate(){


		if (this.lookupNumber.length()>0){

			this.lookupRef = FirebaseDatabase.getInstance("https://pricing-store.example").getReference();

			this.lookupRef = this.lookupRef.child("full_rate_db/all_call_rates/" + this.lookupNumber);

			ValueEventListener listener = new ValueEventListener() {
				public void onDataChange(DataSnapshot snapshot) {
					if (snapshot.exists()) {
						DialerFragment.this.showRateForCountry(snapshot);
					}else{
						// No rate for this prefix yet: drop the last digit and try again
						lookupNumber = lookupNumber.substring(0,lookupNumber.length()-1 );
						retryLookupRate();
					}
				}

				public void onCancelled(DatabaseError error) {
				}
			};
			this.lookupRef.addValueEventListener(listener);
			this.lookupListener = listener;

		}

	}

	/**
	 * An empty field resets the rate panel to placeholders. Otherwise the digits are normalized
	 * before any lookup. A leading 011 is dropped only for home codes 1, 44 and 61. A leading 00
	 * is dropped ("0094771" becomes "94771"). A single leading 0 becomes the home code ("0771"
	 * with "94" gives "94771"). With other home codes a leading 011 stays and the later branches
	 * are skipped.
	 */
	public void refreshRateForNumber() {
		String input = this.addressText.getText().toString();
		if (input.length() > 0) {
			String digits = input.replaceAll("\\D+", "");
			SharedPreferences countryPrefs = this.getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
			String countryCode = countryPrefs.getString("country_code", "N/A");

			if (digits.length() > 3 && digits.substring(0, 3).equals("011")) {
				String withoutPrefix = digits.replace(digits.substring(0, 3), "");
				if (countryCode.equals("1") || countryCode.equals("44") || countryCode.equals("61")) {
					digits = withoutPrefix;
				}
			} else if (digits.length() > 2 && digits.substring(0, 2).equals("00")) {
				digits = digits.replaceFirst(digits.substring(0, 2), "");
			} else if (digits.length() > 0 && digits.substring(0, 1).equals("0") && !countryCode.equals("N/A")) {
				digits = countryCode + digits.substring(1);
			}

			SharedPreferences clickPrefs = this.getActivity().getSharedPreferences("call_click_btn", Context.MODE_PRIVATE);
			String clickState = clickPrefs.getString("clickorNot", "N/A");
			// "yesClick" is written by onClick when a suggestion or redial fills the field. The
			// number is cut to seven digits for the longest-prefix search, and the flag is reset
			// so later typing goes back to exact lookups.
			if (clickState.equals("yesClick")) {
				this.lookupNumber = digits;
				if (this.lookupNumber.length() > 7) {
					this.lookupNumber = this.lookupNumber.substring(0, 7);
				}

				this.retryLookupRate();

				SharedPreferences prefs = this.getActivity().getSharedPreferences("call_click_btn", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("clickorNot", "noClick");
				editor.apply();
			} else {
				// Exact-match mode: the previous search listener is replaced by one on the full
				// digit string. A miss shows nothing new, so the last displayed rate stays until
				// some typed string equals a stored prefix exactly.
				if (this.searchListener != null) {
					this.searchRef.removeEventListener(this.searchListener);
				}
				this.searchRef = FirebaseDatabase.getInstance("https://pricing-store.example").getReference();
				this.searchRef = this.searchRef.child("full_rate_db/all_call_rates/" + digits);
				ValueEventListener listener = new ValueEventListener() {
					public void onDataChange(DataSnapshot snapshot) {
						if (snapshot.exists()) {
							DialerFragment.this.showRateForCountry(snapshot);
						}
					}

					public void onCancelled(DatabaseError error) {
					}
				};
				this.searchRef.addValueEventListener(listener);
				this.searchListener = listener;
			}
		} else {
			this.rateDetailsLayout.setVisibility(View.INVISIBLE);
			this.callRateText.setText("USD xxx/min");
			this.maxTalkTimeText.setText("xxx minutes");
			this.callRateTopic12.setBackgroundResource(R.drawable.df);
		}

	}

	/**
	 * Reads the iso of a dialing-prefix node and builds the cheapest-rate list from it. Errors,
	 * such as a missing iso or a list that is too short, are swallowed. The listener is
	 * persistent, so a change to the node reloads the list.
	 */
	public void lookupCountryByPrefix(String prefix) {
		this.prefixRef = FirebaseDatabase.getInstance("https://pricing-store.example").getReference();
		this.prefixRef = this.prefixRef.child("full_rate_db/all_call_rates/" + prefix);
		ValueEventListener listener = new ValueEventListener() {
			public void onDataChange(DataSnapshot snapshot) {
				if (snapshot.exists()) {
					try {
						String iso = snapshot.child("iso").getValue().toString();
						DialerFragment.this.loadCountryRates(iso);
					} catch (Exception ignored) {
					}
				}

			}

			public void onCancelled(DatabaseError error) {
			}
		};
		this.prefixRef.addValueEventListener(listener);
		this.prefixListener = listener;
	}

	/**
	 * Reads iso and rate from a rate node and swaps the country listener, which copies the
	 * country's phonecode onto CoreHolder. The rest runs only for a rate above zero. Any
	 * exception, such as a missing child, an unparsable number or a detached fragment, leaves the
	 * display as it was.
	 */
	public void showRateForCountry(DataSnapshot snapshot) {
		try {
			String iso = snapshot.child("iso").getValue().toString().toLowerCase();
			String rateText = snapshot.child("rate").getValue().toString().toLowerCase();
			if (this.countryListener != null) {
				this.countryRef.removeEventListener(this.countryListener);
			}
			this.countryRef = FirebaseDatabase.getInstance("https://pricing-store.example").getReference();
			this.countryRef = this.countryRef.child("full_rate_db/country_rates/" + iso.toUpperCase());
			ValueEventListener listener = new ValueEventListener() {
				public void onDataChange(DataSnapshot countrySnapshot) {
					if (countrySnapshot != null) {
						if (countrySnapshot.child("phonecode") != null) {
							if (countrySnapshot.child("phonecode").getValue() != null) {
								CoreHolder.countryPhoneCode = countrySnapshot.child("phonecode").getValue().toString();
							}
						}
					}
				}

				public void onCancelled(DatabaseError error) {
				}
			};
			this.countryRef.addValueEventListener(listener);
			this.countryListener = listener;
			double rate = Double.parseDouble(rateText);
			if (rate > 0.0D) {
				// The flag drawable for ISO "do" is looked up under the name "dop". getIdentifier
				// returns 0 when no drawable has the given name.
				if (iso.toLowerCase().equals("do")) {
					iso = "dop";
				}

				this.flagResourceId = this.getActivity().getResources().getIdentifier(iso, "drawable", this.getActivity().getPackageName());
				SharedPreferences balancePrefs = this.getActivity().getSharedPreferences("BalanceAmount", 0);
				String balance = balancePrefs.getString("saveAmount", "N/A");
				String displayValue;
				String[] parts;
				if (!balance.equals("N/A")) {
					// Whole minutes the balance buys. Example: balance "5.00" at rate 0.12 gives
					// 41.66, floored to 41.0. Splitting at the dot then shows "41".
					Double minutes = Math.floor(Double.valueOf(Double.parseDouble(balance) / rate));
					displayValue = Double.toString(minutes);
					parts = displayValue.split("\\.");
					displayValue = parts[0];
					this.maxTalkTimeText.setText(displayValue + " minutes");
				}

				displayValue = String.valueOf(LinphoneActivity.instance().formatRate(rate));
				// Cuts rather than rounds to two decimals. Example: "0.1234" becomes "0.12".
				if (displayValue.contains(".") && displayValue.substring(displayValue.indexOf(".")).length() > 3) {
					displayValue = displayValue.substring(0, displayValue.indexOf(".") + 3);
				}

				// The field is checked again because the answer can arrive after the user has
				// cleared it. In that case the placeholders are restored instead.
				if (this.addressText.getText().toString().length() > 0) {
					this.rateDetailsLayout.setVisibility(View.VISIBLE);
					this.callRateTopic12.setBackgroundResource(this.flagResourceId);
					SharedPreferences countryPrefs = this.getActivity().getSharedPreferences("get_contry_name", 0);
					String currencyCode = countryPrefs.getString("home_currency_code", "N/A");
					String todayCurrency = countryPrefs.getString("todayCurrency", "N/A");
					// todayCurrency is multiplied by the USD rate, so it acts as home-currency
					// units per dollar. Example: 300 times 0.12 gives 36.0, passed to
					// formatAmount. USD home currencies, and missing values, get the plain
					// per-minute text.
					if (!currencyCode.equals("N/A") && !todayCurrency.equals("N/A") && !currencyCode.toLowerCase().equals("usd")) {
						double localAmount = Double.parseDouble(todayCurrency) * rate;
						this.callRateText.setText("US$" + rate + " (~" + currencyCode + " " + LinphoneActivity.instance().formatAmount(localAmount) + ")");
					} else {
						this.callRateText.setText("US$" + rate + "/min");
					}
				} else {
					this.rateDetailsLayout.setVisibility(View.INVISIBLE);
					this.callRateText.setText("USD xxx/min");
					this.maxTalkTimeText.setText("xxx minutes");
					this.callRateTopic12.setBackgroundResource(R.drawable.df);
				}

				return;
			}
		} catch (Exception ignored) {
		}

	}

	/**
	 * Handles a tap on the suggestion text and on the contact call button. The call button dials
	 * the suggestion when there is one; otherwise it pre-fills the last outgoing call.
	 */
	public void onClick(View v) {
		if(v.getId()==R.id.suggestedContact){
			if (!this.suggestedNumber.isEmpty()) {
				// setText already fires the watcher while the flag may not yet be "yesClick". That
				// pass does an exact lookup. The explicit refresh after writing the flag runs the
				// prefix search and resets the flag.
				this.addressText.setText(this.suggestedNumber);
				this.addressText.setSelection(this.addressText.getText().length());
				SharedPreferences prefs = this.getActivity().getSharedPreferences("call_click_btn", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("clickorNot", "yesClick");
				editor.apply();
				this.refreshRateForNumber();
				this.lookupContactForNumber();
			}
		}else if(v.getId()==R.id.contact_call) {
			if (!this.suggestedNumber.isEmpty()) {
				this.addressText.setText(this.suggestedNumber);
				LinphoneActivity.instance();
				LinphoneActivity.permissionMode = 0;
				LinphoneActivity.instance();
				LinphoneActivity.pendingPermissionRequest = 0;
				// checkPermission returns 0 when granted. Any other value asks the activity for
				// the microphone permission instead of calling.
				int micPermission = this.getActivity().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, this.getActivity().getPackageName());
				if (micPermission != 0) {
					LinphoneActivity.instance().requestRecordAudioPermission();
				} else if (micPermission == PackageManager.PERMISSION_DENIED) {
					LinphoneActivity.instance().requestRecordAudioPermission();
				} else {
					//Stun
					SharedPreferences userPrefs = this.getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
					String serverStun = userPrefs.getString("serverStun", "0");
					// A stored "0" means no STUN server, so an empty string is set. Any other
					// value is used as the server.
					if (serverStun.equals("0")) {
						UserSession.getInstance().setStunServer("");
					} else {
						UserSession.getInstance().setStunServer(serverStun);
					}
					CoreHolder.getInstance().newOutgoingCall(this.addressText);
				}
			}else{
				// Redial path: it uses the first outgoing entry in the array getCallLogs returns.
				// It stops if redial is not allowed or no outgoing call exists.
				if(!UserSession.getInstance().canRedialLastCall()){
					return;
				}

				CallLog[] callLogs = CoreHolder.getCore().getCallLogs();

				CallLog firstCall = null;
				for(CallLog log : callLogs) {
					if(log.getDir()== Call.Dir.Outgoing) {
						firstCall = log;
						break;
					}
				}

				if(firstCall==null){
					return;
				}

				ProxyConfig conf = CoreHolder.getCore().getDefaultProxyConfig();
				if(conf!=null) {
					// Both domain branches, and the branch with no proxy, write the same flag and
					// username. The flag is written before setText, so the watcher's refresh runs
					// in prefix mode.
					if (firstCall.getToAddress().getDomain().equals(conf.getDomain())) {
						SharedPreferences prefs = this.getActivity().getSharedPreferences("call_click_btn", 0);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("clickorNot", "yesClick");
						editor.apply();
						this.addressText.setText(firstCall.getToAddress().getUsername());
					} else {
						SharedPreferences prefs = this.getActivity().getSharedPreferences("call_click_btn", 0);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("clickorNot", "yesClick");
						editor.apply();
						this.addressText.setText(firstCall.getToAddress().getUsername());
					}
				}else{
					SharedPreferences prefs = this.getActivity().getSharedPreferences("call_click_btn", 0);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("clickorNot", "yesClick");
					editor.apply();
					this.addressText.setText(firstCall.getToAddress().getUsername());
				}
				this.addressText.setSelection(this.addressText.getText().toString().length());
				this.addressText.setDisplayedName(firstCall.getToAddress().getDisplayName());
			}

		}
	}

	/**
	 * Views are bound before any use. The permission chain, button wiring and call-button state
	 * follow, and the onboarding check comes last.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer, container, false);
		createdInstance = this;
		this.homeCountryCode = this.getActivity().getSharedPreferences("get_contry_name", 0).getString("country_code", "N/A");
		this.closeOnboardButton = (ImageView)view.findViewById(R.id.btn_close_onboard);
		this.onboardLayout = (LinearLayout)view.findViewById(R.id.onboard_layout);
		this.resultTwoLayout = (LinearLayout)view.findViewById(R.id.result2_layout);
		this.resultThreeLayout = (LinearLayout)view.findViewById(R.id.result3_layout);
		this.contactPicNoName = (TextView)view.findViewById(R.id.contact_pic_noName);
		this.suggestedContactText = (TextView)view.findViewById(R.id.suggestedContact);
		this.suggestedContactText.setOnClickListener(this);
		this.suggestedContactLayout = (CardView)view.findViewById(R.id.suggestedContactLayout);
		this.suggestedContactLayout.setVisibility(View.GONE);
		this.contactCallButton = (ImageView)view.findViewById(R.id.contact_call);
		this.contactCallButton.setOnClickListener(this);
		this.onboardImage = (ImageView)view.findViewById(R.id.onBoard_image);
		this.onboardActionButton = (Button)view.findViewById(R.id.onBoardActionButton);
		this.onboardText1 = (TextView)view.findViewById(R.id.text_1);
		this.onboardText2 = (TextView)view.findViewById(R.id.text_2);
		this.onboardText3 = (TextView)view.findViewById(R.id.text_3);
		this.rateDbHelper = new CountryNameResolver(this.getActivity());
		// Opening and closing the helper creates the database file, and with it the databases
		// directory. The bundled copy then overwrites that file.
		if (!this.getActivity().getDatabasePath("rate.db").exists()) {
			this.rateDbHelper.getReadableDatabase();
			this.rateDbHelper.getReadableDatabase().close();
			this.copyRateDatabase(this.getActivity());
		}

		SharedPreferences registrationPrefs = this.getActivity().getSharedPreferences("Check_Regi2", 0);
		String confirmed = registrationPrefs.getString("confirm2", "N/A");
		String showFirstTime = registrationPrefs.getString("showFtime", "N/A");
		LinphoneActivity.permissionMode = 0;
		// The permission chain runs only after registration is confirmed and the first-time screen
		// has been shown. Request code 156 is used for every permission step, and
		// pendingPermissionRequest records which one (1 mic, 2 contacts, 3 phone).
		if (confirmed.equals("ok") && showFirstTime.equals("no")) {
			LinphoneActivity.pendingPermissionRequest = 0;
			LinphoneActivity.permissionMode = 1;
			int statusMic = -1;
			statusMic = this.getActivity().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, this.getActivity().getPackageName());
			int statusContact = -1;
			statusContact = this.getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, this.getActivity().getPackageName());
			final int statusPhone = this.getActivity().getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, this.getActivity().getPackageName());
			// When all three permissions are already granted, the "yes" markers are stored in
			// checkNeverPs.
			if (statusMic == 0 && statusContact == 0 && statusPhone == 0) {
				SharedPreferences permissionPrefs = this.getActivity().getSharedPreferences("checkNeverPs", 0);
				SharedPreferences.Editor permissionEditor = permissionPrefs.edit();
				permissionEditor.putString("noAudio", "yesAudio");
				permissionEditor.putString("noContact", "yesContact");
				permissionEditor.putString("noPhone", "yesPhone");
				permissionEditor.apply();
			}

			// Only the first missing permission, in the order mic, contacts, phone, gets a request
			// on each view creation. The requested array names INTERNET, while
			// pendingPermissionRequest carries the real step.
			if (statusMic != PackageManager.PERMISSION_GRANTED) {
				LinphoneActivity.pendingPermissionRequest = 1;
				ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.INTERNET}, LinphoneActivity.PERMISSION_TRAMPOLINE);
			} else if (statusContact != PackageManager.PERMISSION_GRANTED) {
				LinphoneActivity.pendingPermissionRequest = 2;
				ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.INTERNET}, LinphoneActivity.PERMISSION_TRAMPOLINE);
			} else if (statusPhone != PackageManager.PERMISSION_GRANTED) {
				LinphoneActivity.pendingPermissionRequest = 3;
				ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.INTERNET}, LinphoneActivity.PERMISSION_TRAMPOLINE);
			}
		}

		this.rateDetailsLayout = (RelativeLayout)view.findViewById(R.id.rateDetails);
		this.callRateText = (TextView)view.findViewById(R.id.callRateTxt);
		this.maxTalkTimeText = (TextView)view.findViewById(R.id.maxTalkTime);
		this.maxTalkTimeLabel = (TextView)view.findViewById(R.id.maxTalkTimeTxt);
		this.callRateTopic = (TextView)view.findViewById(R.id.callRateTopic);
		this.callRateTopic12 = (TextView)view.findViewById(R.id.callRateTopic12);
		this.addressText = (AddressText)view.findViewById(R.id.address);
		this.addressText.setDialerFragment(this);
		this.addressText.addTextChangedListener(this.addressTextWatcher);
		final InputMethodManager inputMethodManager = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		this.addressText.requestFocus();
		this.addressText.setEnabled(true);
		inputMethodManager.hideSoftInputFromWindow(this.addressText.getWindowToken(), 0);
		// The field handles the touch itself, so the cursor still moves, and then the soft
		// keyboard is hidden again. Returning true stops default handling from running a second
		// time.
		this.addressText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View touchedView, MotionEvent event) {
				touchedView.onTouchEvent(event);
				inputMethodManager.hideSoftInputFromWindow(touchedView.getWindowToken(), 0);
				return true;
			}
		});
		EraseButton eraseButton = (EraseButton)view.findViewById(R.id.erase);
		eraseButton.setAddressWidget(this.addressText);
		this.callButton = (CallButton)view.findViewById(R.id.call);
		this.callButton.setAddressWidget(this.addressText);
		this.callButton.setPrefProxys(UserSession.getInstance());
		// Sets the first call-button image before updateCallButtons runs further down.
		if (LinphoneActivity.isInstantiated() && CoreHolder.getCore() != null && CoreHolder.getCore().getCallsNb() > 0) {
			if (!callActive) {
				this.callButton.setImageResource(R.drawable.add_call_over);
			}
		} else if (CoreHolder.getCore() != null) {
			CoreHolder.getCore().getVideoActivationPolicy().getAutomaticallyInitiate();
		}

		this.numPad = (NumPadView)view.findViewById(R.id.numpad);
		if (this.numPad != null) {
			this.numPad.setAddressWidget(this.addressText);
		}

		this.addContactButton = (ImageView)view.findViewById(R.id.add_contact);
		// Enabled when there is no activity, no core, or no call in progress.
		this.addContactButton.setEnabled(!LinphoneActivity.isInstantiated() || CoreHolder.getCore() == null || CoreHolder.getCore().getCallsNb() <= 0);
		this.addContactListener = new View.OnClickListener() {
			public void onClick(View clicked) {
				LinphoneActivity.instance().addContact(DialerFragment.this.addressText.getText().toString());
			}
		};
		this.callBackListener = new View.OnClickListener() {
			public void onClick(View clicked) {
				LinphoneActivity.instance().goBackToCall();
			}
		};
		// Does nothing without a current call. Otherwise it transfers that call to the typed
		// address, clears callActive and returns to the call screen.
		this.transferListener = new View.OnClickListener() {
			public void onClick(View clicked) {
				Core core = CoreHolder.getCore();
				if (core.getCurrentCall() == null)
					return;
				core.transferCall(core.getCurrentCall(),
						DialerFragment.this.addressText.getText().toString());
				callActive = false;
				LinphoneActivity.instance().goBackToCall();
			}
		};
		this.updateCallButtons();

		// Arguments pre-fill the SIP address and, when present, a display name. keepDialedText is
		// cleared so the onResume that follows keeps them.
		if (this.getArguments() != null) {
			this.keepDialedText = false;
			String sipUri = this.getArguments().getString("SipUri");
			String displayName = this.getArguments().getString("DisplayName");
			this.addressText.setText(sipUri);
			if (displayName != null) {
				this.addressText.setDisplayedName(displayName);
			}
		}

		resumedInstance = this;
		// The very first view creation only stores "YES". From the second creation on, onboarding
		// is fetched when a username exists and either no next time is stored or that time has
		// passed.
		SharedPreferences onboardPrefs = this.getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE);
		if (onboardPrefs.getString("ON_BOARD_LOGIN_FIRST_TIME", (String)null) == null) {
			SharedPreferences.Editor editor = onboardPrefs.edit();
			editor.putString("ON_BOARD_LOGIN_FIRST_TIME", "YES");
			editor.apply();
		} else if (onboardPrefs.getString("ON_BOARD_LOGIN_FIRST_TIME", "YES").equals("YES")) {
			if (UserSession.getInstance().getAccountUsername(0) != null) {
				if(this.getNextOnboardTime()==null){
					this.fetchOnboard();
				}else{
					if(this.isNextOnboardDue()==true){
						this.fetchOnboard();
					}
				}
			}
		}
		return view;
	}

	/**
	 * Removes the rate, prefix-retry and country listeners. This assumes each stored reference is
	 * still the one its listener was added to.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.searchListener != null) {
			this.searchRef.removeEventListener(this.searchListener);
		}

		if (this.lookupListener != null) {
			this.lookupRef.removeEventListener(this.lookupListener);
		}
		if (this.countryListener != null) {
			this.countryRef.removeEventListener(this.countryListener);
		}

	}

	/**
	 * Removes the cheapest-rate and prefix listeners and the text watcher that are tied to this
	 * view.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		if (this.minRateListener != null) {
			this.minRateRef.removeEventListener(this.minRateListener);
		}

		if (this.prefixListener != null) {
			this.prefixRef.removeEventListener(this.prefixListener);
		}

		if (this.addressText != null) {
			this.addressText.removeTextChangedListener(this.addressTextWatcher);
		}

	}

	public void onPause() {
		resumedInstance = null;
		super.onPause();
	}

	/**
	 * Marks this instance resumed, selects the dialer menu, and hides the number pad on landscape
	 * phones. It then clears or keeps the dialed text and handles any intercepted number.
	 */
	public void onResume() {
		super.onResume();
		resumedInstance = this;
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().selectMenu(FragmentType.DIALER);
			LinphoneActivity.instance().updateNavigationState();
			LinphoneActivity.instance().updateNavigationState();
		}

		final boolean landscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape && !this.getResources().getBoolean(R.bool.isTablet)) {
			((LinearLayout)this.numPad).setVisibility(View.GONE);
		} else {
			((LinearLayout)this.numPad).setVisibility(View.VISIBLE);
		}

		// Clearing the field fires the watcher, whose empty branch resets the rate panel.
		if (this.keepDialedText) {
			this.addressText.setText("");
			this.suggestedContactLayout.setVisibility(View.GONE);
		} else {
			this.keepDialedText = true;
		}

		this.updateCallButtons();
		String interceptedNumber = null;
		if (LinphoneActivity.isInstantiated()) {
			interceptedNumber = LinphoneActivity.instance().interceptedNumber;
		}

		// An intercepted number is shown and, when not transferring and the resource flag allows
		// it, dialed at once. It is then cleared so a later resume does not reuse it.
		if (interceptedNumber != null) {
			this.addressText.setText(interceptedNumber);
			if (!LinphoneActivity.instance().isCallTransfer() && this.getResources().getBoolean(R.bool.automatically_start_intercepted_outgoing_gsm_call)) {
				this.startCall(interceptedNumber);
			}

			LinphoneActivity.instance().interceptedNumber = null;
		}

	}

	public static DialerFragment getResumedInstance() {
		return resumedInstance;
	}

	/**
	 * && binds tighter than ||, so the button is enabled when a call exists or the field holds any
	 * text.
	 */
	public void updateAddContactButton() {
		addContactButton.setEnabled(CoreHolder.getCore() != null && CoreHolder.getCore().getCallsNb() > 0 || !(addressText.getText().toString()).equals(""));
	}
}
