/*
 * Shows the saved payment cards for the account at index 0 of UserSession and lets the user pick a
 * default card, switch autopay, delete a card or re-enter its details, and confirm a top-up charge
 * for a preset amount. Card data arrives as JSON, first from stored preferences in onCreateView
 * and later from the server, and loadCards spreads each card across seven parallel lists that the
 * row adapter reads by position. Every server call is an inner AsyncTask that shows the shared
 * loadingDialog in onPreExecute, posts form fields through ApiClient in doInBackground, and in
 * onPostExecute reads a "Result" code, falling back to a "blocked" flag or a network-unreachable
 * dialog. The paymentCompleted flag decides whether leaving the screen jumps to the dialer or asks
 * for confirmation.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;

import app.account.FragmentType;
import app.styles.CountryAdapter;
import app.styles.CountryItem;
import app.styles.LoadingDialog;

import app.rates.CountryNameResolver;

import session.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.fragments.StatusFragment;

import ui.CvcHintDialog;
import ui.SaveCardInfoDialog;
import ui.SuccessFailDialog;

/**
 * The fragment is its own click listener for the summary screen's buttons, with onClick
 * dispatching on view id, and its own item-selected listener for both expiry spinners and the
 * country list.
 */
public class CreditCardPaymentFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener {
    Spinner monthSpinner;
    Spinner yearSpinner;
    Button nextButton;
    Button updateDetailsButton;

    private ListView cardListView;
    ImageView cardBrandIcon, currentCardIcon, saveCardInfoButton, cvcHintButton;
    ImageView countryDetailButton; //Change country
    public TextView autopayText, backButton, selectedAmountText, goBackButton, cardNumberText, errorText, addNewCardText1, addNewCardText;
    EditText cardNumberInput, cvcInput, firstNameInput, lastNameInput, address1Input, address2Input, cityInput, postcodeInput, stateInput;
    /**
     * JSON card records read from the creditCardBalance preferences in onCreateView; they are the
     * first card set handed to loadCards, before any server reload.
     */
    String savedRecords;
    private boolean hasDefaultCard = false; //Return true if user have default card.
    /**
     * response is written in doInBackground by UpdatePinTask, ViewCardsTask, AutoPayTask,
     * TopUpTask and SetDefaultCardTask, and read back in the same task's onPostExecute.
     * selectedLast4, selectedBrand and selectedCardId describe the card shown on the summary;
     * TopUpTask charges them and SetDefaultCardTask redraws from them. amountLabel has its first
     * four characters dropped wherever a bare amount is sent.
     */
    String response, deleteResponse, selectedLast4, selectedBrand, selectedCardId, amountLabel;
    /**
     * discountText replaces the amount line and the confirm text whenever it is anything other
     * than "no"; cardHistoryResponse is the result slot used only by CardHistoryTask.
     */
    String discountText, cardHistoryResponse;
    ListView countryListView; //Show country
    SearchView countrySearchView;
    TextView countryNameText, countryFlagView, autoPayDetailsText; //Country name, country flag
    /**
     * Inflated in onCreateView; initViews looks up the edit form's views inside it again on every
     * call.
     */
    View rootView;
    ToggleButton autopayToggle;

    ArrayList<CountryItem> countryList; //Hold country list
    CountryAdapter countryAdapter; //Set to Custom country list
    DrawerLayout countryDrawer; //Country List Layout

    /**
     * Tapping expiryTextLayout hides it and shows expiryDropLayout, so the expiry spinners appear
     * only after that tap.
     */
    ViewGroup expiryTextLayout, expiryDropLayout, changeDetailsLayout;
    ViewGroup autopayLayout, quickPaymentLayout, creditDetailsLayout, changeCreditButton, changeCreditLayout, paymentFormLayout; //Auto pay layout, Main Layout, Card Detail layout, change default button, Change Credit card layout, payment layout.

    /**
     * Sends re-entered details for an existing card with the updatepincustomer method. The card's
     * brand and ID are read from brands and cardIds at cardIndex, so that index must still point
     * at the same card when doInBackground runs. Success reloads the whole card list through
     * ViewCardsTask.
     */
    public class UpdatePinTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String number; String expiryMonth; String expiryYear; String cvc; String name; String address1; String address2;
        String city; String postcode; String state; String country;
        String username; int cardIndex;

        /**
         * Every value arrives as a plain String captured in updateCardDetails before execute, so
         * the background thread reads these fields and not the EditTexts.
         */
        public UpdatePinTask(Context context, String number, String expiryMonth, String expiryYear,String cvc,String name,String address1,String address2, String city,String postcode,String state,String country,String username, int cardIndex) {
            this.context = context;
            this.number = number;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.cvc=cvc;
            this.name=name;
            this.address1 = address1;
            this.address2 = address2;
            this.city=city;
            this.postcode=postcode;
            this.state=state;
            this.country=country;
            this.username = username;
            this.cardIndex = cardIndex;
            }

            @Override
            protected Void doInBackground(Void... params) {

                ApiClient sendRequest = new ApiClient();
                try {
                    // The anonymous HashMap subclass fills the form parameters in its instance
                    // initializer; the reply text goes into the outer response field, which is not
                    // assigned when sendRequest throws IOException.
                    response = sendRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                        {
                            put("method", "updatepincustomer");
                            put("returnformat", "text");
                            put("number", number);
                            put("expiry_month", expiryMonth);
                            put("expiry_year", expiryYear);
                            put("cvc", cvc);
                            put("name", name);
                            put("address_line1", address1);
                            put("address_line2", address2);
                            put("address_city", city);
                            put("address_postcode", postcode);
                            put("address_state", state);
                            put("address_country", country);
                            put("username", username);
                            // brands and cardIds are read here on the background thread, at the
                            // index captured when the task was built.
                            put("brand", brands.get(cardIndex));
                            put("ID", cardIds.get(cardIndex));
                        }
                    });
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return null;
            }

            @Override
        protected void onPostExecute(Void result) {
            // The dialog is hidden before the reply is handled, so a success can install and show
            // a new dialog for the reload.
            loadingDialog.hide();
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String   Result = responseObject.getString("Result");
                    String   Message = responseObject.getString("message");
                    // "0" is the success code for this method; any other code shows the server's
                    // "message" text as a toast.
                    if(Result.equals("0")){
                        //Reload card list.
                        loadingDialog = new LoadingDialog(getActivity());
                        // A fresh LoadingDialog is assigned on the line above so that
                        // ViewCardsTask.onPreExecute, which runs inside execute on this thread,
                        // shows a dialog of its own.
                        AsyncTask getTransactionLogs = new ViewCardsTask(context,username).execute();
                    }else {
                        Toast.makeText(context, Message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A JSONException means the reply is not JSON or lacks "Result" or "message";
                    // it is parsed again looking for "blocked" equal to "1", which opens the
                    // blocked-IP dialog tagged with this method's name. If that parse also fails,
                    // a toast is shown instead, provided the fragment is still attached.
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        String blocked = responseObject.getString("blocked");
                        if (blocked.equals("1")) {
                            // isInstantiated guards every call into the activity singleton, so
                            // nothing is shown when no activity instance exists.
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("UpdatePinCustomer");
                            }
                        }
                    }catch (Exception w){
                        if (getActivity() != null){
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }

                }
            }else {
                // No response from the server.
                if (LinphoneActivity.isInstantiated()) {
                    // A null response means no text came back from sendRequest, so the
                    // network-unreachable dialog opens with the same tag used for the blocked
                    // case.
                    LinphoneActivity.instance().showNetworkUnreachableDialog("UpdatePinCustomer");
                }
            }
            if (loadingDialog != null){
                loadingDialog.hide();
            }
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }

    /**
     * Fetches the full card list with the viewfp method and rebuilds every parallel list from the
     * reply. It is the reload step started after UpdatePinTask succeeds.
     */
    public class ViewCardsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;

        public ViewCardsTask(Context context, String username) {
            this.context = context;
            this.username = username;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendRequest = new ApiClient();
            try {
                response = sendRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "viewfp");
                        put("returnformat","text");
                        put("username", username);
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String Result="";
            if (response != null) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    Result = jObj.getString("Result");
                    // Only "2" counts as success for this method; any other code leaves the lists
                    // and the screen unchanged apart from hiding the dialog. loadCards only
                    // appends, so all seven lists are emptied first, together, which stops each
                    // card from appearing twice and keeps the lists the same length for the row
                    // adapter.
                    if (Result.equals("2")) {
                        //Refresh data
                        last4List.removeAll(last4List);
                        cardIds.removeAll(cardIds);
                        brands.removeAll(brands);
                        preferredFlags.removeAll(preferredFlags);
                        autopayFlags.removeAll(autopayFlags);
                        autopayAmounts.removeAll(autopayAmounts);
                        expiredFlags.removeAll(expiredFlags);

                        Toast.makeText(context,"Successfully updated",Toast.LENGTH_SHORT).show();
                        loadCards(response);

                    }

                }catch (JSONException e1) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        String blocked = jObj.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Viewfp 01");
                            }
                        }
                    }catch (Exception e){
                        if (context != null){
                            Toast.makeText(context,"IP Blocked service temporarily down", 0).show();
                        }
                    }

                }
            }else {
                // No response from the server.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Viewfp 01");
                }
            }

            // Runs after the success, blocked and unreachable branches alike, so the dialog shown
            // in onPreExecute is hidden on each of them.
            loadingDialog.hide();

        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();

        }
    }

    /**
     * Turns autopay on or off for one card with the autopay method. ap carries either "0" to
     * switch it off or the amount to reload with, and on success the same value is passed to
     * updateAutopayText so the banner shows the new amount.
     */
    public class AutoPayTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username; String ID;  String ap; //ap=0 not active
        //ap=1 active
        public AutoPayTask(Context context,String username, String ID,  String ap) {
            this.context = context;
            this.username = username;
            this.ap = ap;
            this.ID = ID;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendRequest = new ApiClient();
            try {
                response = sendRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                       put("method","autopay");
                        put("returnformat","json");
                       put("username",username);
                       put("ID",ID);
                       put("ap",ap);
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.hide();
            if (response != null) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    String Result = jObj.getString("Result");
                    // The toast wording depends only on ap: any value other than "0", such as an
                    // amount of "25", is reported as enabled.
                    if (Result.equals("0")) {
                        if(!ap.equals("0")){
                            //Enable
                            Toast.makeText(context,"Auto pay is enable",Toast.LENGTH_SHORT).show();
                        }else {
                            //Disable
                            Toast.makeText(context,"Auto pay is disable",Toast.LENGTH_SHORT).show();
                        }
                        // With ap "0" and no card still flagged "1", updateAutopayText hides the
                        // banner; otherwise ap is written into the banner text as the amount.
                        updateAutopayText(ap); //Update autopay
                    } else {
                        Toast.makeText(context,"Auto pay can't done. Please contact support",Toast.LENGTH_SHORT).show();
                    }

                }catch (JSONException e1) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        String blocked = jObj.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("AutoPay");
                            }
                        }
                    }catch (Exception e){
                        if (getActivity() != null){
                            Toast.makeText(getActivity(),"IP Blocked service temporarily down", 0).show();
                        }
                    }

                }
            }else {
                // No response from the server.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("AutoPay");
                }
            }

        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }

    /**
     * Charges the saved card identified by last4 and ID for amount with the tokenv2 method, then
     * shows the outcome. Results "0", "10" and "11" count as completed payments: they set
     * paymentCompleted to "yes" and write setToUpdate=updateNow into the UpdateBalanceOk
     * preferences. "1" opens an error dialog, and any other code shows nothing beyond hiding the
     * loading dialog.
     */
    public class TopUpTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username; String last4; String amount; String ID;

        public TopUpTask(Context context,String username, String last4, String ID, String amount) {
            this.context = context;
            this.username = username;
            this.last4 = last4;
            this.amount = amount;
            this.ID = ID;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendRequest = new ApiClient();
            try {
                response = sendRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "tokenv2");
                        put("returnformat","json");
                        put("username", username);
                        put("last4", last4);
                        put("ID", ID);
                        put("amount", amount);
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (response != null) {
                try {
                    // StatusFragment's shared instance, when one exists, refreshes its balance as
                    // soon as any reply arrives, before the reply is parsed, so this also happens
                    // for failed or blocked results.
                    StatusFragment statusFrag = StatusFragment.instance;
                    if (statusFrag!=null) {
                        statusFrag.refreshBalance();
                    }


                    JSONObject jObj = new JSONObject(response);
                    String Result = jObj.getString("Result");
                    if (Result.equals("0")) {
                        // Reporting the top-up is wrapped on its own so an exception there cannot
                        // stop the success dialog from appearing.
                        try {
                            LinphoneActivity.instance().reportTopup(amount);
                        }catch (Exception w){
                        }
                         String Message = jObj.getString("Message");
                        // The payment form is hidden and a result dialog is built; its color
                        // string differs when the message contains "Your payment is being
                        // verified", and the dialog offers a way back to the dialer.
                        paymentFormLayout.setVisibility(View.GONE);
                        SuccessFailDialog createCredit1 = new SuccessFailDialog();
                        if(Message.contains("Your payment is being verified")){
                            createCredit1.create(context,"Payment Completed",Message,"GO BACK TO DIALER","#FFCC22",8);
                        }else {
                            createCredit1.create(context,"Payment Completed",Message,"GO BACK TO DIALER","#3FC244",8);
                        }

                        createCredit1.show();

                        // Flag a balance update.
                        SharedPreferences preferences = getActivity().getSharedPreferences("UpdateBalanceOk", 0);
                        // Marks the balance for update in the UpdateBalanceOk preferences; apply
                        // writes the change to disk in the background.
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putString("setToUpdate", "updateNow");
                        edit.apply();

                        // From here on the back key, the back button and the go-back button clear
                        // the back stack and open the dialer instead of asking for confirmation.
                        paymentCompleted = "yes";
                    } else if (Result.equals("1")) {
                        // Result "1" carries its text under "Error" rather than "Message", and the
                        // dialog offers to try again.
                        LinphoneActivity.instance().reportTopup(amount);
                        //Result 1 is token service error
                        String Message = jObj.getString("Error");
                        SuccessFailDialog createCredit1 = new SuccessFailDialog();
                        createCredit1.create(context,"Topup Error",Message,"TRY AGAIN","#E62E34",0);
                        createCredit1.show();

                    }else if (Result.equals("10")) {
                        // Results "10" and "11" hand the message and amount to the activity's
                        // payment-result display, differing only in the "no" or "yes" flag passed
                        // with them; a missing "Message" key shows a toast instead.
                        try {
                            String Message = jObj.getString("Message");
                            LinphoneActivity.instance().showPaymentResult(Message,"no",amount);
                            paymentCompleted = "yes";

                            // Flag a balance update.
                            SharedPreferences preferences = getActivity().getSharedPreferences("UpdateBalanceOk", 0);
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putString("setToUpdate", "updateNow");
                            edit.apply();
                        }catch (JSONException e10){
                            Toast.makeText(context,"Tokenlive service temporarily down", 0).show();
                        }

                    }else if (Result.equals("11")) {
                        try {
                            String Message = jObj.getString("Message");
                            LinphoneActivity.instance().showPaymentResult(Message,"yes",amount);
                            paymentCompleted = "yes";

                            // Flag a balance update.
                            SharedPreferences preferences = getActivity().getSharedPreferences("UpdateBalanceOk", 0);
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putString("setToUpdate", "updateNow");
                            edit.apply();
                        }catch (JSONException e5){
                            Toast.makeText(context,"Tokenlive service temporarily down", 0).show();
                        }

                    }

                }catch (JSONException e1) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        String blocked = jObj.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Token");
                            }
                        }
                    }catch (Exception e){
                        if (getActivity() != null){
                            Toast.makeText(getActivity(),"IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            }else {
                // No response from the server.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Token");
                }
            }


            loadingDialog.hide();

        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }

    /**
     * Saves the chosen card as the account's preferred card with the fpsave method. On "0" it
     * switches from the card list back to the summary and redraws the card number and brand icon
     * from selectedLast4 and selectedBrand, which the row's preferred toggle sets before starting
     * this task.
     */
    public class SetDefaultCardTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username; String last4; String ID;


        public SetDefaultCardTask(Context context,String username, String last4, String ID) {
            this.context = context;
            this.username = username;
            this.last4 = last4;
            this.ID = ID;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendRequest = new ApiClient();
            try {
                response = sendRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method","fpsave");
                        put("returnformat","json");
                        put("username", username);
                        put("last4", last4);
                        put("ID", ID);
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (response != null) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    String Result = jObj.getString("Result");
                    if (Result.equals("0")) {
                        creditDetailsLayout.setVisibility(View.VISIBLE);
                        changeCreditLayout.setVisibility(View.GONE);
                        cardNumberText.setText("xxxx xxxx xxxx "+selectedLast4);
                        // Brand names pick their drawable by exact, case-sensitive match, and any
                        // other brand string falls back to the df drawable. The same chain appears
                        // in the row adapter, selectCard and loadCards, so a new brand has to be
                        // added in all four places.
                        if (selectedBrand.equals("Visa")) {
                            currentCardIcon.setImageResource(R.drawable.visa);
                        } else if (selectedBrand.equals("Mastercard")) {
                            currentCardIcon.setImageResource(R.drawable.mastercard);

                        } else if (selectedBrand.equals("JCB")) {
                            currentCardIcon.setImageResource(R.drawable.jcb);
                        } else  if(selectedBrand.equals("Diners Club")) {
                            currentCardIcon.setImageResource(R.drawable.dinersclub);
                        } else  if (selectedBrand.equals("Discover")){
                            currentCardIcon.setImageResource(R.drawable.discover);
                        }else  if(selectedBrand.equals("American Express")) {
                            currentCardIcon.setImageResource(R.drawable.americanexpress);
                        }else {
                            currentCardIcon.setImageResource(R.drawable.df);
                        }

                    } else {
                        Toast.makeText(getActivity(),"Your can't change default settings",0).show();
                    }

                }catch (JSONException e1) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        String blocked = jObj.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Fpsave");
                            }
                        }
                    }catch (Exception e){
                        if (getActivity() != null){
                            Toast.makeText(getActivity(),"IP Blocked service temporarily down", 0).show();
                        }
                    }

                }
            }else {
                // No response from the server.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Fpsave");
                }
            }

            loadingDialog.hide();

        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }

    /**
     * Deletes the card at index with the delfp method and keeps its reply in its own
     * deleteResponse field. On success the card is dropped from the lists by position, or, when it
     * was the only card, the add-card screen is opened instead.
     */
    public class DeleteCardTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username; int index;
        public DeleteCardTask(Context context, int index, String username) {
            this.context = context;
            this.index = index;
            this.username = username;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendRequest = new ApiClient();
            try {
                deleteResponse = sendRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {   put("method", "delfp");
                        put("returnformat","plain");
                        put("username", username);
                        // The id is read on the background thread from cardIds at the position
                        // captured when the delete button's row was drawn.
                        put("id", cardIds.get(index));
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (deleteResponse != null) {
                try {
                    JSONObject jObj = new JSONObject(deleteResponse);
                    String Result = jObj.getString("Result");
                    if (Result.equals("0")){
                        // With a single card the lists are left as they are and the add-card
                        // screen is opened. Otherwise the card is removed by index from the lists
                        // the rows read, and notifyDataSetChanged redraws the list, whose row
                        // count follows cardIds.
                        if(last4List.size() == 1){
                            LinphoneActivity.instance().showAddCardFragment();
                        }else {
                            //Remove card value.
                            last4List.remove(index);
                            brands.remove(index);
                            cardIds.remove(index);
                            preferredFlags.remove(index);
                            autopayFlags.remove(index);
                            expiredFlags.remove(index);
                            //UpdateUI
                            cardAdapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(context,"You can't delete this card. Please Contact support",1).show();
                    }

                }catch (Exception e) {
                    // The catch above takes any exception, not only JSON errors, before this
                    // blocked-flag check runs.
                    try {
                        JSONObject jObj = new JSONObject(deleteResponse);
                        String blocked = jObj.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Delfp");
                            }
                        }
                    }catch (Exception w){
                        if (getActivity() != null){
                            Toast.makeText(getActivity(),"IP Blocked service temporarily down", 0).show();
                        }
                    }

                }
            }else {
                // No response from the server.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Delfp");
                }
            }

            loadingDialog.hide();

        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }

    /**
     * Draws one row per entry of the list it wraps, which is cardIds at every place the adapter is
     * built; all other row details are read from the parallel lists at the same position, so those
     * lists must be at least as long as cardIds.
     */
    private class CardListAdapter extends ArrayAdapter<String> {

        public CardListAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> day) {
            super(context, resource, textViewResourceId, day);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // fresh listeners bound to its current position.
            View rowView1;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView1 = inflater.inflate(R.layout.custom_payment_settings, parent, false);
            final ImageView c_icon = (ImageView) rowView1.findViewById(R.id.conFlag);
            final ImageView del_card = (ImageView) rowView1.findViewById(R.id.deleteCardNumber);
            final TextView creditCardNum = (TextView) rowView1.findViewById(R.id.creditcar_num);
            final ImageView edit_card = (ImageView) rowView1.findViewById(R.id.editCardDetails);
            final TextView cardStatus= (TextView) rowView1.findViewById(R.id.cardStatus);
            final TextView select = (TextView) rowView1.findViewById(R.id.selectTxt);
            final ToggleButton  pref= (ToggleButton) rowView1.findViewById(R.id.switchButton1);
            final ToggleButton  auto= (ToggleButton) rowView1.findViewById(R.id.autopay_manual);
            rowView1.findViewById(R.id.autoPaylayout).setVisibility(View.VISIBLE);
            rowView1.findViewById(R.id.pref_layout).setVisibility(View.VISIBLE);

            del_card.setVisibility(View.VISIBLE);
            edit_card.setVisibility(View.VISIBLE);
            //NUMBER
            creditCardNum.setText("xxxx xxxx xxxx "+last4List.get(position));
            //IMAGE
            String img_uri = brands.get(position);

            // An expired card (flag "1") hides the edit icon and turns the select button into an
            // EDIT button that opens the detail form; an active card keeps the edit icon and shows
            // SELECT.
            if(expiredFlags.get(position).equals("1")) {
                //EXPIRED
                edit_card.setVisibility(View.GONE);
                select.setText("EDIT");
                select.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FB757A")));
                cardStatus.setText("(EXPIRED)");
                cardStatus.setTextColor(Color.parseColor("#F82E35"));
            }else {
                //ACTIVE
                edit_card.setVisibility(View.VISIBLE);

                select.setText("SELECT");
                select.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5770e6")));


                cardStatus.setText("(ACTIVE)");
                cardStatus.setTextColor(Color.parseColor("#58BA2E"));
            }





            // The preferred card's toggle is disabled so it cannot be switched off directly;
            // another card becomes preferred only by checking its own toggle.
            if(preferredFlags.get(position).equals("1")){
                pref.setChecked(true);
                pref.setEnabled(false);
            }else {
                pref.setChecked(false);
            }

            /**Auto pay**/
            if(autopayFlags.get(position).equals("1")) {
                auto.setChecked(true);
            }else {
                auto.setChecked(false);
            }

            if (img_uri.equals("Visa")) {
                c_icon.setImageResource(R.drawable.visa);
            } else if (img_uri.equals("Mastercard")) {
                c_icon.setImageResource(R.drawable.mastercard);

            } else if (img_uri.equals("JCB")) {
                c_icon.setImageResource(R.drawable.jcb);
            } else  if(img_uri.equals("Diners Club")) {
                c_icon.setImageResource(R.drawable.dinersclub);
            } else  if (img_uri.equals("Discover")){
                c_icon.setImageResource(R.drawable.discover);
            }else  if(img_uri.equals("American Express")) {
                c_icon.setImageResource(R.drawable.americanexpress);
            }else {
                c_icon.setImageResource(R.drawable.df);
            }

            /**Click*/

            auto.setOnClickListener(v -> {
                // The toggle has already flipped by the time this runs, so for an expired card it
                // is flipped back to undo the tap. For an active card the confirm dialog decides:
                // checking sends the amount taken from amountLabel, unchecking sends "0".
                if(expiredFlags.get(position).equals("1")){
                    //Don't allow to change
                    auto.setChecked(!auto.isChecked());
                    Toast.makeText(getActivity(),"Your card is expired. Please update",0).show();

                }else {
                    if (auto.isChecked()) {
                        // substring(4) drops the first four characters; for example an amountLabel
                        // of "USD 25" gives "25" for both the request and the message.
                        confirmAutopayToggle(amountLabel.substring(4), "1", "We will add USD " + amountLabel.substring(4) + " to your account automatically when the balance falls below USD 1.", auto, position);
                    } else {
                        confirmAutopayToggle("0", "0", "Do you want to disable Autopay option?", auto, position);
                    }
                }

            });

            // Checking a card's preferred toggle makes it the selection, syncs the summary autopay
            // toggle with the card's autopay flag and saves the choice through SetDefaultCardTask.
            // An expired card has the tap undone, and unchecking an active card by tap does
            // nothing further.
            pref.setOnClickListener(v -> {
                if(expiredFlags.get(position).equals("1")){
                    //Don't allow to change
                    pref.setChecked(!pref.isChecked());
                    Toast.makeText(getActivity(),"Your card is expired. Please update",0).show();

                }else {
                    if (pref.isChecked()) {

                        // Only one card is preferred at a time: every flag is reset before this
                        // position is set to "1", and notifyDataSetChanged redraws the rows so the
                        // previous preferred toggle shows unchecked.
                        for (int i = 0; i < preferredFlags.size(); i++) {
                            preferredFlags.set(i, "0");
                        }
                        preferredFlags.set(position, "1");
                        selectedLast4 = last4List.get(position);
                        selectedBrand = brands.get(position);
                        selectedCardId = cardIds.get(position);
                        cardAdapter.notifyDataSetChanged();

                        //Check auto
                        if (autopayFlags.get(position).equals("1")) {
                            autopayToggle.setChecked(true);
                        } else {
                            autopayToggle.setChecked(false);
                        }

                        //Update on server side
                        String username = UserSession.getInstance().getAccountUsername(0);
                        loadingDialog = new LoadingDialog(getActivity());
                        setDefaultCardTask = new SetDefaultCardTask(getActivity(), username, selectedLast4, selectedCardId);
                        setDefaultCardTask.execute();
                    }
                }

            });

            // Tapping the number or the brand icon of an active card shows that card on the
            // summary through selectCard; for an expired card only a toast appears.
            creditCardNum.setOnClickListener(v -> {
                if(expiredFlags.get(position).equals("1")){

                    Toast.makeText(getActivity(),"Your card is expired. Please update",0).show();
                }else {
                    //show selected card layout.
                        selectCard(position);
                }

            });

            c_icon.setOnClickListener(v -> {
                if (expiredFlags.get(position).equals("1")) {

                    Toast.makeText(getActivity(),"Your card is expired. Please update",0).show();
                }else {
                    selectCard(position);
                }
            });

            // Deletion asks for confirmation first; the task receives this row's position and the
            // username at account index 0.
            del_card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    final Dialog dialog = LinphoneActivity.instance().createConfirmDialog("Are you sure you want to delete your saved card?");
                    Button declineButton = (Button) dialog.findViewById(R.id.dialog_delete_button);
                    Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel_button);

                    declineButton.setOnClickListener((v1) -> {
                        loadingDialog = new LoadingDialog(getActivity());
                        AsyncTask deleteCardTask = new DeleteCardTask(getActivity(), position,UserSession.getInstance().getAccountUsername(0)).execute();
                        dialog.dismiss();
                        }
                    );
                    cancel.setOnClickListener((v1) -> dialog.dismiss());
                    dialog.show();
                }
            });

            // Both the edit icon and an EDIT select button start CardHistoryTask, which opens the
            // detail form for this position and fills it with stored billing details; the device's
            // ANDROID_ID is sent as the uuid.
            edit_card.setOnClickListener(v -> {
                //Click ----- editCardDetails
                loadingDialog = new LoadingDialog(getActivity());
                String uuid = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
                AsyncTask cardHistoryTask = new CardHistoryTask(getActivity(), UserSession.getInstance().getAccountUsername(0),uuid,position).execute();

            });

            select.setOnClickListener(v -> {
                //Click ----- selectTxt
                String blockList = select.getText().toString().toLowerCase(Locale.ROOT);
                // The button's own label decides its action, so the "EDIT" text set for expired
                // rows is what routes them to the detail form.
                if(blockList.equals("edit")){
                    loadingDialog = new LoadingDialog(getActivity());
                    String uuid = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
                    AsyncTask cardHistoryTask = new CardHistoryTask(getActivity(), UserSession.getInstance().getAccountUsername(0),uuid,position).execute();

                }else {
                    //show selected card layout.
                    selectCard(position);

                }



            });
            return rowView1 ;
        }
    }

    /**
     * Fetches stored billing details with the cchistory method and prefills the edit form for the
     * card at position. initViews runs first, whatever the outcome, so the form is shown and wired
     * even when the reply is missing, blocked or holds no address.
     */
    public class CardHistoryTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username; String uuid; int position;
        public CardHistoryTask(Context context, String fromUserId, String uuid, int position) {
            this.context = context;
            this.username = fromUserId;
            this.uuid = uuid;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendRequest = new ApiClient();
            try {
                cardHistoryResponse = sendRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method","cchistory");
                        put("returnformat","text");
                        put("username", username);
                        put("uuid", uuid);

                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Running initViews before the reply is read also loads the saved country from
            // preferences, which a country from the reply can then replace.
            initViews(position);
            if (cardHistoryResponse != null) {


                // Only a reply containing "address_line1" is parsed; any other non-null reply
                // leaves the form as initViews left it.
                if (cardHistoryResponse.contains("address_line1")) {
                    try {
                        JSONObject jObj = new JSONObject(cardHistoryResponse);
                        // The name splits at its first space. For example, "Jane Ann Doe" gives a
                        // first name of "Jane" and a last name of "Ann Doe"; a one-word name has no
                        // last name.
                        String name = jObj.getString("name") + " ";
                        firstNameInput.setText(name.substring(0,name.indexOf(" ")));
                        lastNameInput.setText(name.substring(name.indexOf(" ")+1).trim());
                        // A field the server returns as a single space is shown empty; every other
                        // value, including an empty string, is shown as returned.
                        address1Input.setText(jObj.getString("address_line1").equals(" ")? "": jObj.getString("address_line1"));
                        address2Input.setText(jObj.getString("address_line2").equals(" ")? "": jObj.getString("address_line2"));
                        cityInput.setText(jObj.getString("address_city").equals(" ")? "": jObj.getString("address_city"));
                        postcodeInput.setText(jObj.getString("address_postcode").equals(" ")? "": jObj.getString("address_postcode"));
                        stateInput.setText(jObj.getString("address_state").equals(" ")? "": jObj.getString("address_state"));

                        String countyCode = jObj.getString("address_country");

                        // An empty code keeps the country initViews loaded. Otherwise the
                        // lowercased code names the flag drawable and becomes countryCode, and
                        // CountryNameResolver receives the uppercased code for the displayed name.
                        if(!countyCode.equals("")){
                            int getRes = getActivity().getResources().getIdentifier(countyCode.toLowerCase(), "drawable", getActivity().getPackageName());
                            countryFlagView.setBackgroundResource(getRes);
                            countryCode= countyCode.toLowerCase();
                            //Load selected country name
                            CountryNameResolver nameResolver = new CountryNameResolver(context);
                            String countryName = nameResolver.getCountryName(countryCode.toUpperCase());
                            countryNameText.setText(countryName); //Set country name
                        }

                        /**Not pre-load*/
                        cvcInput.setText("");
                        // Card number and CVC are cleared on purpose, so they must be typed again
                        // before updateCardDetails will accept the form.
                        cardNumberInput.setText("");


                        // After filling, the form scrolls back to its top and the soft keyboard is
                        // closed.
                        cardDetailsScrollView.fullScroll(View.FOCUS_UP);
                        cardDetailsScrollView.smoothScrollTo(0, 0);
                        hideKeyboard();

                    }catch (JSONException e) {
                        try {
                            JSONObject jObj = new JSONObject(cardHistoryResponse);
                            String blocked = jObj.getString("blocked");
                            if (blocked.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("CChistory 01");
                                }
                            }
                        }catch (Exception e1){
                            if (getActivity() != null){
                                Toast.makeText(getActivity(),"IP Blocked service temporarily down", 0).show();
                            }
                        }

                    }

                }

                } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("CChistory 01");
                }
            }
            loadingDialog.hide();
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }
    /**
     * Becomes "yes" after a completed top-up (results "0", "10" or "11"); the back key, the back
     * button and the go-back button check it to decide between the dialer and the confirmation
     * dialog.
     */
    String paymentCompleted = "no";
    /**
     * Shared by all tasks: each caller assigns a new LoadingDialog before execute, the task shows
     * it in onPreExecute and hides it in onPostExecute, so the field must be set before any task
     * starts.
     */
    LoadingDialog loadingDialog;

    /**
     * Seven parallel lists with one entry per card in server order; index i in every list
     * describes the same card. loadCards appends to all of them, ViewCardsTask empties them before
     * a reload, and the row adapter reads them by position.
     */
    ArrayList<String> last4List = new ArrayList<String>(); //Contain LAST4
    ArrayList<String> cardIds = new ArrayList<String>(); //ID
    ArrayList<String> brands = new ArrayList<String>(); //BRANDS
    ArrayList<String> preferredFlags = new ArrayList<String>(); //preferred
    ArrayList<String> autopayFlags = new ArrayList<String>(); //autopay
    ArrayList<String> autopayAmounts = new ArrayList<String>(); //autopayamount
    ArrayList<String> expiredFlags = new ArrayList<String>(); //expired

    /**
     * Confirms an autopay change made with the summary toggle for selectedCardId. Agree clears the
     * first card flagged "1", sets the selected card's flag to show and sends s, an amount or "0",
     * through AutoPayTask. Cancel flips the toggle back, since the tap had already changed it.
     */
    public void showAutopayDialog(final String s, String show, String m) {
        final Dialog dialog = LinphoneActivity.instance().createConfirmDialog(m);
        Button declineButton = (Button) dialog.findViewById(R.id.dialog_delete_button);
        Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel_button);
        declineButton.setText("Agree");
        declineButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
        declineButton.setOnClickListener(v -> {
            /**Clear up other autopay*/
            if (autopayFlags.contains("1")) {
                int indexS = autopayFlags.indexOf("1");
                autopayFlags.set(indexS, "0");
            }
            // selectedCardId must be one of cardIds; otherwise indexOf gives -1 and set throws
            // IndexOutOfBoundsException.
            int indexOf = cardIds.indexOf(selectedCardId);
            autopayFlags.set(indexOf, show);
            String username = UserSession.getInstance().getAccountUsername(0);
            loadingDialog = new LoadingDialog(getActivity());
            new AutoPayTask(getActivity(), username, selectedCardId, s).execute();
            dialog.dismiss();
        });
        cancel.setOnClickListener(v -> {
            if (autopayToggle.isChecked()) {
                autopayToggle.setChecked(false);
            } else {
                autopayToggle.setChecked(true);
            }
            dialog.dismiss();
        });
        dialog.show();
    }



    /**
     * Row version of showAutopayDialog: z is the row position and q is that row's toggle. Agree
     * clears the first "1" flag, gives position z the value show, sets q to match s, redraws the
     * rows and sends cardIds at z through AutoPayTask. Cancel flips q back to undo the tap.
     */
    public void confirmAutopayToggle(final String s, String show, String m, final ToggleButton q, int z) {
        final Dialog dialog = LinphoneActivity.instance().createConfirmDialog(m);
        Button declineButton = (Button) dialog.findViewById(R.id.dialog_delete_button);
        Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel_button);
        declineButton.setText("Agree");
        declineButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
        declineButton.setOnClickListener(v -> {
            /**Clear up other autopay*/
            if (autopayFlags.contains("1")) {
                int indexS = autopayFlags.indexOf("1");
                autopayFlags.set(indexS, "0");
            }

            autopayFlags.set(z, show);
            if (s.equals("0")) {
                q.setChecked(false);
            } else {
                q.setChecked(true);

            }
            // Redrawing makes the row whose flag was just cleared show its toggle off.
            cardAdapter.notifyDataSetChanged();
            String username = UserSession.getInstance().getAccountUsername(0);
            loadingDialog = new LoadingDialog(getActivity());
            new AutoPayTask(getActivity(), username, cardIds.get(z), s).execute();
             dialog.dismiss();
        });
        cancel.setOnClickListener(v -> {
            if (q.isChecked()) {
                q.setChecked(false);
            } else {
                q.setChecked(true);
            }
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Switches from the card list to the summary for position pos, copies its last4, brand and ID
     * into the selection used by TopUpTask and the autopay dialog, and mirrors its autopay flag on
     * the summary toggle.
     */
    private void selectCard(int pos){
        /**
         *  show selected card layout.
         * */
        //Load Information
        creditDetailsLayout.setVisibility(View.VISIBLE);
        changeCreditLayout.setVisibility(View.GONE);
        selectedLast4 = last4List.get(pos);
        selectedBrand = brands.get(pos);
        selectedCardId = cardIds.get(pos);
        cardNumberText.setText("xxxx xxxx xxxx "+selectedLast4);
        if(autopayFlags.get(pos).equals("1")) {
            autopayToggle.setChecked(true);
        }else {
            autopayToggle.setChecked(false);
        }

        //Set image
        String img_uri = selectedBrand;
        if (img_uri.equals("Visa")) {
            currentCardIcon.setImageResource(R.drawable.visa);
        } else if (img_uri.equals("Mastercard")) {
            currentCardIcon.setImageResource(R.drawable.mastercard);
        } else if (img_uri.equals("JCB")) {
            currentCardIcon.setImageResource(R.drawable.jcb);
        } else  if(img_uri.equals("Diners Club")) {
            currentCardIcon.setImageResource(R.drawable.dinersclub);
        } else  if (img_uri.equals("Discover")){
            currentCardIcon.setImageResource(R.drawable.discover);
        }else  if(img_uri.equals("American Express")) {
            currentCardIcon.setImageResource(R.drawable.americanexpress);
        }else {
            currentCardIcon.setImageResource(R.drawable.df);
        }
    }

    /**
     * Does nothing when no view in the activity has focus, because the window token passed to the
     * input method comes from the focused view.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Checks the edit form in a fixed order and toasts only the first problem found; UpdatePinTask
     * for card pos starts only when every check passes and a network is connected. Postcode, state
     * and the second address line are not required.
     */
    public void updateCardDetails(int pos) {
        if (isNetworkAvailable(getActivity())) {
            if (cardNumberInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the card number", 1).show();
            } else if (cardNumberInput.getText().toString().length() < 12 || cardNumberInput.getText().toString().length() > 18) {
                // Length is measured before spaces are removed, so spaces count toward it: the
                // accepted range is 12 to 18 characters, and 16 digits typed without spaces pass.
                Toast.makeText(getActivity(), "Invalid card number", 1).show();
            } else if (expiryMonth.equals("MM")) {
                // expiryMonth and expiryYear start as "MM" and "YYYY" and change only in
                // onItemSelected, so the form is rejected until the spinners have produced other
                // values.
                Toast.makeText(getActivity(), "Please enter the expiry month", 1).show();

            } else if (expiryYear.equals("YYYY")) {
                Toast.makeText(getActivity(), "Please enter the expiry year", 1).show();
            } else if (cvcInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the cvc number", 1).show();

            } else if (firstNameInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the card holder's first name", 1).show();

            } else if (lastNameInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the card holder's last name", 1).show();

            } else if (address1Input.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the address", 1).show();

            } else if (cityInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the city", 1).show();

            } else if (countryCode.equals("df")) {
                // countryCode starts as "df"; initViews, CardHistoryTask and the country list
                // replace it with a lowercased code.
                Toast.makeText(getActivity(), "Please select country", 1).show();

            } else {


                //Call API
                loadingDialog = new LoadingDialog(getActivity());
                // Card number and postcode lose every space; the name is the first and last name
                // with their inner spaces removed, joined by one space, so "Ann Marie" and "Doe"
                // become "AnnMarie Doe".
                AsyncTask loadRequest1 = new CreditCardPaymentFragment.UpdatePinTask(getActivity(), cardNumberInput.getText().toString().replaceAll(" ", ""), expiryMonth, expiryYear, cvcInput.getText().toString(),
                            firstNameInput.getText().toString().replaceAll(" ", "")+" "+lastNameInput.getText().toString().replaceAll(" ", ""),address1Input.getText().toString(),address2Input.getText().toString(),
                            cityInput.getText().toString(), postcodeInput.getText().toString().replaceAll(" ", ""),stateInput.getText().toString(),countryCode, UserSession.getInstance().getAccountUsername(0), pos).execute();

            }
        } else {
            Toast.makeText(getActivity(), "Check your internet connection", 1).show();
        }
    }
    /**
     * Shows or hides the autopay banner. "hide", or no card flagged "1", hides it; "defaultAmount"
     * uses the stored amount of the first flagged card; "show" reveals it with its current text;
     * any other value is taken as the amount, so "25" gives "...reload my account with 25 USD."
     */
    public void updateAutopayText(String selectedAmount){
        int index = autopayFlags.indexOf("1");
        final boolean contains = autopayFlags.contains("1") ? true : false;
        if (selectedAmount.equals("hide") || !contains) {
            autopayLayout.setVisibility(View.GONE);

        } else {
            String text = "";
            if (selectedAmount.equals("defaultAmount")) {
                text = autopayAmounts.get(index);
                autopayText.setText("When my balance fell below 1 USD,\nAutomatically reload my account with " + text + " USD.");
            } else if (!selectedAmount.equals("show")) {
                text = selectedAmount;
                autopayText.setText("When my balance fell below 1 USD,\nAutomatically reload my account with " + text + " USD.");

            }

            autopayLayout.setVisibility(View.VISIBLE);

        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and the null check
        // keeps isConnected from being called on it.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Parses a JSON object holding a "cards" array and appends each card's fields to the parallel
     * lists. Any exception ends parsing silently, so stored text that is not such an object, such
     * as the "N/A" default, leaves the lists as they were and, with no default card found, shows
     * the card list.
     */
    public void loadCards(String response){
        try {
            // The summary is shown and the edit form hidden before parsing, so a reload after
            // UpdatePinTask leaves the form.
            quickPaymentLayout.setVisibility(View.VISIBLE);
            cardDetailsScrollView.setVisibility(View.GONE);
            //load cards
            JSONObject jObj = new JSONObject(response);
            JSONArray trxs = jObj.getJSONArray("cards");
            for (int i = 0; i < trxs.length(); i++) {
                JSONObject c = trxs.getJSONObject(i);
                last4List.add(c.getString("last4"));
                cardIds.add(c.getString("ID"));
                brands.add(c.getString("brand"));
                preferredFlags.add(c.getString("preferred"));
                autopayFlags.add(c.getString("autopay"));
                autopayAmounts.add(c.getString("autopayamount"));
                expiredFlags.add(c.getString("expired"));

                // A card counts as the default only if it is preferred and not expired; if several
                // match, the last one in the array ends up as the selection and sets the summary
                // autopay toggle.
                if(c.getString("expired").equals("0") && c.getString("preferred").equals("1")) {
                    hasDefaultCard = true;
                    cardNumberText.setText("xxxx xxxx xxxx " + c.getString("last4")); //Set content
                    selectedLast4 = c.getString("last4");
                    selectedBrand = c.getString("brand");
                    selectedCardId = c.getString("ID");

                    //Set card brand
                    String img_uri = c.getString("brand");

                    /**Auto pay**/
                    if(c.getString("autopay").equals("1")) {
                        autopayToggle.setChecked(true);
                    }else {
                        autopayToggle.setChecked(false);
                    }

                    if (img_uri.equals("Visa")) {
                        currentCardIcon.setImageResource(R.drawable.visa);
                    } else if (img_uri.equals("Mastercard")) {
                        currentCardIcon.setImageResource(R.drawable.mastercard);

                    } else if (img_uri.equals("JCB")) {
                        currentCardIcon.setImageResource(R.drawable.jcb);
                    } else  if(img_uri.equals("Diners Club")) {
                        currentCardIcon.setImageResource(R.drawable.dinersclub);
                    } else  if (img_uri.equals("Discover")){
                        currentCardIcon.setImageResource(R.drawable.discover);
                    }else  if(img_uri.equals("American Express")) {
                        currentCardIcon.setImageResource(R.drawable.americanexpress);
                    }else {
                        currentCardIcon.setImageResource(R.drawable.df);
                    }
                }
            }
        }catch (Exception e){

        }
        // Without such a card the card list is shown in place of the summary, along with the
        // autopay details text.
        if(!hasDefaultCard){
            //Display not selected card layout.

            creditDetailsLayout.setVisibility(View.GONE);
            changeCreditLayout.setVisibility(View.VISIBLE);
            autoPayDetailsText.setVisibility(View.VISIBLE);
            cardAdapter = new CardListAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIds);
            cardListView.setAdapter(cardAdapter);

        }
        // The adapter is rebuilt on cardIds on every call, so the row count always equals the
        // number of card IDs.
        cardAdapter = new CardListAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIds);
        cardListView.setAdapter(cardAdapter);

        // The summary toggle's listener is attached again on each load and goes through
        // showAutopayDialog with the current selectedCardId.
        autopayToggle.setOnClickListener((v1) -> {
            if (autopayToggle.isChecked()) {
                showAutopayDialog(amountLabel.substring(4), "1", "We will add USD " + amountLabel.substring(4)  + " to your account automatically when the balance falls below USD 1.");
            } else {
                showAutopayDialog("0", "0", "Do you want to disable Autopay option?");
            }
        });

        // Shows the banner with the stored amount of the first autopay card, or hides it when no
        // card has autopay.
        updateAutopayText("defaultAmount");


    }
    /**
     * Placeholder values that updateCardDetails treats as not yet chosen.
     */
    String expiryMonth = "MM";
    String expiryYear = "YYYY";
    /**
     * Shows the edit form in place of the summary and wires its controls: country drawer and
     * search, expiry spinners, the update button, brand detection on the card number and the CVC
     * hint. Views are looked up and listeners attached again on every call, and it ends by loading
     * the country saved in the get_contry_name preferences.
     */
    public void initViews(int pos){
        cardDetailsScrollView.setVisibility(View.VISIBLE);
        quickPaymentLayout.setVisibility(View.GONE);
       countryDrawer=(DrawerLayout)rootView.findViewById(R.id.drawer_layout12);
        countryDetailButton = (ImageView) rootView.findViewById(R.id.detail12);
        countryDetailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // The flag icon toggles the right-hand country drawer; before opening, the search
                // view is expanded and focused so typing filters the list at once.
                if(countryDrawer.isDrawerOpen(Gravity.RIGHT)){
                    //open
                    countryDrawer.closeDrawer(Gravity.RIGHT);


                }else{
                    //closed
                    countrySearchView.performClick();
                    countrySearchView.requestFocus();
                    countrySearchView.setIconifiedByDefault(true);
                    countrySearchView.setFocusable(true);
                    countrySearchView.setIconified(false);
                    countrySearchView.requestFocusFromTouch();

                    countryDrawer.openDrawer(Gravity.RIGHT);
                }


            }

        });
        countryFlagView=(TextView) rootView.findViewById(R.id.conFlag2); // country flag
        countrySearchView=(SearchView) rootView.findViewById(R.id.contactName1);
        countryNameText=(TextView) rootView.findViewById(R.id.CountryName2); //country name


        // The country name behaves exactly like the flag icon.
        countryNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if(countryDrawer.isDrawerOpen(Gravity.RIGHT)){
                    //open
                    countryDrawer.closeDrawer(Gravity.RIGHT);


                }else{
                    //closed
                    countrySearchView.performClick();
                    countrySearchView.requestFocus();
                    countrySearchView.setIconifiedByDefault(true);
                    countrySearchView.setFocusable(true);
                    countrySearchView.setIconified(false);
                    countrySearchView.requestFocusFromTouch();

                    countryDrawer.openDrawer(Gravity.RIGHT);
                }


            }

        });

        countryListView=(ListView) rootView.findViewById(R.id.listCountry12);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The choice is read from the tapped row's own text views. The lowercased ISO code
                // names the flag drawable and becomes countryCode; if no drawable has that name,
                // getIdentifier returns 0 and the flag background is cleared.
                CountryItem clickItem = countryList.get(position);
                TextView c_name = (TextView)view.findViewById(R.id.custTxtView);
                TextView c_iso = (TextView)view.findViewById(R.id.isonCode);
                TextView c_Code = (TextView)view.findViewById(R.id.conFalgCode);


                String name = c_name.getText().toString().trim();
                String iso = c_iso.getText().toString().trim();
                String code = c_Code.getText().toString().trim();

                countryNameText.setText(name);
                int getRes = getActivity().getResources().getIdentifier(iso.toLowerCase(), "drawable", getActivity().getPackageName());
                countryFlagView.setBackgroundResource(getRes);
                countryCode=iso.toLowerCase();
                countryDrawer.closeDrawer(Gravity.RIGHT);
            }
        });



        cardNumberInput= (EditText) rootView.findViewById(R.id.card_num_txt1); //Card number
        cardBrandIcon=(ImageView) rootView.findViewById(R.id.default_cc_card);
        cvcInput= (EditText) rootView.findViewById(R.id.cvcTxt); //CVC
        firstNameInput= (EditText) rootView.findViewById(R.id.card_name_txt1); //First Name
        lastNameInput= (EditText) rootView.findViewById(R.id.card_name_txt2); //Last name
        address1Input= (EditText) rootView.findViewById(R.id.address_txt1); //Address
        address2Input= (EditText) rootView.findViewById(R.id.address_txt2); //Address2
        cityInput= (EditText) rootView.findViewById(R.id.address_city); //City
        postcodeInput= (EditText) rootView.findViewById(R.id.postalcode_txt); //post
        stateInput= (EditText) rootView.findViewById(R.id.state_txt); //state
        expiryDropLayout = (ViewGroup) rootView.findViewById(R.id.expdroplayout);//Drop down
        expiryTextLayout = (ViewGroup) rootView.findViewById(R.id.expTxtlayout); //Text layout

        expiryTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expiryTextLayout.setVisibility(View.GONE);
                expiryDropLayout.setVisibility(View.VISIBLE);
            }
        });

        updateDetailsButton = (Button) rootView.findViewById(R.id.updateDetailsButton);
        // The listener captures pos, so Update always targets the card whose row opened the form
        // most recently.
        updateDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**Call API to save card*/
                updateCardDetails(pos);
            }
        });




        // Spinner entries come from the months_array and year_array resources; onItemSelected
        // copies whichever entries are selected into expiryMonth and expiryYear.
        ArrayAdapter<CharSequence> month_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.months_array, R.layout.spinner_item_credit);
        ArrayAdapter<CharSequence> year_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.year_array, R.layout.spinner_item_credit);

        ArrayAdapter<CharSequence> country_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.countries, R.layout.spinner_item_credit);



        monthSpinner = (Spinner) rootView.findViewById(R.id.snipperMon);
        // The color filter is applied to each spinner's own background drawable in SRC_ATOP mode.
        monthSpinner.getBackground().setColorFilter(Color.parseColor("#0080FF"), PorterDuff.Mode.SRC_ATOP);
        monthSpinner.setPrompt("MM");
        monthSpinner.setAdapter(month_adapter);
        yearSpinner = (Spinner) rootView.findViewById(R.id.snipperYear);
        yearSpinner.getBackground().setColorFilter(Color.parseColor("#0080FF"), PorterDuff.Mode.SRC_ATOP);
        yearSpinner.setPrompt("YYYY");
        yearSpinner.setAdapter(year_adapter);



        /**Get Country List*/
        String[] countryName= getResources().getStringArray(R.array.countries);
        // One CountryItem is made per entry of the countries array, in resource order;
        // CountryAdapter filters this list as the search text changes.
        countryList = new ArrayList<>();

        for(int i = 0; i<countryName.length; i++){
            CountryItem mItem = new CountryItem(countryName[i]);
            countryList.add(mItem);
        }

        countryAdapter = new CountryAdapter(getActivity(),countryList);
        countryListView.setAdapter(countryAdapter);

        // Either spinner's change re-reads both spinners in onItemSelected.
        monthSpinner.setOnItemSelectedListener(this);
        yearSpinner.setOnItemSelectedListener(this);
        countryListView.setOnItemSelectedListener(this);


        // Any focus change, gained or lost, sets the field's background to transparent.
        cardNumberInput.setOnFocusChangeListener((v, hasFocus) -> {
            cardNumberInput.setBackgroundColor(Color.TRANSPARENT);
        });

        firstNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            firstNameInput.setBackgroundColor(Color.TRANSPARENT);
        });
        lastNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            lastNameInput.setBackgroundColor(Color.TRANSPARENT);
        });

        address1Input.setOnFocusChangeListener((v, hasFocus) -> {
            address1Input.setBackgroundColor(Color.TRANSPARENT);
        });

        address2Input.setOnFocusChangeListener((v, hasFocus) -> {
            address2Input.setBackgroundColor(Color.TRANSPARENT);
        });
        cityInput.setOnFocusChangeListener((v, hasFocus) -> {
            cityInput.setBackgroundColor(Color.TRANSPARENT);
        });

        postcodeInput.setOnFocusChangeListener((v, hasFocus) -> {
            postcodeInput.setBackgroundColor(Color.TRANSPARENT);
        });
        stateInput.setOnFocusChangeListener((v, hasFocus) -> {
            stateInput.setBackgroundColor(Color.TRANSPARENT);
        });


        cvcInput.setOnFocusChangeListener((v, hasFocus) -> {
            cvcInput.setBackgroundColor(Color.TRANSPARENT);
        });
         cvcHintButton = (ImageView) rootView.findViewById(R.id.cvcHindt);
        cvcHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CvcHintDialog createAction = new CvcHintDialog();
                createAction.create(getActivity());
                createAction.show();
            }
        });

        View getC = rootView.findViewById(R.id.textViewddd); //SELECT COUNTRY
        getC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                countryDrawer.closeDrawer(Gravity.RIGHT);

            }

        });

        // Platform search view parts are found by their android:id names so the search and close
        // icons can be replaced and the query text set to white at 16 dip.
        int closeButtonId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView closeButtont= (ImageView) countrySearchView.findViewById(closeButtonId);
        closeButtont.setImageResource(R.drawable.zoom_contact_default_border);


        countrySearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        int closeButtonId1 = countrySearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButton = (ImageView) countrySearchView.findViewById(closeButtonId1);
         closeButton.setImageResource(R.drawable.list_delete_over);

        //SET TEXT COLOR

        int searchTextId = countrySearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchEditText = (TextView) countrySearchView.findViewById(searchTextId);
        searchEditText.setTextColor(Color.WHITE);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);

        countrySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each change to the query refilters the country list through the adapter's
                    // filter; returning false leaves the default handling in place.
                    countryAdapter.getFilter().filter(newText);
                    return false;
                }

            });

        //Detect card.
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {            }
            @Override
            public void afterTextChanged(Editable s) {
                // Patterns are tried in the order onCreateView added them; the first full match
                // picks an icon and stops the loop. Each miss before that sets the default icon,
                // so input matching none ends on it, and input containing spaces matches none. For
                // example "5112345" misses the first pattern, setting the default, then matches
                // the second, whose icon replaces it.
                final String cardInput = s.toString();
                for(String pattern : cardPatterns) {
                    if(cardInput.matches(pattern)) {
                        // Matches are identified by comparing the pattern string with these
                        // literals, so they must stay identical to the strings added in
                        // onCreateView, or a match changes no icon.
                        if(pattern.equals("^4[0-9]{6,}$")){
                            //VISA
                            cardBrandIcon.setImageResource(R.drawable.visa);

                        }else if (pattern.equals("^5[1-5][0-9]{5,}$")) {
                            //MASTERCARD
                            cardBrandIcon.setImageResource(R.drawable.mastercard);

                        }else if (pattern.equals("^3[47][0-9]{5,}$")) {
                            // American Express
                            cardBrandIcon.setImageResource(R.drawable.americanexpress);

                        }else if (pattern.equals("^3(?:0[0-5]|[68][0-9])[0-9]{4,}$")) {
                            // Diners Club
                            cardBrandIcon.setImageResource(R.drawable.dinersclub);

                        }else if (pattern.equals("^6(?:011|5[0-9]{2})[0-9]{3,}$")) {
                            //DISCOVER
                            cardBrandIcon.setImageResource(R.drawable.discover);

                        }else if (pattern.equals("^(?:2131|1800|35[0-9]{3})[0-9]{3,}$")) {
                            //JCB
                            cardBrandIcon.setImageResource(R.drawable.jcb);

                        }
                        break;

                    }else {
                        //Default
                        cardBrandIcon.setImageResource(R.drawable.default_cc_card);
                    }
                }
            }
        });


        /**Load Previous Details*/
        SharedPreferences preferences13 = getActivity().getSharedPreferences("get_contry_name", 0);
        // Missing keys read as "N/A"; the stored code, lowercased, names the flag drawable and
        // becomes countryCode.
        String localCountryCode = preferences13.getString("country", "N/A");
        String localCountryName = preferences13.getString("countryName", "N/A");
        preferences13.getString("country_code", "N/A");

        //Display for UI
        String finalText = "";
        // Capitalizes each word of the stored name: index 0 rebuilds the whole name in lowercase
        // with a capital first letter, and each space capitalizes the letter after it. For example
        // "UNITED STATES" becomes "United states" at index 0 and "United States" at the space.
        for(int i = 0; i < localCountryName.length(); i++) {
            char c1 = localCountryName.charAt(i);
            if( c1 == ' ') {
                finalText = finalText.substring(0, i+1) + localCountryName.substring(i+1, i+2).toUpperCase()+localCountryName.substring(i+2).toLowerCase();
            }else if (i == 0){
                finalText = localCountryName.substring(0, 1).toUpperCase()+localCountryName.substring(1).toLowerCase();
            }



        }
        int getRes = getActivity().getResources().getIdentifier(localCountryCode.toLowerCase(), "drawable", getActivity().getPackageName());
        countryFlagView.setBackgroundResource(getRes);
        countryNameText.setText(finalText);
        countryCode= localCountryCode.toLowerCase();

        // Focus moves through each field in turn; the last call leaves it on the state field.
        cardNumberInput.requestFocus();
        cvcInput.requestFocus();
        firstNameInput.requestFocus();
        lastNameInput.requestFocus();
        address1Input.requestFocus();
        address2Input.requestFocus();
        cityInput.requestFocus();
        postcodeInput.requestFocus();
        stateInput.requestFocus();

    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back: after a completed payment it clears the back stack and opens the dialer.
        // Otherwise, if the edit form is showing it returns to the summary, and only from the
        // summary does it ask for confirmation through BackMessageDialog.
        if (id == R.id.backToContact) {
            if(paymentCompleted.equals("yes")){
                LinphoneActivity.instance().updateNavigationState();
                LinphoneActivity.instance().clearBackStack();
                LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
            }else {
                if (cardDetailsScrollView.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                    cardDetailsScrollView.setVisibility(View.GONE);
                    quickPaymentLayout.setVisibility(View.VISIBLE);
                    autoPayDetailsText.setVisibility(View.VISIBLE);
                }else {
                    BackMessageDialog back = new BackMessageDialog();
                    back.initDialog(getActivity());
                    back.showDialog();
                }
            }

        }else  if (id == R.id.changeCrDetails) {
            //show card list layout.
            creditDetailsLayout.setVisibility(View.GONE);
            // The change-details area and the change-card button do the same thing: open the card
            // list with a fresh adapter over cardIds.
            changeCreditLayout.setVisibility(View.VISIBLE);
            autoPayDetailsText.setVisibility(View.VISIBLE);
            cardAdapter = new CardListAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIds);
            cardListView.setAdapter(cardAdapter);


        }else  if (id == R.id.changeCreditBtn) {
            //show card list layout.
            creditDetailsLayout.setVisibility(View.GONE);
            changeCreditLayout.setVisibility(View.VISIBLE);
            autoPayDetailsText.setVisibility(View.VISIBLE);
            cardAdapter = new CardListAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIds);
            cardListView.setAdapter(cardAdapter);


        }  else  if (id == R.id.addNewCard) {
            LinphoneActivity.instance().showAddCardFragment();
        }
        else  if (id == R.id.addNewCard1) {
            LinphoneActivity.instance().showAddCardFragment();
        }
        else  if (id == R.id.creditNxtBtn) {
            // The confirm text uses discountText instead of the amount line unless discountText is
            // "no"; Confirm sends amountLabel without its first four characters as the charge
            // amount.
            String m = amountLabel+" will be added to your balance";
            if (!discountText.equals("no")) {
                m = discountText + " to your Lanvolia account balance";
            }

            final Dialog dialog = LinphoneActivity.instance().createConfirmDialog(m);
            Button declineButton = (Button) dialog.findViewById(R.id.dialog_delete_button);
            Button cancel = (Button) dialog.findViewById(R.id.dialog_cancel_button);
            declineButton.setText("Confirm");
            declineButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
            declineButton.setOnClickListener(v1 -> {
                //Amount is in USD call api
                String username = UserSession.getInstance().getAccountUsername(0);
                loadingDialog = new LoadingDialog(getActivity());
                // TopUpTask receives selectedLast4 and selectedCardId as they are at confirm time,
                // that is, the card most recently put on the summary.
                topUpTask = new TopUpTask(getActivity(),username,selectedLast4,selectedCardId,amountLabel.substring(4));
                topUpTask.execute();
                dialog.dismiss();
            });
            cancel.setOnClickListener(v1 -> {
                dialog.dismiss();
            });
            dialog.show();
        }
        else if (id == R.id.goBacktoDialer) {
            if (paymentCompleted.equals("yes")) {
                LinphoneActivity.instance().updateNavigationState();
                LinphoneActivity.instance().clearBackStack();
                LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
            } else {
                BackMessageDialog back = new BackMessageDialog();
                back.initDialog(getActivity());
                back.showDialog();

            }
        } else if (id == R.id.btn_save_card_info) {
            SaveCardInfoDialog createAction = new SaveCardInfoDialog();
            createAction.create(getActivity());
            createAction.show();
        }
    }

    /**
     * Inflates the layout, registers the card-number patterns, binds the summary controls to
     * onClick, then reads the amount, discount text and card records from the creditCardBalance
     * preferences and hands the records to loadCards. The back key is taken over so leaving
     * follows the paymentCompleted rule.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.credit_card_quick_payments, container, false);

        // Order matters: the card-number watcher tries these first to last, stops at the first
        // full match and identifies each by its exact string.
        cardPatterns.add("^4[0-9]{6,}$");
        cardPatterns.add("^5[1-5][0-9]{5,}$");
        cardPatterns.add("^3[47][0-9]{5,}$");
        cardPatterns.add("^3(?:0[0-5]|[68][0-9])[0-9]{4,}$");
        cardPatterns.add("^6(?:011|5[0-9]{2})[0-9]{3,}$");
        cardPatterns.add("^(?:2131|1800|35[0-9]{3})[0-9]{3,}$");

        //linerCreditDetails
        creditDetailsLayout =  rootView.findViewById(R.id.linerCreditDetails);
        changeCreditLayout =  rootView.findViewById(R.id.changeCreditLayout);

        changeDetailsLayout=(ViewGroup) rootView.findViewById(R.id.changeCrDetails);
        changeDetailsLayout.setOnClickListener(this);

        backButton=(TextView) rootView.findViewById(R.id.backToContact); //backToContact
        backButton.setOnClickListener(this);


        cardDetailsScrollView = (ScrollView) rootView.findViewById(R.id.user_card_details_layout); //user_card_details_layout
        autoPayDetailsText = (TextView) rootView.findViewById(R.id.autoPayDetails);

        quickPaymentLayout =  rootView.findViewById(R.id.quickPaymentLayout);
        autopayLayout =  rootView.findViewById(R.id.autopay_enable_layout); //autopay_enable_layout
        autopayText = (TextView) rootView.findViewById(R.id.autopay_enable_text);

        goBackButton=(TextView) rootView.findViewById(R.id.goBacktoDialer);
        goBackButton.setOnClickListener(this);

        currentCardIcon= (ImageView) rootView.findViewById(R.id.currentPayPlag);
        changeCreditButton=(ViewGroup) rootView.findViewById(R.id.changeCreditBtn);
        changeCreditButton.setOnClickListener(this);

        nextButton=(Button) rootView.findViewById(R.id.creditNxtBtn);
        nextButton.setOnClickListener(this);


        errorText=(TextView) rootView.findViewById(R.id.txtAskQOrError);
        selectedAmountText=(TextView) rootView.findViewById(R.id.selectedAmount); //Credit balance text
        paymentFormLayout=(ViewGroup) rootView.findViewById(R.id.relaLayout1);

        //creditcar_num
        cardNumberText=(TextView) rootView.findViewById(R.id.creditcar_num);

        addNewCardText=(TextView) rootView.findViewById(R.id.addNewCard); //addNewCard
        addNewCardText.setOnClickListener(this);

        autopayToggle = (ToggleButton) rootView.findViewById(R.id.enable_dis_auto_pay);//enable_dis_auto_pay

        addNewCardText1=(TextView) rootView.findViewById(R.id.addNewCard1); //addNewCard1
        addNewCardText1.setOnClickListener(this);


        /**Save card button*/
        saveCardInfoButton = (ImageView) rootView.findViewById(R.id.btn_save_card_info);
        saveCardInfoButton.setOnClickListener(this);

        // Missing keys read as "N/A"; because "N/A" is not "no", a missing discountText puts "N/A"
        // itself on the amount line.
        SharedPreferences preferences = getActivity().getSharedPreferences("creditCardBalance", 0);
         amountLabel = preferences.getString("amount", "N/A");
         discountText = preferences.getString("discountText", "N/A");
        savedRecords = preferences.getString("saveAllRecoreds", "N/A");


         // A discountText of exactly "no" means the plain amount is shown with an "AMOUNT "
         // prefix; any other value replaces the line.
         if(discountText.equals("no")){
             selectedAmountText.setText("AMOUNT "+amountLabel);
         }else {
             selectedAmountText.setText(discountText);
         }

        cardListView=(ListView) rootView.findViewById(R.id.creditListCards); //creditListCards

        // The first card list comes from stored preferences rather than from a server call.
        loadCards(savedRecords); //Load cards

        // The root view takes focus so its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the back key on this screen; all other keys are passed
                // on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(paymentCompleted.equals("yes")){
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().clearBackStack();
                        LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
                    }else {
                        BackMessageDialog back = new BackMessageDialog();
                        back.initDialog(getActivity());
                        back.showDialog();
                    }

                    return true;
                }
                return false;
            }
        });

        return rootView;


    }

    /**
     * Filled in onCreateView; their order sets match priority in the card-number watcher.
     */
    ArrayList<String> cardPatterns = new ArrayList<String>(); //Card regex
    ArrayAdapter<String> cardAdapter;
    SetDefaultCardTask setDefaultCardTask;
    TopUpTask topUpTask;
    /**
     * "df" marks that no country has been chosen and is rejected by updateCardDetails.
     */
    String countryCode="df";
    ScrollView cardDetailsScrollView;

    /**
     * Called for both expiry spinners and the country list; it ignores which view fired and copies
     * the current selection of both spinners.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        /**Spinner*/
        expiryMonth = monthSpinner.getSelectedItem().toString();
        expiryYear = yearSpinner.getSelectedItem().toString();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * These fragment-level query callbacks behave like the anonymous listener initViews attaches
     * to the country search view: submit does nothing and each change refilters the country list.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        countryAdapter.getFilter().filter(newText);
        return false;
    }

    /**
     * Each time the fragment resumes, the activity's navigation state is refreshed if an activity
     * instance exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }

    }

}
