/*
 * Lets the user score a call with five hearts and acts on the score when submit is clicked: 4 or 5
 * opens the app's store listing, and anything lower opens Have_problems_Activity with the score.
 * onCreate registers this activity as the click listener of every view, so onClick tells the views
 * apart by id. Each heart click repaints the row so hearts up to the clicked one are red and the
 * rest are gray.
 */
package org.lanvolia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Call_Quality_Activity extends Activity  implements View.OnClickListener
{
TextView closeButton,rate1View,rate2View,rate3View,rate4View,rate5View,submitButton;
	/**
	 * Set to 1 through 5 by the heart clicks; stays 0.0 until a heart is clicked.
	 */
	double rating=0.0;
	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.textView8){
			finish();
		}
		else if(v.getId()==R.id.textView7){
			// Only 4 and 5 go to the store; 1 to 3, or 0 when no heart was picked, fall to the
			// else branch.
			if(rating==5.0||rating==4.0){
				final Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
				 final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				
				 // The listing opens as its own task and is dropped from history once the user
				 // leaves it.
				 goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				         Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				         Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				 // The market: link needs an app that handles it; if starting it throws, the same
				 // listing opens at its web address instead.
				 try {
				        startActivity(goToMarket);
				    } catch (Exception e) {
				    	startActivity(new Intent(Intent.ACTION_VIEW, 
				           Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
				    }
				 
				 finish();
			
			}
			else{
				Intent intent=new Intent(Call_Quality_Activity.this, Have_problems_Activity.class);
				// The key ratingValus is the one Have_problems_Activity reads with getDouble, so
				// the score must stay a double.
				intent.putExtra("ratingValus", rating);
				startActivity(intent);
				finish();
			}
			
			
			 
		}
		if(v.getId()==R.id.rate1)
		{   submitButton.setEnabled(true);
			// Each heart branch works the same way: for example, rate3 sets rating to 3 and paints
			// three red hearts and two gray ones.
			rating=1;
			rate1View.setBackgroundResource( R.drawable.heartred1);
			
			rate2View.setBackgroundResource(R.drawable.heartgray1);
			rate3View.setBackgroundResource(R.drawable.heartgray1);
			rate4View.setBackgroundResource(R.drawable.heartgray1);
			rate5View.setBackgroundResource(R.drawable.heartgray1);
			
		}
		else if(v.getId()==R.id.rate2)
		{
			submitButton.setEnabled(true);
			rating=2;
			rate1View.setBackgroundResource( R.drawable.heartred1);
			rate2View.setBackgroundResource( R.drawable.heartred1);
			rate3View.setBackgroundResource(R.drawable.heartgray1);
			rate4View.setBackgroundResource(R.drawable.heartgray1);
			rate5View.setBackgroundResource(R.drawable.heartgray1);
			
		}
		else if(v.getId()==R.id.rate3)
		{
			submitButton.setEnabled(true);
			rating=3;
			rate1View.setBackgroundResource( R.drawable.heartred1);
			rate2View.setBackgroundResource( R.drawable.heartred1);
			rate3View.setBackgroundResource( R.drawable.heartred1);
			rate4View.setBackgroundResource(R.drawable.heartgray1);
			rate5View.setBackgroundResource(R.drawable.heartgray1);
			
		}
		else if(v.getId()==R.id.rate4)
		{
			submitButton.setEnabled(true);
			rating=4;
			rate1View.setBackgroundResource( R.drawable.heartred1);
			rate2View.setBackgroundResource( R.drawable.heartred1);
			rate3View.setBackgroundResource( R.drawable.heartred1);
			rate4View.setBackgroundResource( R.drawable.heartred1);
			rate5View.setBackgroundResource(R.drawable.heartgray1);
			
		}
		else if(v.getId()==R.id.rate5)
		{
			submitButton.setEnabled(true);
			rating=5;
			rate1View.setBackgroundResource( R.drawable.heartred1);
			rate2View.setBackgroundResource( R.drawable.heartred1);
			rate3View.setBackgroundResource( R.drawable.heartred1);
			rate4View.setBackgroundResource( R.drawable.heartred1);
			rate5View.setBackgroundResource(R.drawable.heartred1);
			
		}
		
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_quality);

		
		
        closeButton = (TextView) findViewById(R.id.textView8);
		closeButton.setOnClickListener(this);
		
		rate1View = (TextView)findViewById(R.id.rate1);
		rate1View.setOnClickListener(this);
		rate2View=(TextView)findViewById(R.id.rate2);
		rate2View.setOnClickListener(this);
		rate3View=(TextView)findViewById(R.id.rate3);
		rate3View.setOnClickListener(this);
		rate4View=(TextView)findViewById(R.id.rate4);
		rate4View.setOnClickListener(this);
		rate5View=(TextView)findViewById(R.id.rate5);
		rate5View.setOnClickListener(this);
		submitButton=(TextView)findViewById(R.id.textView7);
		submitButton.setOnClickListener(this);
		
	}

	

}
