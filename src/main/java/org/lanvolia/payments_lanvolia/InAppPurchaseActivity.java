/*
 * Starts a Google Play Billing purchase for an in-app product and shows the product's title and
 * price. onCreate builds the billing client, starts connecting and reads the username and amount
 * from the Intent. Once setup reports OK, five product IDs are queried, and the purchase flow for
 * the first returned product is launched. The back key and the back button both open a Yes/No
 * confirmation, and only Yes records the exit and closes the screen.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class InAppPurchaseActivity extends AppCompatActivity {

    private TextView backButton;
    TextView itemNameView, itemPriceView;
    BillingClient billingClient;
    String userName, amount;

    /**
     * On Yes, this sets IS_PAYPAL_CLICK_BACK in PAYMENT_NAVIGATION_FLOW, reports the exit to the
     * main activity with the amount from the Intent, then finishes. On No, nothing changes and the
     * alert closes by itself.
     */
    private void showExitConfirmation() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        SharedPreferences prefs = getSharedPreferences("PAYMENT_NAVIGATION_FLOW", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("IS_PAYPAL_CLICK_BACK", true);
                        editor.apply();
                        SharedPreferences prf = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
                        String userName = prf.getString("mNumber", "N/A");
                        LinphoneActivity.instance().onPaymentExit(amount);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked do nothing
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Do you want to exit InApp Purchase screen ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_app_purchase_layout);
        itemNameView = findViewById(R.id.item_name);
        itemPriceView = findViewById(R.id.item_price);
        // The client must exist before startBillingConnection uses it. Purchase results are
        // delivered to this listener's onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    }
                }).build();
        // Connecting is asynchronous, so the rest of onCreate runs before setup finishes. A
        // missing UserName or Amount extra leaves that field null.
        startBillingConnection();
        Intent intent = getIntent();
        userName = intent.getStringExtra("UserName");
        amount = intent.getStringExtra("Amount");
        backButton = findViewById(R.id.txt_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitConfirmation();
            }
        });
    }

    /**
     * Each disconnect immediately starts a new connection with a fresh listener. Products are
     * loaded only after a setup result of OK, and any other setup code is ignored.
     */
    private void startBillingConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadSkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                startBillingConnection();
            }
        });
    }

    private void loadSkuDetails() {
        // The five IDs are sent together in one "inapp" query.
        List<String> skuList = new ArrayList<>();
        skuList.add("dollar_1");
        skuList.add("dollar_5");
        skuList.add("dollar_10");
        skuList.add("dollar_25");
        skuList.add("dollar_50");
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType("inapp")
                .build();
        Activity activity = this;
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Results are used only for an OK code with a non-null list. Just the first entry
                // is taken: it launches the purchase flow from this activity and fills the name
                // and price views.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    SkuDetails skuDetails = list.get(0);
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                    itemNameView.setText(skuDetails.getTitle());
                    itemPriceView.setText(skuDetails.getPrice());
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        showExitConfirmation();
    }
}
