/*
 * Shows an offer with a live countdown to its expiry and the payment methods it accepts. Its
 * button either opens the offers screen or starts a payment. show stores the activity, offer and
 * payment reference and builds a dialog that cannot be cancelled. setupViews must be called after
 * show: it binds the views, fills them from the offer, starts a countdown that ticks once per
 * second, and then displays the dialog and wires its buttons. Every button goes through close,
 * which stops the countdown before dismissing.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.lanvolia.R;
import org.lanvolia.payments_lanvolia.PaymentLauncher;
import org.lanvolia.settings_new.my_offers.MyOffersActivity;
import org.lanvolia.settings_new.my_offers.OffersModel;

public class OffersCountdownDialog {

  private Dialog dialog;
  private Activity activity;
  private OffersModel offer;
  private String paymentRef;
  private TextView daysText;
  private TextView hoursText;
  private TextView minutesText;
  private TextView secondsText;
  private TextView paymentMethodsText;
  private TextView notNowButton;
  private TextView buyButton;
  /**
   * Bound to the looper of the thread that constructs this object, so each countdown tick runs on
   * that thread.
   */
  private Handler handler = new Handler();
  private Runnable runnable;

  /**
   * Converts the offer's expiry once, then runs a tick that reschedules itself every second until
   * the expiry passes.
   */
  private void startCountdown() {
    String dateString = convertDate(offer.getValidtill());
    runnable = new Runnable() {
      @Override
      public void run() {
        try {
          // If the date failed to convert, ticking stops after this first run, because the next
          // run is only queued inside this branch.
          if (!dateString.equals("error")) {
            // Queued before the expiry check so that removeCallbacks in the expired branch cancels
            // this very post and stops the ticking. If parsing below fails, the post stays queued
            // and the tick tries again a second later.
            handler.postDelayed(this, 1000);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date event_date = formatter.parse(dateString);
            Date current_date = new Date();
            if (!current_date.after(event_date)) {
              // Worked example: a diff of 90,061,000 ms gives 1 day, 1 hour (25 whole hours, mod
              // 24), 1 minute and 1 second. Days are not wrapped, so any number of days is shown.
              long diff = event_date.getTime() - current_date.getTime();
              long Days = diff / (24 * 60 * 60 * 1000);
              long Hours = diff / (60 * 60 * 1000) % 24;
              long Minutes = diff / (60 * 1000) % 60;
              long Seconds = diff / 1000 % 60;
              // The %01d format pads nothing, so days and hours show without leading zeros.
              // Minutes and seconds are zero-padded to two digits, so 5 becomes 05.
              daysText.setText(String.format("%01d", Days));
              hoursText.setText(String.format("%01d", Hours));
              minutesText.setText(String.format("%02d", Minutes));
              secondsText.setText(String.format("%02d", Seconds));
            } else {
              handler.removeCallbacks(runnable);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    // A zero delay runs the first tick on the next loop pass instead of waiting a full second.
    handler.postDelayed(runnable, 0);
  }

  private void close() {
    // Cancels the pending tick first so that no update runs after the dialog is dismissed.
    handler.removeCallbacks(runnable);
    dialog.dismiss();
  }

  /**
   * Turns an expiry written as a full month name, a comma, a day and a year into the yyyy-MM-dd
   * HH:mm:ss form that the countdown parses. The time becomes 00:00:00, so the countdown ends at
   * the start of that day in the device's time zone. Month names are parsed in the default locale,
   * and any input that does not parse returns the marker "error".
   */
  private String convertDate(String date) {
    String finalDate = null;
    SimpleDateFormat inputFormat = new SimpleDateFormat("MMMM, dd yyyy");
    Date date_obj = null;
    try {
      date_obj = inputFormat.parse(date);
      SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      finalDate = outputFormat.format(date_obj);
    } catch (ParseException e) {
      e.printStackTrace();
      finalDate = "error";
    }
    return finalDate;
  }

  public void setupViews() {
    ImageView closeDialog = dialog.findViewById(R.id.btn_close);
    daysText = dialog.findViewById(R.id.tv_days);
    hoursText = dialog.findViewById(R.id.tv_hour);
    minutesText = dialog.findViewById(R.id.tv_minute);
    secondsText = dialog.findViewById(R.id.tv_second);
    paymentMethodsText = dialog.findViewById(R.id.payMethods);
    TextView amountTxt = dialog.findViewById(R.id.amountTxt);
    TextView offerDescTxt = dialog.findViewById(R.id.offerDescTxt);
    notNowButton = dialog.findViewById(R.id.notNowBtn);
    buyButton = dialog.findViewById(R.id.buyBtn);

    amountTxt.setText(offer.getDiscount() + "% EXTRA");
    offerDescTxt.setText(
        "You'll receive extra " + offer.getDiscount() + "% for the next payment you make.");

    try {
      // A first entry of "0" shows all four methods. Otherwise each known code is mapped to its
      // label.
      if (offer.getPaymentMethods().get(0).toString().equals("0")) {
        paymentMethodsText.setText("Credit Card, Paypal, InApp, Crypto");
      } else {
        StringBuilder supportedPayment = new StringBuilder();
        for (int i = 0; i < offer.getPaymentMethods().length(); i++) {
          if (offer.getPaymentMethods().get(i).toString().equals("CC")) {
            // A separator follows each label unless its code is at the last index, and unknown
            // codes add nothing. For example, CC followed by PAYPAL gives "Credit Card, Paypal".
            if (i + 1 == offer.getPaymentMethods().length()) {
              supportedPayment.append("Credit Card");
            } else {
              supportedPayment.append("Credit Card, ");
            }
          } else if (offer.getPaymentMethods().get(i).toString().equals("PAYPAL")) {
            if (i + 1 == offer.getPaymentMethods().length()) {
              supportedPayment.append("Paypal");
            } else {
              supportedPayment.append("Paypal, ");
            }
          } else if (offer.getPaymentMethods().get(i).toString().equals("INAPP")) {
            if (i + 1 == offer.getPaymentMethods().length()) {
              supportedPayment.append("InApp");
            } else {
              supportedPayment.append("InApp, ");
            }
          } else if (offer.getPaymentMethods().get(i).toString().equals("CRYPTO")) {
            if (i + 1 == offer.getPaymentMethods().length()) {
              supportedPayment.append("Crypto");
            } else {
              supportedPayment.append("Crypto, ");
            }
          }
        }
        paymentMethodsText.setText(supportedPayment.toString());
      }
    } catch (JSONException exception) {
      // A bad entry is rethrown as an unchecked exception, so setupViews fails instead of showing
      // a partial list.
      throw new RuntimeException(exception);
    }

    // The same owned test appears again in the buy handler: "0" means Redeem Now and opens the
    // offers screen, and any other value means Buy Now and starts a payment.
    if (offer.getOwned().equals("0")) {
      buyButton.setText("Redeem Now");
    } else {
      buyButton.setText("Buy Now");
    }

    startCountdown();

    dialog.show();

    closeDialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        close();
      }
    });
    notNowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        close();
      }
    });
    buyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Closes first so the countdown stops before either screen opens.
        close();
        if (offer.getOwned().equals("0")) {
          //open offers page
          Intent i = new Intent(activity, MyOffersActivity.class);
          activity.startActivity(i);
          activity.overridePendingTransition(R.anim.slide_in_right_to_left,
              R.anim.left_slide_out);
        } else {
          //open payment bottom sheet
          PaymentLauncher paymentBottomSheet = new PaymentLauncher();
          // The payment dialog is built with the stored reference and "no", and its views are set
          // up only after that.
          paymentBottomSheet.showPaymentDialog(activity, paymentRef, "no");
          paymentBottomSheet.setupViews();
        }
      }
    });
  }

  public void show(Activity activity, OffersModel offer, String paymentRef) {
    this.activity = activity;
    this.offer = offer;
    this.paymentRef = paymentRef;

    Dialog dialog = new Dialog(activity);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // requestWindowFeature has to come before setContentView, because Android throws an exception
    // if a feature is requested after the content is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.offers_countdown_dialog);
    dialog.setCanceledOnTouchOutside(false);
    // Neither the back key nor outside touches close the dialog, so the close, not-now and buy
    // buttons are the only exits, and each goes through close.
    dialog.setCancelable(false);

    setDialog(dialog);
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }
}
