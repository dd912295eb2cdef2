/*
 * Shows a rate-the-app screen whose texts are read from the fireBaseNotification preferences, then
 * either sends the user to the store listing or closes. onCreate clears the displayMsgDialog flag,
 * fills the message, title and label views, and makes the activity itself the click listener for
 * both buttons. onClick routes each tap by view id.
 */
package org.lanvolia.firebase_notications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import org.lanvolia.R;

@Keep
public class Firebase_App_Rate_Activity extends Activity implements View.OnClickListener{

    /**
     * Fallback shown for any preference text that is missing.
     */
    public static final String DEFAULT = "N/A";
    TextView rateUs_text,notifiationText,notificationTitle,notificationSubTitle,donetxt,close_option;


    @Override
    public void onClick(View v) {
        // Rating opens the store and then closes this screen; done just closes it. Taps on other
        // views are ignored.
        if (v.getId() == R.id.rateUs_text) {
            rateLanvoliaApp(Firebase_App_Rate_Activity.this);
            finish();
        }

        if (v.getId() == R.id.donetxt) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_app_rate);

        rateUs_text = (TextView) findViewById(R.id.rateUs_text);
        rateUs_text.setOnClickListener(this);

        donetxt = (TextView) findViewById(R.id.donetxt);
        donetxt.setOnClickListener(this);

        SharedPreferences.Editor spe = getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE).edit();
        // displayMsgDialog is stored as "no" as soon as this screen is created.
        spe.putString("displayMsgDialog", "no");
        spe.apply();

        notifiationText = (TextView) findViewById(R.id.notifiationText);
        notificationTitle = (TextView) findViewById(R.id.notificationTitle);
        notificationSubTitle = (TextView) findViewById(R.id.notificationSubTitle);

        SharedPreferences DisplayMsg = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
        // The keys are read exactly as spelled here; a missing key shows "N/A".
        String displayMsg = DisplayMsg.getString("messsage", DEFAULT);
        String displayTitles = DisplayMsg.getString("messsageTitle", DEFAULT);
        String displayLable = DisplayMsg.getString("messsageLable", DEFAULT);

        // Breaks that exact title phrase onto two lines; any other title is shown unchanged.
        String modifiedString = displayTitles.replaceAll("Love Using Lanvolia", "Love Using\nLanvolia");
        notifiationText.setText(displayMsg);
        notificationTitle.setText(modifiedString);
        notificationSubTitle.setText(displayLable);

    }



    public void rateLanvoliaApp(Context context) {
        String um = "market://details?id=" + context.getPackageName();
        Uri uri = Uri.parse(um);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // Opens the market: link first. If that throws, for example when no store app is
        // installed, the same listing opens through a web URL.
        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            final String googlePlayUrl = "http://play.google.com/store/apps/details?id=";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl + context.getPackageName())));
        }
    }

}
