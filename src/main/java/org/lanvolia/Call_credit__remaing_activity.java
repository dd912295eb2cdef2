/*
 * Shows what the last call cost, how much balance and talk time remain, and decides whether to
 * open the call rating screen. onCreate reads the dialed number, talk time and balance from shared
 * preferences and updates a two-step talk-time record. It then starts a RatingPoller and a
 * six-second closing thread. The poller hands a PollTick to a main-thread Handler, which calls
 * fetchRate; fetchRate looks the number up in a Firebase Realtime Database and calls showRate once
 * a rate is found. The close icon, the back key and the timer thread all run the same once-a-day
 * check before finishing.
 */
package org.lanvolia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.rates.CountryNameResolver;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Call_credit__remaing_activity extends Activity implements View.OnClickListener
{

	/**
	 * talkTimer is the saved timer with colons turned into dots, so "2:35" becomes "2.35".
	 * firstTalkTime is read once in onCreate and is not refreshed.
	 */
	String talkTimer,firstTalkTime;
	TextView closeButton,remainingAmountView,maxTalkTimeView,usedAmountView,totalTimeView;

	private CountryNameResolver helper;
	double rate;
	DatabaseReference rateReference;
	ValueEventListener rateListener;
	Runnable poller;

	/**
	 * Started on a new thread in onCreate, but run only posts a PollTick to its Handler. That
	 * Handler is made on the main thread, so fetchRate and the view updates run there.
	 */
	class RatingPoller implements Runnable {
		final Call_credit__remaing_activity activity;
		final Handler handler;
		final String number;
		final String amount;
		int attempt;
		private long startedAt;

		RatingPoller(Call_credit__remaing_activity activity, Handler handler, String number, String amount) {
			this.activity = activity;
			this.handler = handler;
			this.number = number;
			this.amount = amount;
			attempt = 1;
			startedAt = System.currentTimeMillis();
		}

		@Override
		public void run() {
			handler.post(new PollTick(this));
		}

		class PollTick implements Runnable {
			final RatingPoller poller;


			@Override
			public void run() {
				// Non-digits are stripped first, so "+44 20" is looked up as "4420" and the
				// default "N/A" becomes empty, which fetchRate ignores.
				poller.activity
					.fetchRate(poller.number.replaceAll("\\D+", ""), this.poller.amount);
			}

			PollTick(RatingPoller poller) {
				this.poller = poller;
			}
		}
	}

	public void showRate(String cost,String amount) {
		try {

			totalTimeView.setText(talkTimer.replace(".", ":") + " " + "min");
			double currentRate = Double.parseDouble(cost);

			// The billed count is the whole-minute part plus one: 2.35 gives floor(3.35) = 3, and
			// the split on the dot turns "3.0" into 3.
			double secondsCount = Math.floor(rate + 1);
			String secondsCountStr = Double.toString(secondsCount).split("\\.")[0];
			double numberOfSecondsCount = Double.parseDouble(secondsCountStr);

			// Example: 3 minutes at a cost of 0.25 gives 0.75, shown as "USD 0.7500". A balance of
			// 5 then leaves 4.25, and 4.25 / 0.25 gives "17 min".
			double actualCost = numberOfSecondsCount*currentRate;

			String usedAmountNotFormatted = String.format(new Locale("en"), "%.4f", actualCost);
			String usedAmount = "USD " + usedAmountNotFormatted;
			usedAmountView.setText(usedAmount);

			// Subtracts the four-place text of the cost, so the result matches the used view. If
			// amount is the default "N/A", this parse throws; the catch then leaves the remaining
			// and maximum views unchanged, although the used amount is already shown.
			double remainingAmount = Double.parseDouble(amount) - Double.parseDouble(usedAmountNotFormatted);

			String remainingAmountStr = String.valueOf(remainingAmount);
			// Long values are cut, not rounded, so "4.123456" shows as "4.1234".
			if(remainingAmountStr.length() > 6)
				remainingAmountView.setText("USD " + remainingAmountStr.substring(0,6));
			else
				remainingAmountView.setText("USD " + String.valueOf(remainingAmount));

			double maxRemainingSeconds = remainingAmount / currentRate;
			String maxRemainingSecondsStr = Double.toString(Math.floor(maxRemainingSeconds)).split("\\.")[0];
			maxTalkTimeView.setText(maxRemainingSecondsStr + " min");

		}catch(NumberFormatException exception){}

	}
	public void fetchRate(String number, String amount) {

		// An empty number ends the search, and this is also what stops the prefix fallback below.
		if(number.length() > 0 && !number.equals("Do not show")) {

			/*
			 *
			 * querying firebase realtime database for the rates
			 *
			 *
			 * */
			DatabaseReference fullRatesRef = FirebaseDatabase.getInstance("https://rates-db.example").getReference();
			rateReference = fullRatesRef.child("full_rate_db/all_call_rates/" + number.replaceAll("\\D+", ""));

			ValueEventListener databaseListener = new ValueEventListener() {
				@Override
				public void onCancelled(DatabaseError databaseError) {
				}

				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (dataSnapshot.exists()) {
						String cost = dataSnapshot.child("rate").getValue().toString();
						showRate(cost,amount);


					} else {
						/*
						 *
						 * we didnt find the rate for this number ,so we will try to get the nearest rate for the number
						 *
						 *
						 * */
						String dynamic_number = number.replaceAll("\\D+", "").substring(0,number.replaceAll("\\D+", "").length() - 1);
						rateReference.removeEventListener(this);
						fetchRate(dynamic_number,amount);

					}
				}
			};

			// The listener stays attached, so a later change to the stored rate calls showRate
			// again while the screen is open.
			rateReference.addValueEventListener(databaseListener);


			rateListener = databaseListener;


		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Same once-a-day check as the close icon and the timer thread. Dates are compared as
		// month-day-year text, so any earlier day differs from today.
		long date = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
		final String dateString = sdf.format(date);

		SharedPreferences sp2 = getSharedPreferences("Check_date_for_rating", 0);
		String ratingDate = sp2.getString("date2", "N/A");
		SharedPreferences sp3 = getSharedPreferences("SaveSecondTalkTime", 0);
		String savedTalkTime2 = sp3.getString("talkTime2", "N/A");
		// The rating screen opens only when both talk times are recorded. Opening it resets them
		// to N/A and stores today, so the same day fails this check afterwards.
		if (!firstTalkTime.equals("N/A") && !savedTalkTime2.equals("N/A") && !dateString.equals(ratingDate))
		{SharedPreferences sp4 = getSharedPreferences("SaveFirstTalkTime", 0);
			SharedPreferences.Editor editor4 = sp4.edit();
			editor4.putString("talkTime", "N/A");
			editor4.apply();

			SharedPreferences sp5 = getSharedPreferences("SaveSecondTalkTime", 0);
			SharedPreferences.Editor editor5 = sp5.edit();
			editor5.putString("talkTime2", "N/A");
			editor5.apply();

			SharedPreferences sp6 = getSharedPreferences("Check_date_for_rating", 0);
			SharedPreferences.Editor editor6 = sp6.edit();
			editor6.putString("date2", dateString);
			editor6.apply();


			Intent intent2 = new Intent(this, Call_Quality_Activity.class);
			startActivity(intent2);
			finish();
		}
		finish();

	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.closeIcon)
		{

			long date = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
			final String dateString = sdf.format(date);

			SharedPreferences sp2 = getSharedPreferences("Check_date_for_rating", 0);
			String ratingDate = sp2.getString("date2", "N/A");
			SharedPreferences sp3 = getSharedPreferences("SaveSecondTalkTime", 0);
			String savedTalkTime2 = sp3.getString("talkTime2", "N/A");
			if (!firstTalkTime.equals("N/A") && !savedTalkTime2.equals("N/A") && !dateString.equals(ratingDate))
			{
				SharedPreferences sp4 = getSharedPreferences("SaveFirstTalkTime", 0);
				SharedPreferences.Editor editor4 = sp4.edit();
				editor4.putString("talkTime", "N/A");
				editor4.apply();

				SharedPreferences sp5 = getSharedPreferences("SaveSecondTalkTime", 0);
				SharedPreferences.Editor editor5 = sp5.edit();
				editor5.putString("talkTime2", "N/A");
				editor5.apply();

				SharedPreferences sp6 = getSharedPreferences("Check_date_for_rating", 0);
				SharedPreferences.Editor editor6 = sp6.edit();
				editor6.putString("date2", dateString);
				editor6.apply();


				Intent intent2 = new Intent(this, Call_Quality_Activity.class);
				startActivity(intent2);
				finish();
			}
			finish();

		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_duration_rate);
		setFinishOnTouchOutside(false);



		helper = new CountryNameResolver(this);
		
		closeButton = (TextView) findViewById(R.id.closeIcon);
		closeButton.setOnClickListener(this);
		
		remainingAmountView = (TextView)findViewById(R.id.remaingAmount);
		maxTalkTimeView = (TextView)findViewById(R.id.maxTalkTime);
		usedAmountView = (TextView)findViewById(R.id.usedAmount);
		totalTimeView = (TextView)findViewById(R.id.totalCallTime);
		
		SharedPreferences sharedPreferences = this.getSharedPreferences("save_dial_number_AND_Time", 0);
		String number=  sharedPreferences.getString("savedNUmber", "N/A");
		talkTimer= sharedPreferences.getString("savedTimer", "0.0");
		talkTimer =talkTimer.replaceAll(":", ".");
		
		//Getting Amount
		SharedPreferences sp2 = this.getSharedPreferences("BalanceAmount", 0);
		String amount = sp2.getString("saveAmount", "N/A");

		SharedPreferences sp9 = this.getSharedPreferences("SaveFirstTalkTime", 0);
		firstTalkTime= sp9.getString("talkTime","N/A");

try {

	// Talk-time record: if no first time is stored, a call over 0.4 clears both slots and a call
	// under 0.2 is stored as the first. If a first time is stored, a call under 0.4 fills the
	// second slot. Values between these limits change nothing; for example, 0.3 with no first time
	// stored.
	if(firstTalkTime.equals("N/A") && (Double.parseDouble(talkTimer) > 0.4)){

		SharedPreferences sp4 = this.getSharedPreferences("SaveFirstTalkTime", 0);
		SharedPreferences.Editor editor4 = sp4.edit();
		editor4.putString("talkTime", "N/A");
		editor4.apply();

		SharedPreferences sp5 = this.getSharedPreferences("SaveSecondTalkTime", 0);
		SharedPreferences.Editor editor5 = sp5.edit();
		editor5.putString("talkTime2", "N/A");
		editor5.apply();

	}
	else if(firstTalkTime.equals("N/A") && (Double.parseDouble(talkTimer) < 0.2))
	{

		SharedPreferences sp3 = this.getSharedPreferences("SaveFirstTalkTime", 0);
		SharedPreferences.Editor editor3 = sp3.edit();
		editor3.putString("talkTime", talkTimer);
		editor3.apply();

	}
	else if(!firstTalkTime.equals("N/A") && (Double.parseDouble(talkTimer) < 0.4))
	{
		SharedPreferences sp5 = this.getSharedPreferences("SaveSecondTalkTime", 0);
		SharedPreferences.Editor editor5 = sp5.edit();
		editor5.putString("talkTime2", talkTimer);
		editor5.apply();
	}

// Any parse error in this block is swallowed, which leaves rate at 0.
rate = Double.parseDouble(talkTimer);
} catch(Exception ex){}

			Handler handler = new Handler();
			poller = new RatingPoller(this, handler, number, amount);

			new Thread(poller).start();
		// closes the screen after six seconds, offering the rating screen once a day
		Thread thread = new Thread()
		{
			@Override
			public void run() {
					try {
						// Runs off the main thread: after six seconds it makes the same check and
						// closes the screen. An interrupt skips both.
						Thread.sleep(6000);
	
							long date = System.currentTimeMillis();
							SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy");
							final String dateString = sdf.format(date);

							SharedPreferences sp2 = getSharedPreferences("Check_date_for_rating", 0);
							String ratingDate = sp2.getString("date2", "N/A");
							SharedPreferences sp3 = getSharedPreferences("SaveSecondTalkTime", 0);
							String savedTalkTime2 = sp3.getString("talkTime2", "N/A");
							if (!firstTalkTime.equals("N/A") && !savedTalkTime2.equals("N/A") && !dateString.equals(ratingDate))
							{
	SharedPreferences sp4 = getSharedPreferences("SaveFirstTalkTime", 0);
					SharedPreferences.Editor editor4 = sp4.edit();
					editor4.putString("talkTime", "N/A");
					editor4.apply();

					SharedPreferences sp5 = getSharedPreferences("SaveSecondTalkTime", 0);
					SharedPreferences.Editor editor5 = sp5.edit();
					editor5.putString("talkTime2", "N/A");
					editor5.apply();

					SharedPreferences sp6 = getSharedPreferences("Check_date_for_rating", 0);
					SharedPreferences.Editor editor6 = sp6.edit();
					editor6.putString("date2", dateString);
					editor6.apply();


					Intent intent2 = new Intent(getApplicationContext(), Call_Quality_Activity.class);
								startActivity(intent2);
		finish();
}

									finish();
				
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// rateListener is set only right after rateReference, so a non-null listener means there
		// is a node to detach from.
		if (rateListener != null) {
			rateReference.removeEventListener(rateListener);
		}
	}
	@Override
	public void setRequestedOrientation(int orientation) {
		try {
			// An IllegalStateException here is printed rather than propagated.
			super.setRequestedOrientation(orientation);
		} catch(IllegalStateException stateException) {
			stateException.printStackTrace();
		}
	}
}
