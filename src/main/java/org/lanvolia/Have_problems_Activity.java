/*
 * Collects why a low-rated call went wrong and posts the reason to a feedback API. The score
 * arrives from the rating screen as the ratingValus extra. Six checkboxes act as a single-choice
 * list through listeners from createCheckListener, which set reasonCode and selectedReason.
 * Submitting builds a FeedbackTask, which shows a LoadingDialog and sends the request off the UI
 * thread. Back on the main thread, it closes the screen on success or shows an error dialog or
 * toast.
 */
package org.lanvolia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import session.UserSession;

import app.styles.LoadingDialog;

import api.ApiClient;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class Have_problems_Activity extends Activity implements View.OnClickListener
{
	
	EditText issueDetails;
	/**
	 * reasonCode runs from 1 to 6 by the checkbox picked. Both fields are doubles, so they are
	 * sent as text such as "6.0" and "2.0".
	 */
	double reasonCode,rating;
	TextView submitButton;
	CheckBox checkBox1,checkBox2,checkBox3,checkBox4,checkBox5,checkBox6;
	
	LoadingDialog progressDialog;
	public FeedbackTask feedbackTask;
	
	String response;
	
	/**
	 * Stays empty until a checkbox is clicked, and submit does nothing while it is empty.
	 */
	String selectedReason = "";
	
@Override
	public void onClick(View v) {
		if(v.getId()==R.id.textView7){
			if(!selectedReason.equals("")) {
				// Reason 6 is the free-text reason, so it also needs non-empty details.
				if (reasonCode == 6 && issueDetails.getText().toString().equals("")) {
					Toast.makeText(this, "Please enter your reason", Toast.LENGTH_SHORT).show();
				} else {

					// The account username, with a plus sign in front, is sent as the number
					// field.
					String userName = UserSession.getInstance().getAccountUsername(0);

					SharedPreferences sp = getSharedPreferences("SaveUserDetails", 0);
					String apiDomainName    = sp.getString("apiDomainName", "api.service.example");

					// The dialog must exist before execute, because onPreExecute shows it and
					// onPostExecute dismisses it.
					progressDialog = new LoadingDialog(Have_problems_Activity.this);
					feedbackTask = new FeedbackTask(Have_problems_Activity.this, String.valueOf(rating), "+" + userName, String.valueOf(reasonCode), issueDetails.getText().toString(), apiDomainName);
					feedbackTask.execute();
				}
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.have_problems);
		
		// Call_Quality_Activity puts this extra; getExtras would be null without any extras.
		rating = getIntent().getExtras().getDouble("ratingValus");
		
		 checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
		 checkBox1.setOnClickListener(createCheckListener(checkBox1));
		 
		 checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
		 checkBox2.setOnClickListener(createCheckListener(checkBox2));
		 
		 checkBox3 = (CheckBox) findViewById(R.id.checkbox3);
		 checkBox3.setOnClickListener(createCheckListener(checkBox3));
		 
		 checkBox4 = (CheckBox) findViewById(R.id.checkbox4);
		 checkBox4.setOnClickListener(createCheckListener(checkBox4));
		 
		 checkBox5 = (CheckBox) findViewById(R.id.checkbox5);
		 checkBox5.setOnClickListener(createCheckListener(checkBox5));
		 
		 checkBox6 = (CheckBox) findViewById(R.id.checkbox6);
		 checkBox6.setOnClickListener(createCheckListener(checkBox6));
		 
		 issueDetails = (EditText)findViewById(R.id.issueDetails);
		 
		 submitButton=(TextView)findViewById(R.id.textView7);
		 submitButton.setOnClickListener(this);
	}

	
	/**
	 * Every listener unchecks the other five boxes and empties issueDetails, so only one reason is
	 * checked at a time. Text typed for reason 6 is dropped when another reason is picked. The
	 * details field is visible only for checkbox6.
	 */
	View.OnClickListener createCheckListener(final Button checkBox) {
	    return new View.OnClickListener() {
	        @Override
	        public void onClick(View v) 
	        {
	        	// The label only marks that a reason was chosen; the request sends reasonCode
	        	// instead.
	        	selectedReason = checkBox.getText().toString();
	        	submitButton.setEnabled(true);
	        	if(checkBox.getId()==R.id.checkbox1)
				 {
					 reasonCode = 1;
					 checkBox1.setChecked(true);
					 checkBox6.setChecked(false);
					 checkBox5.setChecked(false);
					 checkBox4.setChecked(false);
					 checkBox3.setChecked(false);
					 checkBox2.setChecked(false);
					 issueDetails.setText("");
					 issueDetails.setVisibility(View.GONE);
				 }
	        	if(checkBox.getId()==R.id.checkbox2)
				 {
					 reasonCode = 2;
					 checkBox2.setChecked(true);
					 checkBox1.setChecked(false);
					 checkBox3.setChecked(false);
					 checkBox4.setChecked(false);
					 checkBox5.setChecked(false);
					 checkBox6.setChecked(false);
					 issueDetails.setText("");
					 issueDetails.setVisibility(View.GONE);
				 }
	        	if(checkBox.getId()==R.id.checkbox3)
				 {
					 reasonCode = 3;
					 checkBox3.setChecked(true);
					 checkBox2.setChecked(false);
					 checkBox1.setChecked(false);
					 checkBox4.setChecked(false);
					 checkBox5.setChecked(false);
					 checkBox6.setChecked(false);
					 issueDetails.setText("");
					 issueDetails.setVisibility(View.GONE);
				 }
	        	if(checkBox.getId()==R.id.checkbox4)
				 {
					 reasonCode = 4;
					 checkBox4.setChecked(true);
					 checkBox2.setChecked(false);
					 checkBox3.setChecked(false);
					 checkBox1.setChecked(false);
					 checkBox5.setChecked(false);
					 checkBox6.setChecked(false);
					 issueDetails.setText("");
					 issueDetails.setVisibility(View.GONE);
				 }
	        	if(checkBox.getId()==R.id.checkbox5)
				 {
					 reasonCode = 5;
					 checkBox5.setChecked(true);
					 checkBox2.setChecked(false);
					 checkBox3.setChecked(false);
					 checkBox4.setChecked(false);
					 checkBox1.setChecked(false);
					 checkBox6.setChecked(false);
					 issueDetails.setText("");
					 issueDetails.setVisibility(View.GONE);
				 }
	        	if(checkBox.getId()==R.id.checkbox6)
				 {
					 reasonCode = 6;
					 checkBox6.setChecked(true);
					 checkBox2.setChecked(false);
					 checkBox3.setChecked(false);
					 checkBox4.setChecked(false);
					 checkBox5.setChecked(false);
					 checkBox1.setChecked(false);
					 issueDetails.setText("");
					 issueDetails.setVisibility(View.VISIBLE);
				 }
	        }
	    };
	}
	
	
	/**
	 * Holds its inputs as strings and writes the reply into the outer response field, which
	 * onPostExecute reads.
	 */
	public class FeedbackTask extends AsyncTask<Void,Void,Void>
	{
		
		Activity activity;
		String rating, number, issue, domain, issueDetail;
		
		public FeedbackTask(Activity activity, String rating, String number, String issue, String issueDetail, String domain)
		{
			this.activity 		= activity;
			this.rating 		= rating;
			this.number			= number;
			this.issue			= issue;
			this.issueDetail	= issueDetail;
			this.domain = domain;
		}
		
	     @Override
	     protected Void doInBackground(Void... params) {
	         ApiClient httpClient = new ApiClient();
	         try {
	        	// The anonymous map copies the task's fields when it is built; method and
	        	// returnformat are fixed. An IOException is swallowed, and response keeps whatever
	        	// it held.
	        	response = httpClient.sendRequest(domain, new HashMap<String, String>(){{
	
				         put("method", 	 "feedback");
				         put("rating", 	 rating);
				         put("number", 	 number);
				         put("issue",  	 issue);
				         put("issue_detail", issueDetail);
				         put("returnformat", "json");
				         
					}});
	            
	         } catch (final IOException requestException) {
	             
	         }
	         return null;
	     }
	
	     @Override
	     protected void onPostExecute(Void result) {
	    	 
	    	 progressDialog.dismiss();
	    	 
	    	 // A null response is treated as no network.
	    	 if(response!=null)
	    	 {
	    		 try {
	    			 JSONObject jsonResponse = new JSONObject(response);
					 // Success is a Result of "0". Any other Result leaves the screen open with no
					 // message.
					 if(jsonResponse.getString("Result").equals("0"))
				     {
						 activity.finish();
				     }
				 } 
				 catch (Exception e) 
				 {
					 // Reached when the reply is not JSON or lacks Result. It is parsed again for
					 // a blocked flag of "1", and if that parse also fails, a toast is shown.
					 try {
						JSONObject jsonResponse = new JSONObject(response);
						if(jsonResponse.getString("blocked").equals("1"))
						{
							// The dialogs appear only when LinphoneActivity reports an instance.
							if(LinphoneActivity.isInstantiated())
							LinphoneActivity.instance().showBlockedIpDialog("Feedback");
						}
						
					} 
					catch (Exception e2)
					{
						 if(activity!=null)
						 {
							 Toast.makeText(activity, "IP Blocked service temporarily down",Toast.LENGTH_SHORT).show(); 
						 }
					}
				 }
	    	 }
	    	 else
	    	 {
	    		 if(LinphoneActivity.isInstantiated())
				LinphoneActivity.instance().showNetworkUnreachableDialog("Feedback");
	    	 }
	    	 
	       }
	
	     @Override
	     protected void onPreExecute() {
	         progressDialog.show();
	     }
	 }
}
