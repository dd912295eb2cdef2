/*
 * Shows the account's saved payment cards and lets the user top up with the preferred card, change
 * the preferred card, turn autopay on or off, delete a card and edit a card's billing details.
 * Card data arrives as JSON, first from the SAVED_CARD_LIST argument and later from the viewfp
 * reply, and loadSavedCards splits each card into parallel lists indexed by row position, which
 * SavedCardAdapter and the tasks read. Each server call runs in an AsyncTask inner class: it shows
 * the shared loadingDialog, sends a form through ApiClient to LinphoneActivity's API URL and
 * handles the reply on the UI thread. Editing reuses this layout: setupViews wires the form,
 * CardHistoryTask fills it and submitCard sends it through UpdatePinTask, which then reloads the
 * list with ViewCardsTask. The fields selectedCardId, amountText and discountText carry state
 * between steps: the preferred card comes from loadSavedCards or a row switch, and the amount
 * comes from onAmountSelected.
 */
package org.lanvolia.settings_new;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import app.rates.CountryNameResolver;

import session.UserSession;

import app.styles.CountryAdapter;
import app.styles.CountryItem;
import app.styles.LoadingDialog;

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
import org.lanvolia.payments_lanvolia.BackMessageDialog;

import ui.AmountDisplayDialog;
import ui.CvcHintDialog;
import ui.SuccessFailDialog;

import app.account.FragmentType;

public class SavedCardsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while this
     * fragment's view exists.
     */
    public static SavedCardsFragment instance;
    ViewGroup expiryTextLayout;
    ViewGroup expiryDropLayout;
    ViewGroup autopayEnableLayout;
    private Bundle arguments;
    private ListView cardListView;
    Spinner monthSpinner, yearSpinner;
    ViewGroup quickPaymentLayout;
    /**
     * The card list JSON from the SAVED_CARD_LIST argument; loadSavedCards reads its cards array.
     */
    String savedCardJson;
    ViewGroup creditDetailsLayout;
    ViewGroup changeCreditBtnLayout;
    /**
     * getView overwrites this with the position of each row it builds, so it holds the last row
     * drawn, not a user choice.
     */
    int selectedPosition;
    ViewGroup changeCreditLayout;
    ViewGroup changeCrDetailsLayout;
    ViewGroup relaLayout;
    LoadingDialog loadingDialog;
    TokenPaymentTask tokenTask;
    SetDefaultCardTask setDefaultTask;
    View rootView;
    EditText cardNumberInput, firstNameInput, lastNameInput, addressInput, address2Input, cityInput, postalInput, stateInput, cvcInput;
    DrawerLayout drawerLayout;
    ArrayList<CountryItem> countries;
    public TextView backToContactView, editCardsLink, selectedAmountView, goBackToDialerView, addNewCardView, addNewCard1View, autopayText;
    /**
     * One entry per saved card, in the server's order: index i in each list describes the same
     * card. SavedCardAdapter uses cardIdList as its data, so the row count follows that list while
     * getView reads the others at the same index. Values stay as the server's strings, with "1"
     * meaning set for preferred, autopay and expired.
     */
    ArrayList<String> last4List = new ArrayList<>(),
            cardIdList = new ArrayList<>(),
            brandList = new ArrayList<>(),
            preferredList = new ArrayList<>();
    ArrayList<String> autopayList = new ArrayList<>(), autopayAmountList = new ArrayList<>(), expiredList = new ArrayList<>();
    ImageView defaultCardImage;
    Button updateDetailsButton, creditNextButton;
    CountryAdapter countryAdapter;
    TextView countryNameView, autoPayDetailsView;
    public TextView creditCardNumberView, errorTextView;
    /**
     * expiryMonth and expiryYear start at the spinner prompts "MM" and "YYYY", which submitCard
     * treats as not chosen. amountText holds "USD " plus the amount, and balanceUpdated turns
     * "yes" after a successful top-up, which changes where back navigation goes. apiResponse is
     * written by five tasks in the background and read in their onPostExecute, so it holds the
     * reply of whichever of them wrote last.
     */
    String selectedBrand, selectedLast4, selectedCardId, expiryMonth = "MM", expiryYear = "YYYY", apiResponse, amountText, discountText, cardHistoryJson, creditCode, balanceUpdated = "no";
    SearchView contactSearchView;
    ImageView detailButtonImage, cvcHintImage;
    ListView countryListView;
    TextView countryFlagView;
    int editMode = 0;
    ToggleButton autopayToggle;
    ArrayAdapter<String> cardAdapter;
    /**
     * "df" means no country chosen yet, and submitCard refuses to send while it holds that value;
     * setupViews and the country list replace it with a lowercase ISO code.
     */
    String countryCode = "df", deleteResponse, topupResponse;
    ScrollView detailsScrollView;
    /**
     * Brand prefix rules in the order afterTextChanged tries them; the first one that matches
     * picks the brand icon.
     */
    ArrayList<String> cardPatterns = new ArrayList<>();
    ImageView currentPayFlag;

    /**
     * Stores args both in a field and as the fragment's arguments; onCreateView reads them back
     * through getArguments, so the bundle must hold the SAVED_CARD_LIST string.
     */
    public SavedCardsFragment(Bundle args) {
        this.arguments = args;
        setArguments(args);
    }

    /** The system rebuilds the fragment with this constructor; onCreateView reads the arguments. */
    public SavedCardsFragment() {
    }


    /**
     * Inflates the layout, fills the card list from the SAVED_CARD_LIST JSON and routes the header
     * buttons to onClick. getArguments must be non-null here, since the read happens before any
     * view is set up.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.quick_payment_save_card_list, container, false);
        instance = this;
        arguments = getArguments();
        savedCardJson = arguments.getString("SAVED_CARD_LIST");

        // Each pattern accepts digits only, with no spaces, and needs a minimum count of digits
        // after the prefix: Visa needs at least seven digits, so "4111111" matches and "411111"
        // does not.
        cardPatterns.add("^4[0-9]{6,}$");  // Visa
        cardPatterns.add("^5[1-5][0-9]{5,}$");  // Mastercard
        cardPatterns.add("^3[47][0-9]{5,}$");  // American Express
        cardPatterns.add("^3(?:0[0-5]|[68][0-9])[0-9]{4,}$");  // Diners Club
        cardPatterns.add("^6(?:011|5[0-9]{2})[0-9]{3,}$");  // Discover
        cardPatterns.add("^(?:2131|1800|35[0-9]{3})[0-9]{3,}$");  // JCB

        creditDetailsLayout = rootView.findViewById(R.id.linerCreditDetails);
        changeCreditLayout = rootView.findViewById(R.id.changeCreditLayout);
        changeCrDetailsLayout = rootView.findViewById(R.id.changeCrDetails);
        changeCrDetailsLayout.setOnClickListener(this);
        backToContactView = rootView.findViewById(R.id.backToContact);
        backToContactView.setOnClickListener(this);
        detailsScrollView = rootView.findViewById(R.id.user_card_details_layout);
        autoPayDetailsView = rootView.findViewById(R.id.autoPayDetails);
        quickPaymentLayout = rootView.findViewById(R.id.quickPaymentLayout);
        autopayEnableLayout = rootView.findViewById(R.id.autopay_enable_layout);
        autopayText = rootView.findViewById(R.id.autopay_enable_text);
        goBackToDialerView = rootView.findViewById(R.id.goBacktoDialer);
        goBackToDialerView.setOnClickListener(this);
        currentPayFlag = rootView.findViewById(R.id.currentPayPlag);
        changeCreditBtnLayout = rootView.findViewById(R.id.changeCreditBtn);
        changeCreditBtnLayout.setOnClickListener(this);
        editCardsLink = rootView.findViewById(R.id.editCards);
        editCardsLink.setOnClickListener(this);
        creditNextButton = rootView.findViewById(R.id.creditNxtBtn);
        creditNextButton.setOnClickListener(this);
        errorTextView = rootView.findViewById(R.id.txtAskQOrError);
        selectedAmountView = rootView.findViewById(R.id.selectedAmount);
        relaLayout = rootView.findViewById(R.id.relaLayout1);
        creditCardNumberView = rootView.findViewById(R.id.creditcar_num);
        addNewCardView = rootView.findViewById(R.id.addNewCard);
        addNewCardView.setOnClickListener(this);
        autopayToggle = rootView.findViewById(R.id.enable_dis_auto_pay);
        addNewCard1View = rootView.findViewById(R.id.addNewCard1);
        addNewCard1View.setOnClickListener(this);
        cardListView = rootView.findViewById(R.id.creditListCards);

        // Must run after every view above is found, because it switches quickPaymentLayout and
        // detailsScrollView and sets the adapter on cardListView.
        loadSavedCards(savedCardJson);
        // Lets the root view hold focus in touch mode so it receives the back key through the
        // listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is consumed in both branches, so the default back handling does not
                // run while this view has focus; other keys pass through with false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // After a paid top-up the balance is refreshed, the back stack cleared and the
                    // dialer shown; otherwise BackMessageDialog asks before leaving.
                    if (balanceUpdated.equals("yes")) {
                        LinphoneActivity.instance().refreshBalance();
                        LinphoneActivity.instance().clearBackStack();
                        LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
                        return true;
                    } else {
                        BackMessageDialog imn = new BackMessageDialog();
                        imn.initDialog(getActivity());
                        imn.showDialog();
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance != null)
            instance = null;
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Hides the soft keyboard using the window token of the view that has focus; with no focused
     * view nothing happens.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sends the autopay request for one card and, on success, toasts and redraws the autopay line
     * with updateAutoPayView(autopayFlag). The caller must assign loadingDialog before execute,
     * because onPreExecute shows it.
     */
    public class AutoPayTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username, cardId, autopayFlag;

        public AutoPayTask(Context context, String username, String cardId, String autopayFlag) {
            this.context = context;
            this.username = username;
            this.cardId = cardId;
            this.autopayFlag = autopayFlag;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient autoPayApi = new ApiClient();
            try {
                // Runs on a background thread. An IOException leaves apiResponse unchanged, and
                // onPostExecute treats a null reply as an unreachable network.
                apiResponse = autoPayApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "autopay");
                    put("returnformat", "json");
                    put("username", username);
                    put("ID", cardId);
                    put("ap", autopayFlag);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    String result = jsonObject.getString("Result");
                    // Result "0" means the change was accepted; the toast wording follows the
                    // flag, "0" being off.
                    if (result.equals("0")) {
                        if (autopayFlag.equals("0")) {
                            Toast.makeText(context, "Auto pay is disable", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Auto pay is enable", Toast.LENGTH_SHORT).show();
                        }
                        updateAutoPayView(autopayFlag);
                    } else {
                        Toast.makeText(context, "Auto pay can't done. Please contact support", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // The reply had no Result key or was not JSON: it is parsed again for a
                    // blocked flag. blocked "1" opens the blocked-IP dialog, and a reply with
                    // neither key lands in the inner catch and shows a toast.
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String blockedApi = jsonObject.getString("blocked");
                        if (blockedApi.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("AutoPay");
                            }
                        }

                    } catch (Exception ce) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A null reply means the request failed or never ran, reported as an unreachable
                // network.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("AutoPay");
                }
            }
        }
    }

    /**
     * Confirms an autopay change made with the fragment-level switch for selectedCardId. On Agree
     * it marks the selected card with autopayFlag and passes amount into AutoPayTask's flag slot,
     * so the ap field carries the amount when enabling and "0" when disabling; AutoPayTask then
     * hands that same value to updateAutoPayView.
     */
    public void showAutoPayConfirmDialog(String amount, String autopayFlag, String msgString) {
        Dialog deleteDialog = LinphoneActivity.instance().createConfirmDialog(msgString);
        Button confirmButton = (Button) deleteDialog.findViewById(R.id.dialog_delete_button);
        Button cancelButton = (Button) deleteDialog.findViewById(R.id.dialog_cancel_button);
        confirmButton.setText("Agree");
        confirmButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indexOf finds the first "1", so one earlier autopay card is switched off before
                // the selected card is marked on the next lines.
                if (autopayList.contains("1")) {
                    int index = autopayList.indexOf("1");
                    autopayList.set(index, "0");
                }
                // selectedCardId comes from the preferred card in loadSavedCards or from a row
                // switch, and indexOf maps it back to that card's list position.
                int cardIndex = cardIdList.indexOf(selectedCardId);
                autopayList.set(cardIndex, autopayFlag);
                String username = UserSession.getInstance().getAccountUsername(0);
                loadingDialog = new LoadingDialog(getActivity());
                new AutoPayTask(getActivity(), username, selectedCardId, amount).execute();
                deleteDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch already flipped when it was tapped, so Cancel flips it back to the
                // state it had before.
                if (autopayToggle.isChecked()) {
                    autopayToggle.setChecked(false);
                } else {
                    autopayToggle.setChecked(true);
                }
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Same confirmation for a row's autopay switch: position picks the card and temp is that row's
     * switch. Example with two cards where card 0 had autopay "1": enabling card 1 at 15 turns
     * autopayList into ["0","1"], checks temp, redraws so card 0's switch turns off, then sends
     * card 1's ID with "15".
     */
    public void showAutoPayToggleDialog(String amount, String autopayFlag, String msgString, ToggleButton temp, int position) {
        Dialog deleteDialog = LinphoneActivity.instance().createConfirmDialog(msgString);
        Button confirmButton = (Button) deleteDialog.findViewById(R.id.dialog_delete_button);
        Button cancelButton = (Button) deleteDialog.findViewById(R.id.dialog_cancel_button);
        confirmButton.setText("Agree");
        confirmButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autopayList.contains("1")) {
                    int index = autopayList.indexOf("1");
                    autopayList.set(index, "0");
                }
                autopayList.set(position, autopayFlag);
                // amount "0" is the disable call from onAmountSelected, so the switch ends off;
                // any other amount leaves it on.
                if (amount.equals("0")) {
                    temp.setChecked(false);
                } else {
                    temp.setChecked(true);
                }
                // Redraw is needed because getView reads autopayList for every row's switch, and
                // the previous autopay card changed too.
                cardAdapter.notifyDataSetChanged();
                String username = UserSession.getInstance().getAccountUsername(0);
                loadingDialog = new LoadingDialog(getActivity());
                new AutoPayTask(getActivity(), username, cardIdList.get(position), amount).execute();
                deleteDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (temp.isChecked()) {
                    temp.setChecked(false);
                } else {
                    temp.setChecked(true);
                }
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * Checks the edit form in a fixed order and toasts only the first problem, so the user sees
     * one message at a time. Only when every check passes does it send the details to
     * UpdatePinTask for the card at cardIndex; offline, no field is checked and a connection toast
     * appears.
     */
    public void submitCard(int cardIndex) {
        if (isNetworkAvailable(getActivity())) {
            if (cardNumberInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the card number", Toast.LENGTH_LONG).show();
            } else if (cardNumberInput.getText().toString().length() < 12 || cardNumberInput.getText().toString().length() > 18) {
                Toast.makeText(getActivity(), "Invalid card number", Toast.LENGTH_LONG).show();
            } else if (expiryMonth.equals("MM")) {
                Toast.makeText(getActivity(), "Please enter the expiry month", Toast.LENGTH_LONG).show();
            } else if (expiryYear.equals("YYYY")) {
                Toast.makeText(getActivity(), "Please enter the expiry year", Toast.LENGTH_LONG).show();
            } else if (cvcInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the cvc number", Toast.LENGTH_LONG).show();
            } else if (firstNameInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the card holder's first name", Toast.LENGTH_LONG).show();
            } else if (lastNameInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the card holder's last name", Toast.LENGTH_LONG).show();
            } else if (addressInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the address", Toast.LENGTH_LONG).show();
            } else if (cityInput.getText().toString().trim().length() == 0) {
                Toast.makeText(getActivity(), "Please enter the city", Toast.LENGTH_LONG).show();
            } else if (countryCode.equals("df")) {
                Toast.makeText(getActivity(), "Please select country", Toast.LENGTH_LONG).show();
            } else {
                // UpdatePinTask shows this dialog in onPreExecute, so it must be created before
                // execute.
                loadingDialog = new LoadingDialog(getActivity());
                // First and last names lose their inner spaces and are joined by one space: "Mary
                // Ann" and "Lee" are sent as "MaryAnn Lee". CardHistoryTask splits the stored name
                // at its first space to refill the form.
                new UpdatePinTask(
                        getActivity(),
                        cardNumberInput.getText().toString().replaceAll(" ", ""),
                        expiryMonth,
                        expiryYear,
                        cvcInput.getText().toString(),
                        firstNameInput.getText().toString().replaceAll(" ", "") + " " + lastNameInput.getText().toString().replaceAll(" ", ""),
                        addressInput.getText().toString(),
                        address2Input.getText().toString(),
                        cityInput.getText().toString(),
                        postalInput.getText().toString().replaceAll(" ", ""),
                        stateInput.getText().toString(),
                        countryCode,
                        UserSession.getInstance().getAccountUsername(0),
                        cardIndex
                ).execute();
            }
        } else {
            Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_LONG).show();

        }
    }

    // Stores the chosen top-up amount, then continues with the add-card or autopay flow.
    public void onAmountSelected(String amount, int discount, boolean addNewCard, boolean enableAutopay, int position, ToggleButton toggle) {
        // The "USD " prefix is four characters, and later code takes substring(4) to get the bare
        // amount back: "USD 20" gives "20".
        amountText = "USD " + amount;
        // discountText is the offer, e.g. "Pay $10 and get $11.00", when there is a discount and
        // "no" otherwise. onClick compares it with "no" to choose the confirmation wording.
        discountText = discount != 0 ? "Pay $" + amount + " and get $" + AmountDisplayDialog.applyDiscount(Integer.parseInt(amount), discount) : "no";
        // Writes the amount, the CC code kept by TopupCheckTask and the offer text to the private
        // creditCardBalance preferences; apply saves them in the background.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("creditCardBalance", 0).edit();
        editor.putString("amount", "USD " + amount);
        editor.putString("ccAllowOrNot", creditCode);
        editor.putString("saveoption", "yes");
        editor.putString("discountText", discountText);
        editor.apply();
        // addNewCard opens the add-card screen before the toggle is used, so the null toggle from
        // the addNewCard button is never touched. Otherwise a confirmation enables autopay at this
        // amount or disables it with "0".
        if (addNewCard) {
            LinphoneActivity.instance().showAddCardFragment();
        } else if (enableAutopay) {
            // amountText.substring(4) is the amount just passed in, e.g. "20", and it is used both
            // as the amount sent and inside the message.
            showAutoPayToggleDialog(amountText.substring(4), "1", "We will add USD " + amountText.substring(4) + " to your account automatically when the balance falls below USD 1.", toggle, position);
        } else {
            showAutoPayToggleDialog("0", "0", "Do you want to disable Autopay option?", toggle, position);
        }
    }


    /**
     * Sends the edited card details together with the brand and ID of the card at cardIndex. On
     * Result "0" it reloads the card list through ViewCardsTask; otherwise it toasts the server's
     * message.
     */
    public class UpdatePinTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String cardNumber, expiryMonth, expiryYear, cvc, holderName, addressLine1, addressLine2, city, postcode, state, country, username;
        int cardIndex;

        public UpdatePinTask(Context context, String cardNumber, String expiryMonth, String expiryYear, String cvc, String holderName, String addressLine1, String addressLine2, String city, String postcode, String state, String country, String username, int cardIndex) {
            this.context = context;
            this.cardNumber = cardNumber;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.cvc = cvc;
            this.holderName = holderName;
            this.addressLine1 = addressLine1;
            this.addressLine2 = addressLine2;
            this.city = city;
            this.postcode = postcode;
            this.state = state;
            this.country = country;
            this.username = username;
            this.cardIndex = cardIndex;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient updatePinApi = new ApiClient();
            try {
                // The parallel lists are read while the request is built on the background thread,
                // so cardIndex must still be a valid position at that moment.
                apiResponse = updatePinApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "updatepincustomer");
                    put("returnformat", "text");
                    put("number", cardNumber);
                    put("expiry_month", expiryMonth);
                    put("expiry_year", expiryYear);
                    put("cvc", cvc);
                    put("name", holderName);
                    put("address_line1", addressLine1);
                    put("address_line2", addressLine2);
                    put("address_city", city);
                    put("address_postcode", postcode);
                    put("address_state", state);
                    put("address_country", country);
                    put("username", username);
                    put("brand", brandList.get(cardIndex));
                    put("ID", cardIdList.get(cardIndex));
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    String result = jsonObject.getString("Result");
                    // Both Result and message must be present; a reply without message falls into
                    // the blocked-flag fallback below even when Result is "0".
                    String message = jsonObject.getString("message");
                    if (result.equals("0")) {
                        // A fresh loading dialog is assigned because ViewCardsTask shows
                        // loadingDialog in its onPreExecute.
                        loadingDialog = new LoadingDialog(getActivity());
                        new ViewCardsTask(context, username).execute();
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Same blocked-flag fallback as in AutoPayTask, reported under the
                    // UpdatePinCustomer name.
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String blockedApi = jsonObject.getString("blocked");
                        if (blockedApi.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("UpdatePinCustomer");
                            }
                        }

                    } catch (Exception ce) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("UpdatePinCustomer");
                }
            }
            loadingDialog.dismiss();
        }
    }

    /**
     * Asks the server whether a top-up is allowed and, when it is, opens AmountDisplayDialog with
     * the same addNewCard, enableAutopay, position and toggle values that onAmountSelected takes.
     * onPreExecute shows nothing, and the loading dialog is dismissed at the end only when a
     * caller assigned one.
     */
    public class TopupCheckTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        boolean addNewCard, enableAutopay;
        int position;
        ToggleButton toggle;

        public TopupCheckTask(Context context, String username, boolean addNewCard, boolean enableAutopay, int position, ToggleButton toggle) {
            this.context = context;
            this.username = username;
            this.addNewCard = addNewCard;
            this.enableAutopay = enableAutopay;
            this.position = position;
            this.toggle = toggle;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient topupApi = new ApiClient();
            try {
                topupResponse = topupApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "topupcheckv2");
                    put("returnformat", "json");
                    put("username", username);
                    put("os", "android");
                    put("ver", "5094");
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (topupResponse != null) {
                // The raw text is searched for "Error" and "Message" before parsing, so a reply
                // that contains either word anywhere takes an error branch. Example:
                // {"Error":"Limit reached"} shows "Limit reached for this user." in a TRY AGAIN
                // dialog.
                boolean hasError = topupResponse.contains("Error");
                boolean hasMessage = topupResponse.contains("Message");
                if (!hasError && !hasMessage) {
                    try {
                        JSONObject jsonObject = new JSONObject(topupResponse);
                        String result = jsonObject.getString("Result");
                        // creditCode is kept for onAmountSelected, which saves it as ccAllowOrNot;
                        // it is read even when Result is not "0".
                        creditCode = jsonObject.getString("CC");
                        // Only Result "0" opens the amount dialog; any other Result shows nothing.
                        if (result.equals("0")) {
                            AmountDisplayDialog amountDialog = new AmountDisplayDialog();
                            amountDialog.create(getActivity(), topupResponse, addNewCard, enableAutopay, position, toggle);
                            amountDialog.show();
                        }
                    } catch (JSONException e) {
                        // A reply without Result or CC, or not JSON at all, goes through the same
                        // blocked-flag fallback as the other tasks.
                        try {
                            JSONObject jsonObject = new JSONObject(topupResponse);
                            String blockedApi = jsonObject.getString("blocked");
                            if (blockedApi.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Topupcheckv2 02 - IF");
                                }
                            }
                        } catch (Exception ce) {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (hasError) {
                    // The Error text is shown with " for this user." appended; if it cannot be
                    // read, the blocked-flag fallback runs.
                    try {
                        String error = new JSONObject(topupResponse).getString("Error");
                        SuccessFailDialog failDialog = new SuccessFailDialog();
                        failDialog.create(context, "Topup Error", error + " for this user.", "TRY AGAIN", "#E62E34", View.VISIBLE);
                        failDialog.show();
                    } catch (JSONException e) {
                        try {
                            JSONObject jsonObject = new JSONObject(topupResponse);
                            String blockedApi = jsonObject.getString("blocked");
                            if (blockedApi.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Topupcheckv2 02 - ELSE IF - 01");
                                }
                            }
                        } catch (Exception ce) {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (hasMessage) {
                    try {
                        String message = new JSONObject(topupResponse).getString("Message");
                        SuccessFailDialog failDialog = new SuccessFailDialog();
                        failDialog.create(context, "Topup Error", message + " for this user.", "TRY AGAIN", "#E62E34", View.VISIBLE);
                        failDialog.show();
                    } catch (JSONException e) {
                        try {
                            JSONObject jsonObject = new JSONObject(topupResponse);
                            String blockedApi = jsonObject.getString("blocked");
                            if (blockedApi.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Topupcheckv2 02 - ELSE IF - 02");
                                }
                            }
                        } catch (Exception ce) {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    SuccessFailDialog failDialog = new SuccessFailDialog();
                    failDialog.create(context, "Topup Error", "Topup not available for this user.", "TRY AGAIN", "#E62E34", View.VISIBLE);
                    failDialog.show();
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Topupcheckv2 - 02");
                }
            }
            if (loadingDialog != null)
                loadingDialog.dismiss();
        }
    }

    /**
     * Draws one row per entry of cardIdList, reads the other lists at the same position and wires
     * the row's buttons to the fragment's tasks. Each call inflates a fresh row instead of reusing
     * convertView, so every listener closes over the row's current position.
     */
    private class SavedCardAdapter extends ArrayAdapter<String> {
        public SavedCardAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * getView sets this label to "EDIT" in both branches, so the check passes for every row
         * and a tap opens the edit form through CardHistoryTask.
         */
        private void handleEditClick(TextView selectTxt, int position, View v) {
            if (selectTxt.getText().toString().toLowerCase(Locale.ROOT).equals("edit")) {
                loadingDialog = new LoadingDialog(getActivity());
                new CardHistoryTask(getActivity(), UserSession.getInstance().getAccountUsername(0),
                        Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID), position).execute();

            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            selectedPosition = position;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.custom_payment_settings, parent, false);
            ImageView conFlag = row.findViewById(R.id.conFlag);
            ImageView deleteCardNumber = row.findViewById(R.id.deleteCardNumber);
            TextView creditcar_num = row.findViewById(R.id.creditcar_num);
            TextView selectTxt = row.findViewById(R.id.selectTxt);
            TextView cardStatus = row.findViewById(R.id.cardStatus);
            ImageView editCardDetails = row.findViewById(R.id.editCardDetails);
            ToggleButton toggleButton = row.findViewById(R.id.switchButton1);
            ToggleButton autopayToggle = row.findViewById(R.id.autopay_manual);

            deleteCardNumber.setVisibility(View.VISIBLE);
            // Only the last four digits are shown, after a fixed masked prefix.
            creditcar_num.setText("xxxx xxxx xxxx " + last4List.get(position));
            String brand = brandList.get(position);
            // An expired card hides the pencil and gets a red label and an EXPIRED status; an
            // active card keeps the pencil and gets a blue label.
            if (expiredList.get(position).equals("1")) {
                editCardDetails.setVisibility(View.GONE);
                selectTxt.setText("EDIT");
                selectTxt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FB757A")));
                cardStatus.setText("(EXPIRED)");
                cardStatus.setTextColor(Color.parseColor("#F82E35"));
            } else {
                editCardDetails.setVisibility(View.VISIBLE);
                selectTxt.setText("EDIT");
                selectTxt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#5770e6")));
                cardStatus.setText("(ACTIVE)");
                cardStatus.setTextColor(Color.parseColor("#58BA2E"));
            }

            // The preferred row's switch is disabled so it cannot be turned off directly; tapping
            // another row's switch moves the preference instead.
            if (preferredList.get(position).equals("1")) {
                toggleButton.setChecked(true);
                toggleButton.setEnabled(false);
            } else {
                toggleButton.setChecked(false);
            }

            if (autopayList.get(position).equals("1")) {
                autopayToggle.setChecked(true);
            } else {
                autopayToggle.setChecked(false);
            }

            // Brand names must match these strings exactly; any other brand gets the default icon.
            if (brand.equals("Visa")) {
                conFlag.setImageResource(R.drawable.visa);
            } else if (brand.equals("Mastercard")) {
                conFlag.setImageResource(R.drawable.mastercard);
            } else if (brand.equals("JCB")) {
                conFlag.setImageResource(R.drawable.jcb);
            } else if (brand.equals("Diners Club")) {
                conFlag.setImageResource(R.drawable.dinersclub);
            } else if (brand.equals("Discover")) {
                conFlag.setImageResource(R.drawable.discover);
            } else if (brand.equals("American Express")) {
                conFlag.setImageResource(R.drawable.americanexpress);
            } else {
                conFlag.setImageResource(R.drawable.df);
            }


            // A tap on an expired card undoes the switch's own flip and toasts. Otherwise a top-up
            // check starts with enableAutopay set to the switch's new state, and TopupCheckTask
            // passes position and this switch on to AmountDisplayDialog.
            autopayToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expiredList.get(position).equals("1")) {
                        autopayToggle.setChecked(!autopayToggle.isChecked());
                        Toast.makeText(getActivity(), "Your card is expired. Please update", Toast.LENGTH_SHORT).show();
                    } else {
                        if (autopayToggle.isChecked()) {
                            loadingDialog = new LoadingDialog(getActivity());
                            new TopupCheckTask(getActivity(), UserSession.getInstance().getAccountUsername(0), false, true, position, autopayToggle).execute();
                        } else {
                            loadingDialog = new LoadingDialog(getActivity());
                            new TopupCheckTask(getActivity(), UserSession.getInstance().getAccountUsername(0), false, false, position, autopayToggle).execute();
                        }
                    }
                }
            });

            // Turning a row's switch on marks only this card preferred, copies its last4, brand
            // and ID into the selected fields used by quick pay and SetDefaultCardTask, and
            // redraws the rows so the old preferred row turns off.
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expiredList.get(position).equals("1")) {
                        toggleButton.setChecked(!toggleButton.isChecked());
                        Toast.makeText(getActivity(), "Your card is expired. Please update", Toast.LENGTH_SHORT).show();
                    } else {
                        if (toggleButton.isChecked()) {
                            // Every card is reset to "0" before this one is set, so exactly one
                            // card is marked preferred afterwards.
                            for (int i = 0; i < preferredList.size(); i++) {
                                preferredList.set(i, "0");
                            }
                            preferredList.set(position, "1");
                            selectedLast4 = last4List.get(position);
                            selectedBrand = brandList.get(position);
                            selectedCardId = cardIdList.get(position);
                            cardAdapter.notifyDataSetChanged();

                            if (autopayList.get(position).equals("1")) {
                                // The row's own switch is a local named autopayToggle that hides
                                // the field, so the fragment-level switch is reached through
                                // SavedCardsFragment.this; it now mirrors the new preferred card's
                                // autopay flag.
                                SavedCardsFragment.this.autopayToggle.setChecked(true);
                            } else {
                                SavedCardsFragment.this.autopayToggle.setChecked(false);
                            }

                            String username = UserSession.getInstance().getAccountUsername(0);
                            loadingDialog = new LoadingDialog(getActivity());
                            setDefaultTask = new SetDefaultCardTask(getActivity(), username, selectedLast4, selectedCardId);
                            setDefaultTask.execute();
                        }
                    }
                }
            });

            // Delete asks for confirmation first; only Confirm starts DeleteCardTask.
            deleteCardNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog deleteDialog = LinphoneActivity.instance().createConfirmDialog("Are you sure you want to delete your saved card?");
                    Button confirmButton = (Button) deleteDialog.findViewById(R.id.dialog_delete_button);
                    Button cancelButton = (Button) deleteDialog.findViewById(R.id.dialog_cancel_button);
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingDialog = new LoadingDialog(getActivity());
                            // position is passed on, and DeleteCardTask reads cardIdList at that
                            // index on its background thread.
                            new DeleteCardTask(getActivity(), position, UserSession.getInstance().getAccountUsername(0)).execute();
                            deleteDialog.dismiss();
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.dismiss();
                        }
                    });
                    deleteDialog.show();
                }
            });

            // The pencil opens the same edit flow as the EDIT label, loading the card history for
            // this device.
            editCardDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingDialog = new LoadingDialog(getActivity());
                    new CardHistoryTask(getActivity(), UserSession.getInstance().getAccountUsername(0),
                            Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID), position).execute();
                }
            });

            selectTxt.setOnClickListener(v -> handleEditClick(selectTxt, position, v));

            return row;
        }
    }

    /**
     * Reloads the saved cards with viewfp. Result "2" is the reply that carries the cards array,
     * so the lists are emptied and refilled by loadSavedCards, which also builds a new adapter;
     * any other Result toasts that there are no saved cards.
     */
    public class ViewCardsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;

        public ViewCardsTask(Context context, String username) {
            this.context = context;
            this.username = username;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient formRequestClient = new ApiClient();
            try {
                apiResponse = formRequestClient.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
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
        protected void onPostExecute(Void aVoid) {
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    String result = jsonObject.getString("Result");
                    if (result.equals("2")) {
                        // removeAll on the list itself empties it. Clearing must happen first
                        // because loadSavedCards only appends, and rows would otherwise repeat.
                        last4List.removeAll(last4List);
                        cardIdList.removeAll(cardIdList);
                        brandList.removeAll(brandList);
                        preferredList.removeAll(preferredList);
                        expiredList.removeAll(expiredList);
                        autopayList.removeAll(autopayList);
                        autopayAmountList.removeAll(autopayAmountList);
                        Toast.makeText(context, "Successfully updated", Toast.LENGTH_SHORT).show();
                        loadSavedCards(apiResponse);
                    } else {
                        Toast.makeText(context, "You don't have save cards", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Same blocked-flag fallback as the other tasks; the toast here uses the
                    // task's context rather than getActivity.
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String blockedApi = jsonObject.getString("blocked");
                        if (blockedApi.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Viewfp 01");
                            }
                        }

                    } catch (Exception ce) {
                        if (context != null)
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Viewfp 01");
                }
            }
            loadingDialog.dismiss();
        }
    }

    /**
     * Deletes the card at cardIndex on the server. When it was the only card the add-card screen
     * opens and the lists stay as they are; otherwise the entry is removed from six lists at that
     * index and the rows redraw, so later cards shift down one position.
     */
    public class DeleteCardTask extends AsyncTask<Void, Void, Void> {
        Context context;
        int cardIndex;
        String username;

        public DeleteCardTask(Context context, int cardIndex, String username) {
            this.context = context;
            this.cardIndex = cardIndex;
            this.username = username;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient deleteCardApi = new ApiClient();
            try {
                deleteResponse = deleteCardApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "delfp");
                    put("returnformat", "plain");
                    put("username", username);
                    // cardIdList is read on the background thread, so the index must still point
                    // at the card the user confirmed.
                    put("id", cardIdList.get(cardIndex));
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (deleteResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(deleteResponse);
                    String result = jsonObject.getString("Result");
                    // Result "0" is a completed delete; any other Result keeps the card and
                    // toasts.
                    if (result.equals("0")) {
                        if (last4List.size() == 1) {
                            LinphoneActivity.instance().showAddCardFragment();
                        } else {
                            last4List.remove(cardIndex);
                            brandList.remove(cardIndex);
                            cardIdList.remove(cardIndex);
                            preferredList.remove(cardIndex);
                            expiredList.remove(cardIndex);
                            autopayList.remove(cardIndex);
                            cardAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(context, "You can't delete this card. Please Contact support", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    try {
                        JSONObject jsonObject = new JSONObject(deleteResponse);
                        String blockedApi = jsonObject.getString("blocked");
                        if (blockedApi.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Delfp");
                            }
                        }
                    } catch (Exception ce) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Delfp");
                }
            }
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns true only when there is an active network and it reports connected; no active
     * network gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Appends every card in the reply's cards array to the parallel lists and records the
     * preferred card, then builds a new adapter over cardIdList and rewires the fragment-level
     * autopay switch. It appends rather than replaces, so a caller that reloads must clear the
     * lists first, as ViewCardsTask does.
     */
    public void loadSavedCards(String apiResponse) {
        try {
            // Returns the screen to the card list and hides the edit form, whether or not parsing
            // succeeds.
            quickPaymentLayout.setVisibility(View.VISIBLE);
            detailsScrollView.setVisibility(View.GONE);
            JSONObject jsonObject = new JSONObject(apiResponse);
            JSONArray jsonArray = jsonObject.getJSONArray("cards");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject cardDetailsObj = jsonArray.getJSONObject(i);
                last4List.add(cardDetailsObj.getString("last4"));
                brandList.add(cardDetailsObj.getString("brand"));
                preferredList.add(cardDetailsObj.getString("preferred"));
                autopayList.add(cardDetailsObj.getString("autopay"));
                autopayAmountList.add(cardDetailsObj.getString("autopayamount"));
                expiredList.add(cardDetailsObj.getString("expired"));
                // Added last: a card with a missing key gets no row of its own.
                cardIdList.add(cardDetailsObj.getString("ID"));
                // The preferred card is the one that quick pay and the autopay switch act on.
                if (cardDetailsObj.getString("preferred").equals("1")) {
                    selectedLast4 = cardDetailsObj.getString("last4");
                    selectedBrand = cardDetailsObj.getString("brand");
                    selectedCardId = cardDetailsObj.getString("ID");
                }
            }
        } catch (Exception e) {
            // keep whatever cards were parsed before the error
        }
        // When the fragment is no longer attached, the lists are filled but no adapter or switch
        // listener is set.
        if (getActivity() != null) {
            cardAdapter = new SavedCardAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIdList);
            cardListView.setAdapter(cardAdapter);
            autopayToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (autopayToggle.isChecked() && amountText == null) {
                        // No amount chosen yet: the amount dialog asks for one, as a row's switch does.
                        loadingDialog = new LoadingDialog(getActivity());
                        new TopupCheckTask(getActivity(), UserSession.getInstance().getAccountUsername(0), false, true, cardIdList.indexOf(selectedCardId), autopayToggle).execute();
                    } else if (autopayToggle.isChecked()) {
                        // amountText holds the amount from the last onAmountSelected, e.g. "USD
                        // 10" gives "10" for both the request and the message.
                        String amount = amountText.substring(4);
                        showAutoPayConfirmDialog(amount, "1", "We will add USD " + amountText.substring(4) + " to your account automatically when the balance falls below USD 1.");
                    } else {
                        showAutoPayConfirmDialog("0", "0", "Do you want to disable Autopay option?");
                    }
                }
            });
            // "defaultAmount" shows the amount stored for the card with autopay "1", or hides the
            // line when no card has it.
            updateAutoPayView("defaultAmount");
        }
    }

    /**
     * Fetches the stored billing details for this user and device, then opens the edit form for
     * the card at cardIndex and fills it. setupViews runs first so the form views exist before any
     * field is set, and it runs even when the request failed.
     */
    public class CardHistoryTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username, uuid;
        int cardIndex;

        public CardHistoryTask(Context context, String username, String uuid, int cardIndex) {
            this.context = context;
            this.username = username;
            this.uuid = uuid;
            this.cardIndex = cardIndex;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient cardHistoryApi = new ApiClient();
            try {
                cardHistoryJson = cardHistoryApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "cchistory");
                    put("returnformat", "text");
                    put("username", username);
                    // Callers pass the device's ANDROID_ID as uuid.
                    put("uuid", uuid);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setupViews(cardIndex);
            if (cardHistoryJson != null) {
                // Only a reply that contains address_line1 fills the form; any other reply leaves
                // setupViews' defaults and shows no message.
                if (cardHistoryJson.contains("address_line1")) {
                    try {
                        JSONObject jsonObject = new JSONObject(cardHistoryJson);
                        // The stored name is split at its first space: "Ann Lee" becomes first
                        // name "Ann" and last name "Lee". submitCard joins the two parts back with
                        // a single space after removing inner spaces, so the name round-trips in
                        // this format. A one-word name has no last name.
                        String name = jsonObject.getString("name") + " ";
                        firstNameInput.setText(name.substring(0, name.indexOf(" ")));
                        lastNameInput.setText(name.substring(name.indexOf(" ") + 1).trim());
                        // A single space from the server stands for an empty field and becomes
                        // blank text.
                        addressInput.setText(jsonObject.getString("address_line1").equals(" ") ? "" : jsonObject.getString("address_line1"));
                        address2Input.setText(jsonObject.getString("address_line2").equals(" ") ? "" : jsonObject.getString("address_line2"));
                        cityInput.setText(jsonObject.getString("address_city").equals(" ") ? "" : jsonObject.getString("address_city"));
                        postalInput.setText(jsonObject.getString("address_postcode").equals(" ") ? "" : jsonObject.getString("address_postcode"));
                        stateInput.setText(jsonObject.getString("address_state").equals(" ") ? "" : jsonObject.getString("address_state"));
                        String country = jsonObject.getString("address_country");
                        if (!country.equals("")) {
                            // The two-letter code picks a drawable of the same lowercase name,
                            // e.g. "US" looks up "us"; getIdentifier returns 0 when no such
                            // drawable exists.
                            int resourceId = getActivity().getResources().getIdentifier(country.toLowerCase(), "drawable", getActivity().getPackageName());
                            countryFlagView.setBackgroundResource(resourceId);
                            // Replaces the country that setupViews took from the preferences with
                            // the one stored for the card.
                            countryCode = country.toLowerCase();
                            CountryNameResolver countryNameResolver = new CountryNameResolver(context);
                            String countryFullName = countryNameResolver.getCountryName(countryCode.toUpperCase());
                            countryNameView.setText(countryFullName);
                        }
                        // Card number and CVC are always cleared, so they must be typed again;
                        // submitCard rejects them empty.
                        cvcInput.setText("");
                        cardNumberInput.setText("");
                        detailsScrollView.fullScroll(ScrollView.FOCUS_UP);
                        detailsScrollView.smoothScrollTo(0, 0);
                        hideKeyboard();
                    } catch (JSONException e) {
                        // Same blocked-flag fallback as the other tasks, reported as CChistory.
                        try {
                            JSONObject jsonObject = new JSONObject(cardHistoryJson);
                            String blockedApi = jsonObject.getString("blocked");
                            if (blockedApi.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("CChistory 01");
                                }
                            }
                        } catch (Exception ce) {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("CChistory 01");
                }
            }
            loadingDialog.dismiss();

        }
    }

    /**
     * Shows or hides the autopay summary line. "hide" always hides, and so does any call when no
     * card has autopay "1"; "defaultAmount" shows the amount stored for the first card with "1";
     * "show" only reveals the line; any other value is shown as the amount, e.g. "25" gives
     * "...reload my account with 25 USD.".
     */
    public void updateAutoPayView(String amount) {
        boolean hasAutoPayAmount = autopayList.contains("1");
        if (amount.equals("hide") || !hasAutoPayAmount) {
            autopayEnableLayout.setVisibility(View.GONE);
        } else if (amount.equals("defaultAmount")) {
            String amountToShow = autopayAmountList.get(autopayList.indexOf("1"));
            autopayText.setText("When my balance fell below 1 USD,\nAutomatically reload my account with " + amountToShow + " USD.");
            autopayEnableLayout.setVisibility(View.VISIBLE);
        } else if (amount.equals("show")) {
            autopayEnableLayout.setVisibility(View.VISIBLE);
        } else {
            autopayText.setText("When my balance fell below 1 USD,\nAutomatically reload my account with " + amount + " USD.");
            autopayEnableLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the header and payment buttons by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Back has three levels: after a paid top-up it goes to the dialer with a refreshed
        // balance, with the edit form open it returns to the card list, and otherwise it leaves
        // the screen.
        if (id == R.id.backToContact) {
            if (balanceUpdated.equals("yes")) {
                LinphoneActivity.instance().refreshBalance();
                LinphoneActivity.instance().clearBackStack();
                LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
            } else if (detailsScrollView.getVisibility() == View.VISIBLE) {
                hideKeyboard();
                detailsScrollView.setVisibility(View.GONE);
                quickPaymentLayout.setVisibility(View.VISIBLE);
                autoPayDetailsView.setVisibility(View.VISIBLE);
            } else {
                LinphoneActivity.instance().updateNavigationState();
                LinphoneActivity.instance().goBack();
            }
        } else if (id == R.id.changeCrDetails) {
            creditDetailsLayout.setVisibility(View.GONE);
            changeCreditLayout.setVisibility(View.VISIBLE);
            editCardsLink.setVisibility(View.VISIBLE);
            editMode = 0;
            autoPayDetailsView.setVisibility(View.VISIBLE);
            cardAdapter = new SavedCardAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIdList);
            cardListView.setAdapter(cardAdapter);
        } else if (id == R.id.changeCreditBtn) {
            creditDetailsLayout.setVisibility(View.GONE);
            changeCreditLayout.setVisibility(View.VISIBLE);
            editCardsLink.setVisibility(View.VISIBLE);
            editMode = 0;
            autoPayDetailsView.setVisibility(View.VISIBLE);
            cardAdapter = new SavedCardAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIdList);
            cardListView.setAdapter(cardAdapter);
        } else if (id == R.id.addNewCard) {
            loadingDialog = new LoadingDialog(getActivity());
            // Starts a top-up check with addNewCard true; position 0 and the null toggle are not
            // used on that path, since onAmountSelected opens the add-card screen first.
            new TopupCheckTask(getActivity(), UserSession.getInstance().getAccountUsername(0), true, false, 0, null).execute();

        } else if (id == R.id.editCards) {
            // Rebuilds the list and hides the autopay summary line.
            editMode = 1;
            cardAdapter = new SavedCardAdapter(getActivity(), android.R.layout.simple_list_item_1, R.id.custTxtView, cardIdList);
            cardListView.setAdapter(cardAdapter);
            updateAutoPayView("hide");
            autoPayDetailsView.setVisibility(View.VISIBLE);
        } else if (id == R.id.addNewCard1) {
            LinphoneActivity.instance().showAddCardFragment();
        } else if (id == R.id.creditNxtBtn) {
            // amountText and discountText come from onAmountSelected. With no discount the message
            // reads "USD 10 will be added to your balance"; with one it starts with the offer
            // text, e.g. "Pay $10 and get $11.00".
            String tempString = amountText + " will be added to your balance";

            if (!discountText.equals("no")) {
                tempString = discountText + " to your Dialwave account balance";
            }
            Dialog deleteDialog = LinphoneActivity.instance().createConfirmDialog(tempString);
            Button confirmButton = (Button) deleteDialog.findViewById(R.id.dialog_delete_button);
            Button cancelButton = (Button) deleteDialog.findViewById(R.id.dialog_cancel_button);
            confirmButton.setText("Confirm");
            confirmButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String username = UserSession.getInstance().getAccountUsername(0);
                    loadingDialog = new LoadingDialog(getActivity());
                    // Pays with the selected card, and substring(4) strips "USD ", so "USD 10"
                    // sends "10".
                    tokenTask = new TokenPaymentTask(getActivity(), username, selectedLast4, selectedCardId, amountText.substring(4));
                    tokenTask.execute();
                    deleteDialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });
            deleteDialog.show();
        } else if (id == R.id.goBacktoDialer) {
            // Same rule as the back key: dialer with refreshed balance after a paid top-up,
            // otherwise BackMessageDialog.
            if (balanceUpdated.equals("yes")) {
                LinphoneActivity.instance().refreshBalance();
                LinphoneActivity.instance().clearBackStack();
                LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
            } else {
                BackMessageDialog imn = new BackMessageDialog();
                imn.initDialog(getActivity());
                imn.showDialog();
            }
        }
    }

    /**
     * Saves the preferred card on the server. On Result "0" the header shows the selected card's
     * last four digits and brand icon from selectedLast4 and selectedBrand, which the row switch
     * set before starting this task.
     */
    public class SetDefaultCardTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username, last4, cardId;

        public SetDefaultCardTask(Context context, String username, String last4, String cardId) {
            this.context = context;
            this.username = username;
            this.last4 = last4;
            this.cardId = cardId;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient setDefaultCardApi = new ApiClient();
            try {
                apiResponse = setDefaultCardApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "fpsave");
                    put("returnformat", "json");
                    put("username", username);
                    put("last4", last4);
                    put("ID", cardId);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    String result = jsonObject.getString("Result");
                    if (result.equals("0")) {
                        changeCreditLayout.setVisibility(View.VISIBLE);
                        editCardsLink.setVisibility(View.VISIBLE);
                        creditCardNumberView.setText("xxxx xxxx xxxx " + selectedLast4);
                        // Same brand strings and icons as the rows in getView; an unknown brand
                        // gets the default icon.
                        if (selectedBrand.equals("Visa")) {
                            currentPayFlag.setImageResource(R.drawable.visa);
                        } else if (selectedBrand.equals("Mastercard")) {
                            currentPayFlag.setImageResource(R.drawable.mastercard);
                        } else if (selectedBrand.equals("JCB")) {
                            currentPayFlag.setImageResource(R.drawable.jcb);
                        } else if (selectedBrand.equals("Diners Club")) {
                            currentPayFlag.setImageResource(R.drawable.dinersclub);
                        } else if (selectedBrand.equals("Discover")) {
                            currentPayFlag.setImageResource(R.drawable.discover);
                        } else if (selectedBrand.equals("American Express")) {
                            currentPayFlag.setImageResource(R.drawable.americanexpress);
                        } else {
                            currentPayFlag.setImageResource(R.drawable.df);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Your can't change default settings", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Same blocked-flag fallback as the other tasks, reported as Fpsave.
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String blockedApi = jsonObject.getString("blocked");
                        if (blockedApi.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Fpsave");
                            }
                        }

                    } catch (Exception ce) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Fpsave");
                }
            }
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // Refreshes the activity's navigation state each time this screen returns to the
        // foreground.
        super.onResume();
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }
    }

    /**
     * Charges amount to the card with cardId and last4 and shows the outcome by Result: "0" opens
     * a success dialog, "1" opens an error dialog with the server's Error, and "10" and "11" pass
     * the Message to showPaymentResult with "no" and "yes". Any other Result only dismisses the
     * loading dialog.
     */
    public class TokenPaymentTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username, last4, cardId, amount;

        public TokenPaymentTask(Context context, String username, String last4, String cardId, String amount) {
            this.context = context;
            this.username = username;
            this.last4 = last4;
            this.cardId = cardId;
            this.amount = amount;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient tokenPaymentApi = new ApiClient();
            try {
                apiResponse = tokenPaymentApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "tokenv2");
                    put("returnformat", "json");
                    put("username", username);
                    put("last4", last4);
                    put("ID", cardId);
                    put("amount", amount);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    String result = jsonObject.getString("Result");
                    if (result.equals("0")) {
                        // logPaymentAttempt is wrapped so an exception there does not stop the
                        // success dialog.
                        try {
                            LinphoneActivity.instance().logPaymentAttempt(amount);
                        } catch (Exception e) {

                        }
                        try {
                            String message = jsonObject.getString("Message");
                            relaLayout.setVisibility(View.GONE);
                            SuccessFailDialog failDialog = new SuccessFailDialog();
                            // The colour follows the message: yellow when it says the payment is
                            // being verified, green otherwise; View.GONE is passed as the dialog's
                            // last argument.
                            if (message.contains("Your payment is being verified")) {
                                failDialog.create(context, "Payment Completed", message, "GO BACK TO DIALER", "#FFCC22", View.GONE);
                            } else {
                                failDialog.create(context, "Payment Completed", message, "GO BACK TO DIALER", "#3FC244", View.GONE);
                            }
                            failDialog.show();
                            // The success paths set setToUpdate to updateNow in UpdateBalanceOk
                            // and balanceUpdated to "yes", so back navigation refreshes the
                            // balance and goes to the dialer.
                            SharedPreferences sp = getActivity().getSharedPreferences("UpdateBalanceOk", 0);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("setToUpdate", "updateNow");
                            edit.apply();
                            balanceUpdated = "yes";
                        } catch (JSONException j) {
                            // A Result "0" reply without Message goes through the blocked-flag
                            // fallback.
                            try {
                                JSONObject jsonObject1 = new JSONObject(apiResponse);
                                String blockedApi = jsonObject1.getString("blocked");
                                if (blockedApi.equals("1")) {
                                    if (LinphoneActivity.isInstantiated()) {
                                        LinphoneActivity.instance().showBlockedIpDialog("Token");
                                    }
                                }
                            } catch (Exception ce) {
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (result.equals("1")) {
                        // Result "1" carries an Error text shown in a TRY AGAIN dialog after the
                        // attempt is logged.
                        LinphoneActivity.instance().logPaymentAttempt(amount);
                        String error = jsonObject.getString("Error");
                        SuccessFailDialog failDialog = new SuccessFailDialog();
                        failDialog.create(context, "Topup Error", error, "TRY AGAIN", "#E62E34", View.VISIBLE);
                        failDialog.show();
                    } else if (result.equals("10")) {
                        try {
                            String message = jsonObject.getString("Message");
                            LinphoneActivity.instance().showPaymentResult(message, "no", amount);
                            balanceUpdated = "yes";
                            SharedPreferences sp = getActivity().getSharedPreferences("UpdateBalanceOk", 0);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("setToUpdate", "updateNow");
                            edit.apply();
                        } catch (JSONException j) {
                            Toast.makeText(context, "Tokenlive service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    } else if (result.equals("11")) {
                        try {
                            String message = jsonObject.getString("Message");
                            LinphoneActivity.instance().showPaymentResult(message, "yes", amount);
                            balanceUpdated = "yes";
                            SharedPreferences sp = getActivity().getSharedPreferences("UpdateBalanceOk", 0);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putString("setToUpdate", "updateNow");
                            edit.apply();
                        } catch (JSONException j) {
                            Toast.makeText(context, "Tokenlive service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException j) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String blockedApi = jsonObject.getString("blocked");
                        if (blockedApi.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Token");
                            }
                        }
                    } catch (Exception ce) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Token");
                }
            }
            loadingDialog.dismiss();
        }
    }

    /**
     * Reads both spinners whichever view reported the selection, so a change to either spinner
     * updates both expiry fields.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        expiryMonth = monthSpinner.getSelectedItem().toString();
        expiryYear = yearSpinner.getSelectedItem().toString();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Filters the country list by the typed text; countryAdapter exists only after setupViews has
     * run.
     */
    public boolean onQueryTextChange(String newText) {
        countryAdapter.getFilter().filter(newText);
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Shows the edit form in place of the list and wires it: country drawer with search, expiry
     * spinners, focus handlers, CVC hint, brand icon detection and the update button bound to
     * cardIndex. It runs on every CardHistoryTask, so listeners and adapters are replaced each
     * time, and it resets countryCode and the country view from the get_contry_name preferences
     * before CardHistoryTask fills the form.
     */
    public void setupViews(int cardIndex) {
        detailsScrollView.setVisibility(View.VISIBLE);
        quickPaymentLayout.setVisibility(View.GONE);

        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout12);
        detailButtonImage = (ImageView) rootView.findViewById(R.id.detail12);
        // Closes the drawer if it is open; otherwise it expands and focuses the search field, then
        // opens the country drawer from the right.
        detailButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    contactSearchView.performClick();
                    contactSearchView.requestFocus();
                    contactSearchView.setIconifiedByDefault(true);
                    contactSearchView.setFocusable(true);
                    contactSearchView.setIconified(false);
                    contactSearchView.requestFocusFromTouch();
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });
        countryFlagView = (TextView) rootView.findViewById(R.id.conFlag2);
        contactSearchView = (SearchView) rootView.findViewById(R.id.contactName1);
        countryNameView = (TextView) rootView.findViewById(R.id.CountryName2);
        // Tapping the country name toggles the drawer in the same way as the detail button.
        countryNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    contactSearchView.performClick();
                    contactSearchView.requestFocus();
                    contactSearchView.setIconifiedByDefault(true);
                    contactSearchView.setFocusable(true);
                    contactSearchView.setIconified(false);
                    contactSearchView.requestFocusFromTouch();
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });
        countryListView = (ListView) rootView.findViewById(R.id.listCountry12);
        // The tapped row's visible text supplies the name and ISO code, and countryCode stores the
        // code in lowercase, e.g. "FR" becomes "fr", which also names its flag drawable.
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryItem currentCountry = countries.get(position);
                TextView comtxt = view.findViewById(R.id.custTxtView);
                TextView isoview = view.findViewById(R.id.isonCode);
                TextView flagCode = view.findViewById(R.id.conFalgCode);

                String txtCountry = comtxt.getText().toString().trim();
                String isonCode = isoview.getText().toString().trim();
                String flagimageID = flagCode.getText().toString().trim();
                countryNameView.setText(txtCountry);
                int resourceId = getActivity().getResources().getIdentifier(isonCode.toLowerCase(), "drawable", getActivity().getPackageName());
                countryFlagView.setBackgroundResource(resourceId);
                countryCode = isonCode.toLowerCase();
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });
        cardNumberInput = (EditText) rootView.findViewById(R.id.card_num_txt1);
        defaultCardImage = (ImageView) rootView.findViewById(R.id.default_cc_card);
        cvcInput = (EditText) rootView.findViewById(R.id.cvcTxt);
        firstNameInput = (EditText) rootView.findViewById(R.id.card_name_txt1);
        lastNameInput = (EditText) rootView.findViewById(R.id.card_name_txt2);
        addressInput = (EditText) rootView.findViewById(R.id.address_txt1);
        address2Input = (EditText) rootView.findViewById(R.id.address_txt2);
        cityInput = (EditText) rootView.findViewById(R.id.address_city);
        postalInput = (EditText) rootView.findViewById(R.id.postalcode_txt);
        stateInput = (EditText) rootView.findViewById(R.id.state_txt);
        expiryDropLayout = rootView.findViewById(R.id.expdroplayout);
        expiryTextLayout = rootView.findViewById(R.id.expTxtlayout);
        // Tapping the expiry text swaps it for the month and year dropdowns.
        expiryTextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expiryTextLayout.setVisibility(View.GONE);
                expiryDropLayout.setVisibility(View.VISIBLE);
            }
        });
        updateDetailsButton = (Button) rootView.findViewById(R.id.updateDetailsButton);
        updateDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cardIndex is captured here, so the update always targets the card whose edit
                // button opened the form.
                submitCard(cardIndex);
            }
        });
        ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.months_array, R.layout.spinner_item_credit);
        ArrayAdapter<CharSequence> yearAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.year_array, R.layout.spinner_item_credit);
        ArrayAdapter<CharSequence> countryAdapter1 = ArrayAdapter.createFromResource(getActivity(), R.array.countries, R.layout.spinner_item_credit);
        monthSpinner = (Spinner) rootView.findViewById(R.id.snipperMon);
        final Drawable spinnerDrawableMon = monthSpinner.getBackground();
        // Tints each spinner's background with a blue colour filter.
        spinnerDrawableMon.setColorFilter(Color.parseColor("#0080FF"), PorterDuff.Mode.SRC_ATOP);
        monthSpinner.setPrompt("MM");
        monthSpinner.setAdapter(monthAdapter);
        yearSpinner = (Spinner) rootView.findViewById(R.id.snipperYear);
        final Drawable spinnerDrawableYear = yearSpinner.getBackground();
        spinnerDrawableYear.setColorFilter(Color.parseColor("#0080FF"), PorterDuff.Mode.SRC_ATOP);
        yearSpinner.setPrompt("YYYY");
        yearSpinner.setAdapter(yearAdapter);

        // Each string in the countries array becomes a CountryItem, and CountryAdapter is what the
        // search filter narrows.
        String[] toadiffarr = getResources().getStringArray(R.array.countries);
        countries = new ArrayList<CountryItem>();
        for (int i = 0; i < toadiffarr.length; i++) {
            CountryItem countryItem = new CountryItem(toadiffarr[i]);
            countries.add(countryItem);
        }
        countryAdapter = new CountryAdapter(getActivity(), countries);
        countryListView.setAdapter(countryAdapter);

        // Both spinners report to onItemSelected, which copies their current items into
        // expiryMonth and expiryYear.
        monthSpinner.setOnItemSelectedListener(this);
        yearSpinner.setOnItemSelectedListener(this);
        countryListView.setOnItemSelectedListener(this);

        // Any focus change, gained or lost, resets the field's background to transparent.
        cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                cardNumberInput.setBackgroundColor(0);
            }
        });

        firstNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                firstNameInput.setBackgroundColor(0);
            }
        });

        lastNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                lastNameInput.setBackgroundColor(0);
            }
        });

        addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                addressInput.setBackgroundColor(0);
            }
        });

        address2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                address2Input.setBackgroundColor(0);
            }
        });

        cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                cityInput.setBackgroundColor(0);
            }
        });

        postalInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                postalInput.setBackgroundColor(0);
            }
        });

        stateInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                stateInput.setBackgroundColor(0);
            }
        });

        cvcInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                cvcInput.setBackgroundColor(0);
            }
        });

        cvcHintImage = (ImageView) rootView.findViewById(R.id.cvcHindt);
        cvcHintImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CvcHintDialog cvcHinftDialog = new CvcHintDialog();
                cvcHinftDialog.create(getActivity());
                cvcHinftDialog.show();
            }
        });

        rootView.findViewById(R.id.textViewddd).setOnClickListener(v -> drawerLayout.closeDrawer(Gravity.RIGHT));
        // The platform SearchView's inner views are found by their android ids so their icons and
        // text style can be changed.
        int searchIcon = getResources().getIdentifier("android:id/search_button", null, null);
        ((ImageView) contactSearchView.findViewById(searchIcon)).setImageResource(R.drawable.zoom_contact_default_border);
        contactSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        int closeIcon = contactSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ((ImageView) contactSearchView.findViewById(closeIcon)).setImageResource(R.drawable.list_delete_over);
        int id1 = contactSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = contactSearchView.findViewById(id1);
        searchText.setTextColor(Color.WHITE);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The search field filters the country list as text is typed; submit does nothing extra.
        contactSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                countryAdapter.getFilter().filter(newText);
                return false;
            }
        });

        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This method is called to notify you that, within `s`, the `count` characters beginning at `start` are about to be replaced by new text with a length of `after`.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This method is called to notify you that, within `s`, the `count` characters beginning at `start` have just replaced old text that had a length of `before`.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each pattern is tried in order. A non-match sets the default icon and the first
                // match sets its brand icon and stops; e.g. "5500000" fails Visa, sets the
                // default, then matches Mastercard. A number with no match, or with spaces, ends
                // on the default icon.
                String cardNumber = s.toString();
                // Use the cardPatterns array for credit card detection
                for (String pattern : cardPatterns) {
                    if (cardNumber.matches(pattern)) {
                        // If the card number matches the pattern, determine the type of card
                        if (pattern.equals("^4[0-9]{6,}$")) {
                            // Visa
                            defaultCardImage.setImageResource(R.drawable.visa);
                        } else if (pattern.equals("^5[1-5][0-9]{5,}$")) {
                            // Mastercard
                            defaultCardImage.setImageResource(R.drawable.mastercard);
                        } else if (pattern.equals("^3[47][0-9]{5,}$")) {
                            // American Express
                            defaultCardImage.setImageResource(R.drawable.americanexpress);
                        } else if (pattern.equals("^3(?:0[0-5]|[68][0-9])[0-9]{4,}$")) {
                            // Diners Club
                            defaultCardImage.setImageResource(R.drawable.dinersclub);
                        } else if (pattern.equals("^6(?:011|5[0-9]{2})[0-9]{3,}$")) {
                            // Discover
                            defaultCardImage.setImageResource(R.drawable.discover);
                        } else if (pattern.equals("^(?:2131|1800|35[0-9]{3})[0-9]{3,}$")) {
                            // JCB
                            defaultCardImage.setImageResource(R.drawable.jcb);
                        }
                        break;
                    } else {
                        // If the card number doesn't match the pattern, display the default image
                        defaultCardImage.setImageResource(R.drawable.default_cc_card);
                    }
                }
            }
        });
        // Country preferences with "N/A" as the value for any missing key.
        SharedPreferences sp1 = getActivity().getSharedPreferences("get_contry_name", 0);
        String countryCodeSaved = sp1.getString("country", "N/A");
        String countryNameSaved = sp1.getString("countryName", "N/A");
        String numberCodeSaved = sp1.getString("country_code", "N/A");
        String countryForView = null;
        // Title-cases the saved name word by word: "united states" becomes "United states" at i =
        // 0, then "United States" at the space.
        for (int i = 0; i < countryNameSaved.length(); i++) {
            if (countryNameSaved.charAt(i) == ' ') {
                countryForView = countryForView.substring(0, i + 1) +
                        countryNameSaved.substring(i + 1, i + 2).toUpperCase() +
                        countryNameSaved.substring(i + 2).toLowerCase();
            } else if (i == 0) {
                countryForView = countryNameSaved.substring(0, 1).toUpperCase() +
                        countryNameSaved.substring(1).toLowerCase();
            }
        }

        // The flag drawable is named by the lowercase country code, as in the country list.
        int resourceId = getActivity().getResources().getIdentifier(countryCodeSaved.toLowerCase(), "drawable", getActivity().getPackageName());
        countryFlagView.setBackgroundResource(resourceId);
        countryNameView.setText(countryForView);
        countryCode = countryCodeSaved.toLowerCase();

        // Each call moves focus on to the next field, so stateInput holds focus at the end.
        cardNumberInput.requestFocus();
        cvcInput.requestFocus();
        firstNameInput.requestFocus();
        lastNameInput.requestFocus();
        addressInput.requestFocus();
        address2Input.requestFocus();
        cityInput.requestFocus();
        postalInput.requestFocus();
        stateInput.requestFocus();
    }
}
