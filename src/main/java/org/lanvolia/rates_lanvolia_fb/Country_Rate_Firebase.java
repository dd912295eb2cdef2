/*
 * Shows call and SMS rates for each destination country from a Firebase Realtime Database, lets
 * the user change the display currency, and estimates talk time from the wallet balance.
 * onCreateView loads the country list from full_rate_db/minimum_rate. Choosing a country stores
 * its name and ISO in value and value2, and every later lookup uses them for database paths, the
 * flag and the dial code. Rate lists for a group of prefixes are built by chained reads, one
 * prefix per read, counted by the shared fields index, landlineIndex and mobileIndex. Two
 * AsyncTasks ask the HTTP API for the home country and an exchange rate, keep the results in
 * SharedPreferences and rebuild the currency or country list.
 */
package org.lanvolia.rates_lanvolia_fb;

import app.rates.CountryRate;
import app.rates.RateListAdapter;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.styles.CountryItem;
import app.styles.LoadingDialog;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.payments_lanvolia.PaymentLauncher;
import org.lanvolia.utils.ListViewUtils;

/**
 * Fragment holding the rate browser. It is the click listener for every button wired in
 * onCreateView and also implements the query listener, though onCreateView puts a separate
 * anonymous listener with the same filtering on search_view.
 */
@Keep

public class Country_Rate_Firebase extends Fragment implements View.OnClickListener,
        SearchView.OnQueryTextListener {
    /**
     * Landline and mobile rates for the chosen country, filled by the chains in
     * getLandLineRateFromFirebase and getMobileRateFromFirebase. They are null until those chains
     * run, and minimumRateValue treats null like an empty list, so the price buttons can be
     * pressed before loading ends.
     */
    List<CountryRate> rateListLandline;
    List<CountryRate> rateListMobile;
    View sel_mob_lan;
    View layoutWithoutCurtxt;
    View country_name_flag;
    TextView coun_name;
    TextView coun_name_caps;
    TextView coun_flag;
    TextView con_curency;
    TextView hederTopic;
    TextView sms;
    TextView headerCountry;
    TextView countryCode;
    RelativeLayout rateDetails;
    TextView callRateTxt;
    TextView maxTalkTime;
    EditText enterNumber;
    CardView suggestedContactLayout;
    ScrollView scrollView;
    LottieAnimationView loadingProgress;
    View currncylayout;
    View currncylayout_search;
    TextView ratesTxt;
    TextView currencyText;
    View relativeLayout1;
    View relativeLayout4;
    TextView mobile;
    TextView landline;
    ImageView conSearchIcon;
    private SearchView search_view;
    TextView textView16;
    ListView listview_rate;
    /**
     * Raw reply of the last finance request. It is written on the worker thread and read in
     * onPostExecute, and it keeps an earlier reply when a later request throws.
     */
    String newisoRate;
    /**
     * Raw reply of the last homecountry request, shared the same way between doInBackground and
     * onPostExecute.
     */
    String getValuesForCun;
    ListView listCountry12;
    ListView listcurency;
    /**
     * Currency choices in list order: USD, GBP and EUR at positions 0 to 2, then entries made of a
     * two-letter ISO code followed by a currency code. The click handler on listcurency and
     * CurrencyListAdapter both depend on this order.
     */
    ArrayList<String> arraucurrncy;
    /**
     * Entries for the country list, each built from a string of the form iso_name;rate, with the
     * pinned or most-used countries placed first.
     */
    ArrayList<CountryItem> countrylist;
    CustomeAdapter_Firebase adapter;
    /**
     * Symbol picked in the currency list ($, £ or €), or local for any other entry.
     * FinanceRateTask saves it as LocalCoun next to the exchange rate.
     */
    String disCents = "cents";
    TextView txtYourBalance;
    TextView txtDollar_5;
    TextView txtDollar_10;
    TextView txtDollar_25;
    TextView backTorate2;
    TextView backToRate;
    TextView txt_mobile_minutes;
    TextView txt_mobile_from_value;
    TextView txt_landline_minutes;
    TextView txt_landline_from_value;
    /**
     * Loading dialog used by both tasks. Their onPreExecute calls show on it, so callers create a
     * new one just before execute.
     */
    LoadingDialog pbh;
    public static final String DEFAULT = "N/A";
    public FinanceRateTask gca;
    public HomeCountryCurrencyTask gcci;
    /**
     * Account number read from SaveUserDetails in onCreateView. It is sent as the username of the
     * homecountry request and passed to the payment dialog.
     */
    String user_uname = "";
    /**
     * Position of the next prefix to read in the landline chain and the mobile chain. Each must be
     * 0 when its chain starts; changeListViews, setCurrencyList and the back button reset both.
     */
    int landlineIndex = 0;
    int mobileIndex = 0;
    /**
     * Each edit to enterNumber runs the lookup again with the dial code shown in countryCode
     * joined to the typed digits. For example, +33 and 612 give +33612, which getFireBaseCallRate
     * reduces to 33612.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            getFireBaseCallRate(countryCode.getText().toString() + enterNumber.getText().toString());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };
    /**
     * Display name and ISO code of the chosen country, read from the tapped row. value2 must be
     * set before any lookup method runs, because they call toUpperCase on it to build database
     * paths.
     */
    String value;
    String value2;
    private RateListAdapter adapter2;
    /**
     * Rows for the current rate tab. A new list is made at the start of each run, and
     * getRateFromFirebase compares the list it captured with this field to tell runs apart.
     */
    private List<CountryRate> mProductList;
    Button btnAddCredits;
    boolean isNewPaymentUI;

    /**
     * Asks the API for the user's home country and currency, stores them in the get_contry_name
     * preferences and then opens the currency list. It falls back to the ISO and currency passed
     * in when the reply has no usable currency.
     */
    public class HomeCountryCurrencyTask extends
            AsyncTask<Void, Void, Void> {
        String currencyCode, userName, countryIso;
        Context context;
        View view;

        /**
         * currencyCode and countryIso are the fallback values, used when the reply has a Result
         * other than 0 or an empty Currency_Code.
         */
        public HomeCountryCurrencyTask(Context context, View view,
                                       String user_name, String currencyCode, String countryIso) {
            this.context = context;
            this.view = view;
            this.userName = user_name;
            this.currencyCode = currencyCode;
            this.countryIso = countryIso;

        }

        /**
         * Runs off the main thread and only stores the raw reply in getValuesForCun. An
         * IOException is printed and leaves the field as it was, so onPostExecute decides what to
         * show.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ApiClient client = new ApiClient();

            try {
                getValuesForCun = client.sendRequest(LinphoneActivity.instance().getApiUrl(),
                        new HashMap<String, String>() {
                            {
                                put("method", "homecountry");

                                put("returnformat", "json");
                                put("type", "0");
                                put("username", userName);

                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();

            }
            return null;
        }

        /**
         * Runs on the main thread after the request and has three outcomes. A parsed reply is
         * saved, or the fallback is used, and the currency list opens. Unparsable JSON is checked
         * for a blocked flag. A null reply brings up the network dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (getValuesForCun != null) {

                JSONObject jsonObject;
                try {
                    if (getValuesForCun != null) {

                        jsonObject = new JSONObject(getValuesForCun);

                        // Both checks must pass before the reply is used. For example, Result 0
                        // with an empty Currency_Code takes the fallback branch.
                        if (jsonObject.getString("Result").equals("0")
                                && !jsonObject.getString("Currency_Code").equals("")) {
                            SharedPreferences preferences = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = preferences
                                    .edit();

                            // The same currency goes into both country_currency_code and
                            // home_currency_code. The next tap on the currency bar then finds them
                            // equal and builds the list without another request.
                            editor.putString("country", jsonObject.getString("ISO"));

                            editor.putString("countryName", jsonObject.getString("Country"));

                            editor.putString("country_code", jsonObject.getString("Code"));
                            editor.putString("country_currency_code", jsonObject.getString("Currency_Code"));
                            editor.putString("home_currency_code", jsonObject.getString("Currency_Code"));

                            editor.apply();

                            setCurrencyList(jsonObject.getString("ISO"), jsonObject.getString("Currency_Code"), context);


                        } else {
                            setCurrencyList(countryIso, currencyCode, context);
                        }

                    }
                    // On the parsed path the dialog is dismissed here. A JSON failure or a
                    // null response dismisses it in the error handling below.
                    pbh.dismiss();

                } catch (JSONException e) {
                    pbh.dismiss();

                    // A reply that is not the expected shape is parsed once more, only to look for
                    // a blocked field equal to 1. If even that parse fails, a short toast is shown
                    // instead.
                    try {
                        JSONObject jsonFindErr = new JSONObject(getValuesForCun);

                        if (jsonFindErr.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated())
                                LinphoneActivity.instance().showBlockedIpDialog("homecountry 02");
                        }
                    } catch (Exception eer) {
                        if (context != null) {
                            Toast.makeText(context,
                                    "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                // A null reply means the request gave no body, so the user gets the network
                // dialog. The isInstantiated check keeps instance() from being called when the
                // activity is gone.
                pbh.dismiss();
                if (LinphoneActivity.isInstantiated())
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Iptocountrydir 02");

            }
        }

        /**
         * pbh must already hold a dialog, because it is shown here before the request starts.
         */
        @Override
        protected void onPreExecute() {
            pbh.show();
        }
    }

    /**
     * Fetches the exchange rate to targetCurrency and saves it with the chosen symbol in the
     * new_rate_amount preferences. It then returns the screen to the country list under the new
     * currency.
     */
    public class FinanceRateTask extends AsyncTask<Void, Void, Void> {
        String targetCurrency;
        Context context;
        View view;

        public FinanceRateTask(Context context, View view, String target_currency) {
            this.context = context;
            this.view = view;
            this.targetCurrency = target_currency;

        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient client = new ApiClient();

            try {
                // The request sends method finance and the target code, and the raw reply is kept
                // in newisoRate.
                newisoRate = client.sendRequest(LinphoneActivity.instance().getApiUrl(),
                        new HashMap<String, String>() {
                            {
                                put("method", "finance");
                                put("to", targetCurrency);
                                put("returnformat", "json");

                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (newisoRate != null) {
                try {
                    JSONObject jsonObject = new JSONObject(newisoRate);

                    // getString throws JSONException when Result is missing, which sends control
                    // to the catch below.
                    String res = jsonObject.getString("Result");
                    SharedPreferences preferences = context.getSharedPreferences("new_rate_amount", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // These values are written with apply before the adapter is rebuilt. apply
                    // updates the in-memory preferences at once, so code that reads them while
                    // rows bind sees the new rate and symbol.
                    editor.putString("isoAmount", res);
                    editor.putString("LocalCoun", disCents);
                    editor.apply();

                    // A new adapter on the same countrylist redraws every row. con_curency then
                    // shows the code, which changeListViews later copies into currencyText.
                    adapter = new CustomeAdapter_Firebase(getActivity(), countrylist);

                    listCountry12.setAdapter(adapter);
                    currncylayout.setVisibility(View.VISIBLE);
                    con_curency.setText(targetCurrency);
                    listCountry12.setVisibility(View.VISIBLE);
                    relativeLayout4.setVisibility(View.GONE);
                    relativeLayout1.setVisibility(View.VISIBLE);
                    layoutWithoutCurtxt.setVisibility(View.GONE);
                    listcurency.setVisibility(View.GONE);
                    pbh.dismiss();

                    relativeLayout4.setVisibility(View.GONE);


                } catch (Exception e) {
                    // Any failure in the block above, including a missing Result, lands here. The
                    // reply is then parsed again only to look for a blocked flag.
                    pbh.dismiss();

                    try {

                        JSONObject jsonObjectFindErr = new JSONObject(newisoRate);

                        if (jsonObjectFindErr.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated())
                                LinphoneActivity.instance().showBlockedIpDialog("Finance 02");
                        }
                    } catch (Exception eer) {

                        if (context != null) {
                            Toast.makeText(context,
                                    "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                // No reply at all: the dialog is closed and the network dialog is shown when the
                // activity exists.
                pbh.dismiss();
                if (LinphoneActivity.isInstantiated())
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Finance 02");
            }
        }

        @Override
        protected void onPreExecute() {
            pbh.show();
        }

    }

    /**
     * Each listener is stored next to the reference it was added to, so it can be removed before a
     * new read on that reference or in onDestroy. reff1 holds the country list, reff2 the prefix
     * groups, reff3 one prefix of the tab chain, reff4 the SMS rate and reff5 the typed number.
     */
    ValueEventListener valueListenerReff1;
    ValueEventListener valueListenerReff2;
    ValueEventListener valueListenerReff3;
    ValueEventListener valueListenerReff4;
    ValueEventListener valueListenerReff5;

    ValueEventListener valueEventListenerLandLineAllCallRates;
    ValueEventListener valueEventListenerLandlineUniqueRate;
    ValueEventListener valueEventListenerMobileAllCallRates;
    ValueEventListener valueEventListenerMobileUniqueRate;

    DatabaseReference reff1;
    DatabaseReference reff2;
    DatabaseReference reff3;
    DatabaseReference reff4;
    DatabaseReference reff5;
    DatabaseReference refLandLineUniqueRate;
    DatabaseReference refLandLineAllCallRates;
    DatabaseReference refMobileUniqueRate;
    DatabaseReference refMobileAllCallRates;
    DatabaseReference refCountryRate;

    ValueEventListener valueListenerCountryRate;

    /**
     * Position of the next prefix in the tab chain run by getRateFromFirebase. It is reset to 0
     * before every run.
     */
    int index = 0;


    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     * isNewPaymentUI then stays false.
     */
    public Country_Rate_Firebase(){}

    public Country_Rate_Firebase(boolean newPaymentUI) {
       isNewPaymentUI = newPaymentUI;
    }


    /**
     * Dispatches on the id of the clicked view. Every id checked here is wired to this fragment in
     * onCreateView.
     */
    @Override
    public void onClick(View v) {
        // Returns to the country list. The adapter is rebuilt over countrylist, the rate and
        // currency panels are hidden, and the mobile and landline counters are reset so the next
        // country starts at prefix 0.
        if (v.getId() == R.id.backTorate2) {
            adapter = new CustomeAdapter_Firebase(getActivity(), countrylist);
            listCountry12.setAdapter(adapter);
            listCountry12.setVisibility(View.VISIBLE);
            sel_mob_lan.setVisibility(View.GONE);
            country_name_flag.setVisibility(View.GONE);
            relativeLayout4.setVisibility(View.GONE);
            listview_rate.setVisibility(View.GONE);
            layoutWithoutCurtxt.setVisibility(View.GONE);
            listcurency.setVisibility(View.GONE);
            currncylayout_search.setVisibility(View.VISIBLE);
            relativeLayout1.setVisibility(View.VISIBLE);
            currncylayout.setVisibility(View.VISIBLE);
            con_curency.setVisibility(View.VISIBLE);
            landlineIndex = 0;
            mobileIndex = 0;


        } else if (v.getId() == R.id.conSearchIcon) {
            // Swaps the currency bar for the search box and opens it with an empty query.
            // setIconified(false) expands the view so it can take input.
            currncylayout_search.setVisibility(View.GONE);
            relativeLayout1.setVisibility(View.GONE);
            relativeLayout4.setVisibility(View.VISIBLE);
            search_view.setQuery("", false);//clear input
            search_view.performClick();
            search_view.requestFocus();
            search_view.setIconifiedByDefault(true);
            search_view.setFocusable(true);
            search_view.setIconified(false);
            search_view.requestFocusFromTouch();

        } else if (v.getId() == R.id.textView16) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().goBack();
        } else if (v.getId() == R.id.currncylayout) {
            // Opens the currency list. When the stored country currency equals the stored home
            // currency, including when both are unset and read N/A, the list is built from
            // preferences at once. Otherwise the home country is fetched first.
            SharedPreferences shared = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
            String CC = (shared.getString("country_currency_code", DEFAULT));
            String home_cc = (shared.getString("home_currency_code", DEFAULT));
            String countryName = (shared.getString("country", DEFAULT));

            if (CC.equals(home_cc))
                setCurrencyList(countryName, home_cc, getActivity());
            else {
                // A new dialog is needed because the task's onPreExecute shows pbh.
                pbh = new LoadingDialog(getActivity());

                gcci = new HomeCountryCurrencyTask(getActivity(),
                        v, user_uname, CC, countryName);
                gcci.execute();
            }

        } else if (v.getId() == R.id.landline) {
            // index goes back to 0 so the chain in getRateFromFirebase starts at the first prefix.
            // Passing false leaves the minute and price fields as they are.
            index = 0;
            getNumberDescriptionFB("Landline", false);

        } else if (v.getId() == R.id.mobile) {
            index = 0;
            getNumberDescriptionFB("Mobile", false);
        } else if (v.getId() == R.id.sms) {
            // SMS has its own loader, which reads one rate per country rather than a chain of
            // prefixes.
            index = 0;
            getSmsRateFb("Sms", false);
        } else if (v.getId() == R.id.backToRate) {
            // Like backTorate2, but it also resets the header, clears the number and hides the
            // keyboard.
            hederTopic.setText("Change Your Currency");
            adapter = new CustomeAdapter_Firebase(getActivity(), countrylist);
            listCountry12.setAdapter(adapter);
            listCountry12.setVisibility(View.VISIBLE);
            sel_mob_lan.setVisibility(View.GONE);
            country_name_flag.setVisibility(View.GONE);
            relativeLayout4.setVisibility(View.GONE);
            listview_rate.setVisibility(View.GONE);
            layoutWithoutCurtxt.setVisibility(View.GONE);
            listcurency.setVisibility(View.GONE);
            relativeLayout1.setVisibility(View.VISIBLE);
            currncylayout_search.setVisibility(View.VISIBLE);
            currncylayout.setVisibility(View.VISIBLE);
            con_curency.setVisibility(View.VISIBLE);
            // Clearing enterNumber fires mTextWatcher, which looks up the bare dial code. Because
            // enterNumber is now empty, rateDetails ends up hidden either way.
            enterNumber.setText("");
            rateDetails.setVisibility(View.GONE);
            hideKeyboard();


        } else if (v.getId() == R.id.txt_dollar_5) {
            // Each price button recomputes both lines for its amount. It marks itself filled with
            // white text and gives the other two blue borders. For example, $5 with a lowest
            // mobile rate of 0.05 shows 100 minutes.
            changeUIValues(5, rateListLandline, "L");
            changeUIValues(5, rateListMobile, "M");
            txtDollar_5.setBackgroundResource(R.drawable.bg_blue_left_curved_corners);
            txtDollar_5.setTextColor(Color.parseColor("#FFFFFF"));
            txtDollar_10.setBackgroundResource(R.drawable.bg_border_blue_square_corners);
            txtDollar_10.setTextColor(Color.parseColor("#119CEC"));
            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
            txtDollar_25.setTextColor(Color.parseColor("#119CEC"));

        } else if (v.getId() == R.id.txt_dollar_10) {
            changeUIValues(10, rateListLandline, "L");
            changeUIValues(10, rateListMobile, "M");
            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
            txtDollar_5.setTextColor(Color.parseColor("#119CEC"));
            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
            txtDollar_10.setTextColor(Color.parseColor("#FFFFFF"));
            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
            txtDollar_25.setTextColor(Color.parseColor("#119CEC"));

        } else if (v.getId() == R.id.txt_dollar_25) {
            changeUIValues(25, rateListLandline, "L");
            changeUIValues(25, rateListMobile, "M");
            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
            txtDollar_5.setTextColor(Color.parseColor("#119CEC"));
            txtDollar_10.setBackgroundResource(R.drawable.bg_border_blue_square_corners);
            txtDollar_10.setTextColor(Color.parseColor("#119CEC"));
            txtDollar_25.setBackgroundResource(R.drawable.bg_blue_right_curved_corners);
            txtDollar_25.setTextColor(Color.parseColor("#FFFFFF"));

        } else if (v.getId() == R.id.btn_add_credits) {
            // The launcher gets the activity and user_uname, and setupViews runs only after
            // showPaymentDialog.
            PaymentLauncher paymentDialog = new PaymentLauncher();
            paymentDialog.showPaymentDialog(getActivity(), user_uname, "no");
            paymentDialog.setupViews();
        }
    }


    /**
     * Binds the views, wires the clicks and starts the live read of the country list. It also sets
     * up search and the clicks on the currency and country lists. The views bound here must exist
     * before any database listener fires, since every callback writes to them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.country_rate, container, false);
        listCountry12 = (ListView) view.findViewById(R.id.listCountry12);
        listcurency = (ListView) view.findViewById(R.id.listcurency);
        layoutWithoutCurtxt = view.findViewById(R.id.layoutWithoutCurtxt);
        con_curency = (TextView) view.findViewById(R.id.con_curency);
        coun_name = (TextView) view.findViewById(R.id.coun_name);
        coun_name_caps = (TextView) view.findViewById(R.id.coun_name_caps);
        loadingProgress = (LottieAnimationView) view.findViewById(R.id.loadingProgress);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        currncylayout_search = view.findViewById(R.id.currncylayout_search);
        conSearchIcon = (ImageView) view.findViewById(R.id.conSearchIcon);
        conSearchIcon.setOnClickListener(this);
        search_view = (SearchView) view.findViewById(R.id.contactName1);
        relativeLayout1 = view.findViewById(R.id.relativeLayout1);
        relativeLayout4 = view.findViewById(R.id.relativeLayout4);
        currncylayout = view.findViewById(R.id.currncylayout);
        currncylayout.setOnClickListener(this);
        coun_flag = (TextView) view.findViewById(R.id.coun_flag);
        currencyText = (TextView) view.findViewById(R.id.currencyText);
        mobile = (TextView) view.findViewById(R.id.mobile);
        mobile.setOnClickListener(this);
        ratesTxt = (TextView) view.findViewById(R.id.ratesTxt);
        sms = (TextView) view.findViewById(R.id.sms);
        sms.setOnClickListener(this);

        landline = (TextView) view.findViewById(R.id.landline);
        landline.setOnClickListener(this);
        sel_mob_lan = view.findViewById(R.id.sel_mob_lan);
        country_name_flag = view.findViewById(R.id.country_name_flag);
        listview_rate = (ListView) view.findViewById(R.id.listview_rate);
        backToRate = (TextView) view.findViewById(R.id.backToRate);
        backToRate.setOnClickListener(this);
        hederTopic = (TextView) view.findViewById(R.id.hederTopic);
        textView16 = (TextView) view.findViewById(R.id.textView16);
        textView16.setOnClickListener(this);
        backTorate2 = (TextView) view.findViewById(R.id.backTorate2);
        backTorate2.setOnClickListener(this);
        txtYourBalance = (TextView) view.findViewById(R.id.txt_your_balance);
        txtDollar_5 = (TextView) view.findViewById(R.id.txt_dollar_5);
        txtDollar_5.setOnClickListener(this);
        txtDollar_10 = (TextView) view.findViewById(R.id.txt_dollar_10);
        txtDollar_10.setOnClickListener(this);
        txtDollar_25 = (TextView) view.findViewById(R.id.txt_dollar_25);
        txtDollar_25.setOnClickListener(this);

        btnAddCredits = (Button) view.findViewById(R.id.btn_add_credits);
        btnAddCredits.setOnClickListener(this);

        txt_mobile_minutes = (TextView) view.findViewById(R.id.txt_mobile_minutes);
        txt_mobile_from_value = (TextView) view.findViewById(R.id.txt_mobile_from_value);
        txt_landline_minutes = (TextView) view.findViewById(R.id.txt_landline_minutes);
        txt_landline_from_value = (TextView) view.findViewById(R.id.txt_landline_from_value);

        suggestedContactLayout = (CardView) view.findViewById(R.id.suggestedContactLayout);
        headerCountry = (TextView) view.findViewById(R.id.headerCountry);
        countryCode = (TextView) view.findViewById(R.id.countryCode);
        rateDetails = (RelativeLayout) view.findViewById(R.id.rateDetails);
        // rateDetails starts visible. getFireBaseCallRate hides it again whenever enterNumber is
        // empty.
        rateDetails.setVisibility(View.VISIBLE);
        callRateTxt = (TextView) view.findViewById(R.id.callRateTxt);
        maxTalkTime = (TextView) view.findViewById(R.id.maxTalkTime);
        enterNumber = (EditText) view.findViewById(R.id.enterNumber);
        // The watcher is added after countryCode is bound, since each edit reads it.
        enterNumber.addTextChangedListener(mTextWatcher);
        // Created once per view. The minimum_rate listener appends to it, and every country
        // adapter in this class wraps this same list.
        countrylist = new ArrayList<CountryItem>();

        // Live read of full_rate_db/minimum_rate. Each child is one country with iso and rate
        // fields, and the listener runs on the first load and again on every change.
        reff1 = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
        reff1 = reff1.child("full_rate_db/minimum_rate");

        ValueEventListener valueListenerReff1 = new ValueEventListener() {
            // Sent when data is read from the database.
            // It will be automatically run when a DatabaseReference is initialized and whenever data is updated.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    // Pinned countries are inserted at the top, keeping their order
                    int loop = 0;
                    for (DataSnapshot accountNodes : dataSnapshot.getChildren()) {

                        // The child key is the country name. The row string is iso_key;rate: for
                        // example, iso FR, key France and rate 0.02 give FR_France;0.02, which is
                        // handed to CountryItem.
                        String nodekey = accountNodes.getKey();

                        //Check these informations in the table
                        String iso = (dataSnapshot.child(nodekey + "/iso").getValue().toString());
                        // When the activity's mostUsedIsoCodes is set, it decides which countries
                        // go first; otherwise getPinnedCountries does. Matching rows go to
                        // position loop, so two pinned countries met in that order end up at 0 and
                        // 1, with all other rows after them.
                        if (LinphoneActivity.mostUsedIsoCodes != null) {
                            CountryItem countryItem = new CountryItem(iso + "_" + nodekey + ";" + dataSnapshot.child(nodekey + "/rate").getValue().toString());

                            if (!LinphoneActivity.mostUsedIsoCodes.contains(iso)) {
                                countrylist.add(countryItem);
                            } else {
                                countrylist.add(loop, countryItem);
                                loop++;
                            }
                        } else {

                            if (!LinphoneActivity.instance().getPinnedCountries(null).contains(iso)) {
                                CountryItem countryItem = new CountryItem(iso + "_" + nodekey + ";" + dataSnapshot.child(nodekey + "/rate").getValue().toString());
                                countrylist.add(countryItem);
                            } else {
                                CountryItem countryItem = new CountryItem(iso + "_" + nodekey + ";" + dataSnapshot.child(nodekey + "/rate").getValue().toString());
                                countrylist.add(loop, countryItem);
                                loop++;
                            }
                        }
                    }

                    // The adapter is made here and again in the back and currency handlers. Search
                    // filtering always uses whichever adapter is current.
                    adapter = new CustomeAdapter_Firebase(getActivity(), countrylist);

                    listCountry12.setAdapter(adapter);

                    currncylayout_search.setVisibility(View.VISIBLE);
                }

            }

            // Called when the read was cancelled or failed.
            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };

        reff1.addValueEventListener(valueListenerReff1);

        // Kept in the field so the listener can be removed in onDestroy. The local variable of the
        // same name hides the field until this line.
        this.valueListenerReff1 = valueListenerReff1;




        //Balance of Wallet

        SharedPreferences balancePref = getActivity().getSharedPreferences("BalanceAmount", Context.MODE_PRIVATE);
        // The wallet balance is shown with a dollar prefix. checkCallRates reads the same key to
        // estimate talk time.
        String currentAmount = (balancePref.getString("saveAmount", DEFAULT));
        txtYourBalance.setText("$" + currentAmount);


        user_uname = getActivity()
                .getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE)
                .getString("mNumber", DEFAULT);
        // Done with retrieving user account details and Wallet balance


        // The following code modifies the search-icon for the SearchView
        int searchIconId = getResources()
                .getIdentifier("android:id/search_button", null, null);
        // The framework's own ids inside SearchView are looked up by name through getIdentifier,
        // to swap the search and close icons and to show the text in white at 16sp.
        ImageView searchIcon = (ImageView) search_view.findViewById(searchIconId);
        searchIcon.setImageResource(R.drawable.zoom_contact_default_border);
        // Done with modifying the search-icon for the SearchView

        search_view.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The following code modifies the close icon for the SearchView
        int closeIconId = search_view.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeIcon = (ImageView) search_view.findViewById(closeIconId);
        closeIcon.setImageResource(R.drawable.list_delete_over);
        // Done with modifying the close icon for the SearchView

        int searchPlateId = search_view.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchPlate = (TextView) search_view.findViewById(searchPlateId);
        searchPlate.setTextColor(Color.WHITE);
        searchPlate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke filters the country adapter. Returning false leaves the default
                // SearchView handling in place.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        listcurency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int postion, long id) {

                // Positions 0 to 2 are USD, GBP and EUR as set in setCurrencyList, so the symbol
                // follows the position. Later entries drop their two-letter ISO prefix before the
                // request; for example, ININR becomes INR, with disCents set to local.
                if (postion < 3) {
                    if (postion == 0) {
                        disCents = "$";
                    } else if (postion == 1) {
                        disCents = "£";
                    } else {
                        disCents = "€";
                    }
                    pbh = new LoadingDialog(getActivity());
                    gca = new FinanceRateTask(getActivity(),
                            view, arraucurrncy.get(postion));
                    gca.execute();
                } else {
                    disCents = "local";
                    pbh = new LoadingDialog(getActivity());
                    gca = new FinanceRateTask(getActivity(),
                            view, arraucurrncy.get(postion).substring(2));
                    gca.execute();
                }
            }
        });

        listCountry12.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping a country reads its name and ISO from the row's text views into value
                // and value2. It then starts three reads at once: the mobile rate list shown in
                // the tab, and the landline and mobile minimum rates used by the price buttons.
                TextView custTxtView = (TextView) view.findViewById(R.id.custTxtView);
                TextView isonCode = (TextView) view.findViewById(R.id.isonCode);
                hederTopic.setText("Rate List");


                value = custTxtView.getText().toString().trim();
                value2 = isonCode.getText().toString().trim();

                index = 0;
                // true makes changeListViews show the spinner and mask both minute lines with ****
                // until the minimum-rate chains finish.
                getNumberDescriptionFB("Mobile", true);
                getLandlineMinimumRate();
                getMobileMinimumRate();


            }
        });

        ListViewUtils.setListViewHeightBasedOnChildren(listCountry12);

        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key is consumed on its down event only, so the up event does not
                // trigger goBack a second time.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }


    /**
     * Loads the rate list for the Mobile or Landline tab. It first switches the views, then
     * removes any earlier tab and SMS listeners so replies for the old tab stop updating the list.
     * Finally it reads the country's prefix groups under all_unique_rates.
     */
    public void getNumberDescriptionFB(final String type, final boolean isMobile) {
        changeListViews(type, isMobile);

        if (this.valueListenerReff2 != null)
            reff2.removeEventListener(this.valueListenerReff2);
        if (this.valueListenerReff4 != null)
            reff4.removeEventListener(this.valueListenerReff4);
        reff2 = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();

        reff2 = reff2.child("full_rate_db/all_unique_rates/" + value2.toUpperCase());

        ValueEventListener valueListenerReff2 = (new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {

                        ArrayList<String> prefixList = new ArrayList<String>();
                        ArrayList<String> namePrefixList = new ArrayList<String>();
                        // The Sms type builds nothing here, because SMS rates come from
                        // getSmsRateFb.
                        if (!type.equals("Sms")) {
                            loadingProgress.setVisibility(View.GONE);
                            for (DataSnapshot accountNodes : dataSnapshot.getChildren()) {
                                String nodekey = accountNodes.getKey();

                                // A group is taken when its key contains the tab name
                                // (case-sensitive) or contains all other numbers or all number in
                                // any case. For example, for Mobile the keys Mobile Orange and All
                                // Other Numbers are both taken.
                                if (nodekey.contains(type) || nodekey.toLowerCase().contains("all other numbers") || nodekey.toLowerCase().contains("all number")) {

                                    prefixList.add(dataSnapshot.child(nodekey + "/prefix").getValue().toString());
                                    namePrefixList.add(nodekey);
                                }
                            }

                            // Each run gets a new list object, which getRateFromFirebase uses to
                            // ignore replies from older runs. When no group matches, the list is
                            // hidden.
                            if (prefixList.size() > 0) {
                                mProductList = new ArrayList<CountryRate>();
                                index = 0;
                                getRateFromFirebase(prefixList, namePrefixList, type);
                            } else {
                                mProductList = new ArrayList<CountryRate>();
                                displayCallRates(mProductList, type, "hide");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, such as a group without a prefix child, only hides the
                        // spinner and leaves the list as it was.
                        loadingProgress.setVisibility(View.GONE);
                    }
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }


            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });
        reff2.addValueEventListener(valueListenerReff2);
        this.valueListenerReff2 = valueListenerReff2;
    }

    /**
     * Reads one prefix at a time from all_call_rates, at position index, and calls itself for the
     * next prefix from inside the reply. Reads therefore run in order, and rows keep the order of
     * prefixList. With three prefixes, after the third append the sizes match and the list is
     * shown.
     */
    public void getRateFromFirebase(final ArrayList<String> prefixList, final ArrayList<String> namePrefixList, final String type2) {

        // Only one step listens at a time: starting a step removes the listener of the step before
        // it.
        if (this.valueListenerReff3 != null)
            reff3.removeEventListener(this.valueListenerReff3);
        // The list and position are captured for each step, for the check in onDataChange.
        final List<CountryRate> productList = mProductList;
        final int position = index;
        reff3 = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
        reff3 = reff3.child("full_rate_db/all_call_rates/" + prefixList.get(index));

        ValueEventListener valueListenerReff3 = new ValueEventListener() {
            // Sent when data is read from the database.
            // It will be automatically run when a DatabaseReference is initialized and whenever data is updated.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Replies from an older run, or repeated replies for a step already taken, are ignored.
                if (dataSnapshot.exists() && productList == mProductList && productList.size() == position) {
                    try {
                        String rate = dataSnapshot.child("rate").getValue().toString().toLowerCase();

                        CountryRate singleItem = new CountryRate(
                                null, namePrefixList.get(position),
                                rate);


                        mProductList.add(singleItem);

                        index++;

                        // Once every prefix has a row, the list is shown. Otherwise the next step
                        // starts with index already moved forward.
                        if (prefixList.size() == mProductList.size()) {

                            displayCallRates(mProductList, type2, "show");

                        } else
                            getRateFromFirebase(prefixList, namePrefixList, type2);

                    } catch (Exception e) {

                    }
                }
            }

            // Called when the read was cancelled or failed.
            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };
        reff3.addValueEventListener(valueListenerReff3);
        this.valueListenerReff3 = valueListenerReff3;
    }


    /**
     * Returns the lowest rate in the list, with the rate text taken from getNiceName and entries
     * of -1 skipped. A null or empty list, or one holding only -1 entries, gives 9999.9999. For
     * example, 0.05, 0.02 and -1 give 0.02. Rate text that is not a number throws
     * NumberFormatException to the caller.
     */
    public double minimumRateValue(List<CountryRate> rateList) {
        BigDecimal big1 = new BigDecimal("9999.9999");
        if (rateList != null) {

            for (CountryRate find : rateList) {

                if (!find.equals("") && (!find.getNiceName().equals("-1"))) {

                    big1 = new BigDecimal(find.getNiceName()).min(big1);


                }

            }
        }

        // The BigDecimal is turned into text and parsed, so the 9999.9999 start value comes back
        // as that exact double, which changeUIValues checks as text.
        return Double.parseDouble(big1 + "");
    }


    /**
     * Fills the minutes and From price of one line for a dollar amount: the mobile line for M, the
     * landline line for anything else. Minutes are the amount divided by the lowest rate, cut to
     * an int; for example, 10 / 0.02 gives 500. When the result is the start value, 0 minutes and
     * a price of 0 are shown.
     */
    public void changeUIValues(int dollar_value, List<CountryRate> rateList2, String landLineOrMobile) {

        double rateMinimum = minimumRateValue(rateList2);

        int cal_value22 = 0;
        if (("" + rateMinimum).equals("9999.9999")) {
            rateMinimum = 0;
            cal_value22 = 0;
        } else
            cal_value22 = (int) (dollar_value / rateMinimum);

        if (landLineOrMobile.equals("M")) {
            txt_mobile_minutes.setText(cal_value22 + "");
            txt_mobile_from_value.setText("From $" + LinphoneActivity.instance().formatRate(rateMinimum));
        } else {
            txt_landline_minutes.setText(cal_value22 + "");
            txt_landline_from_value.setText("From $" + LinphoneActivity.instance().formatRate(rateMinimum));
        }

    }

    // Function to check for call rates in Full Country DB
    public void checkCallRates(DataSnapshot dataSnapshot) {

        // Handles the all_call_rates node of the typed number. It reads iso and rate, watches the
        // country's phone code, and updates the talk time and price text when the rate is above 0.
        // Any exception, such as a missing child, leaves the display as it was.
        try {
            String rateCountryIso = dataSnapshot.child("iso").getValue().toString().toLowerCase();
            String fullrate = dataSnapshot.child("rate").getValue().toString().toLowerCase();


            // The listener stores phonecode in the shared CoreHolder.countryPhoneCode, and keeps
            // doing so each time that node changes.
            refCountryRate = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
            refCountryRate = refCountryRate.child("full_rate_db/country_rates/" + rateCountryIso.toUpperCase());

            ValueEventListener valueListenerCountryRate = new ValueEventListener() {
                // Sent when data is read from the database.
                // It will be automatically run when a DatabaseReference is initialized and whenever data is updated.
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot != null) {
                        if (snapshot.child("phonecode") != null) {
                            if (snapshot.child("phonecode").getValue() != null) {
                                org.lanvolia.CoreHolder.countryPhoneCode = snapshot.child("phonecode").getValue().toString();

                            }
                        }
                    }
                }

                // Called when the read was cancelled or failed.
                @Override
                public void onCancelled(DatabaseError firebaseError) {

                }
            };

            refCountryRate.addValueEventListener(valueListenerCountryRate);


            this.valueListenerCountryRate = valueListenerCountryRate;

            final double getRate = Double.parseDouble(fullrate);
            // A rate of 0 or less updates nothing, which avoids dividing by zero below.
            if (getRate > 0) {

                SharedPreferences balancePref = getActivity().getSharedPreferences("BalanceAmount", Context.MODE_PRIVATE);
                String currentAmount = (balancePref.getString("saveAmount", DEFAULT));

                // If we don't retrieve a value for the Wallet amount
                // we don't do this part here
                // To yield a value for the Max Call Duration
                if (!currentAmount.equals(DEFAULT)) {
                    // Talk time is the balance divided by the rate, floored, with the decimal part
                    // dropped as text. For example, a balance of 5 and a rate of 0.02 give 250.0
                    // and then 250.
                    Double answer = Math.floor(Double.parseDouble(currentAmount) / getRate);
                    String minutes = Double.toString(answer).split("\\.")[0];
                    maxTalkTime.setText(minutes + " minutes");
                }
                // Done with calculating Max Call Duration

                String getRate2 = String.valueOf(LinphoneActivity.instance().formatRate(getRate));

                String getRate3 = getRate2;

                if (getRate2.contains(".")) {
                    int first = getRate2.indexOf(".");
                    String finalValue = getRate2.substring(first);
                    if (finalValue.length() > 3) {
                        int second = getRate2.indexOf(".") + 3;
                        getRate3 = getRate2.substring(0, second);
                    }
                }


                // The home-currency price is added only when a home currency and todayCurrency are
                // both stored and the home currency is not usd in any case. The US rate is
                // multiplied by todayCurrency; for example, 300 times 0.02 gives 6.
                SharedPreferences preferences = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
                String home_currency_code = (preferences.getString("home_currency_code", DEFAULT));
                String todayCurrency = (preferences.getString("todayCurrency", DEFAULT));

                if (!home_currency_code.equals(DEFAULT) && !todayCurrency.equals(DEFAULT) && !home_currency_code.toLowerCase().equals("usd")) {
                    double OtherCurrencyRate = Double.parseDouble(todayCurrency) * getRate;
                    String getRate4 = String.valueOf(LinphoneActivity.instance().formatAmount(OtherCurrencyRate));
                    callRateTxt.setText("US$" + getRate + " (~" + home_currency_code + " " + getRate4 + ")");
                } else {
                    callRateTxt.setText("US$" + getRate + "/min");
                }

            }
        } catch (Exception e) {

        }
    }


    /**
     * Switches the screen from the country list to the rate view for the country in value and
     * value2. It sets the name and the rate checker, marks the active tab, sets the flag and shows
     * the rate panels. It also resets landlineIndex and mobileIndex, so it must run before the
     * minimum-rate chains start.
     */
    public void changeListViews(String mob_land_value, boolean isMobile) {
        coun_name.setText(value);
        coun_name_caps.setText(value);
        updateRateChecker();

        // On the first load for a country, the spinner shows and the four price fields are masked
        // until real values arrive.
        if (isMobile) {
            loadingProgress.setVisibility(View.VISIBLE);
            txt_landline_minutes.setText("****");
            txt_mobile_minutes.setText("****");
            txt_landline_from_value.setText("From $" + "****");
            txt_mobile_from_value.setText("From $" + "****");
        }
        // The chosen tab gets the default background and the others get the over background.
        // ratesTxt is hidden on the Sms tab.
        if (mob_land_value.equals("Mobile")) {

            mobile.setBackgroundResource(R.drawable.button_background_default_4);

            landline.setBackgroundResource(R.drawable.button_background_over_u5);
            sms.setBackgroundResource(R.drawable.button_background_over_u5);
            ratesTxt.setVisibility(View.VISIBLE);

        } else if (mob_land_value.equals("Landline")) {
            mobile.setBackgroundResource(R.drawable.button_background_over_u5);
            landline.setBackgroundResource(R.drawable.button_background_default_4);
            sms.setBackgroundResource(R.drawable.button_background_over_u5);
            ratesTxt.setVisibility(View.VISIBLE);

        } else if (mob_land_value.equals("Sms")) {
            mobile.setBackgroundResource(R.drawable.button_background_over_u5);
            landline.setBackgroundResource(R.drawable.button_background_over_u5);
            sms.setBackgroundResource(R.drawable.button_background_default_4);
            ratesTxt.setVisibility(View.GONE);

        }
        // The flag drawable is named after the lowercase ISO, such as fr. getIdentifier returns 0
        // when no such drawable exists.
        String mDrawableName = (value2.toLowerCase());
        int resID = getActivity().getResources().getIdentifier(mDrawableName,
                "drawable", getActivity().getPackageName());
        coun_flag.setBackgroundResource(resID);
        relativeLayout4.setVisibility(View.VISIBLE);

        sel_mob_lan.setVisibility(View.VISIBLE);
        country_name_flag.setVisibility(View.VISIBLE);

        relativeLayout1.setVisibility(View.GONE);

        listCountry12.setVisibility(View.GONE);
        landlineIndex = 0;
        mobileIndex = 0;

        relativeLayout4.setVisibility(View.GONE);
        layoutWithoutCurtxt.setVisibility(View.VISIBLE);
        // Shows the code chosen in the currency list, as set in con_curency by FinanceRateTask.
        currencyText.setText(" (" + con_curency.getText().toString() + ")");
    }


    /**
     * Shows the list only when it has rows and hide is show. Sms rows get a /sms suffix and other
     * rows /min, and the country name is passed to the adapter.
     */
    public void displayCallRates(List<CountryRate> mProductList2, String type, String hide) {
        if (mProductList2.size() > 0 && hide.equals("show")) {

            if (type.equals("Sms")) {
                adapter2 = new RateListAdapter(
                        getActivity(),
                        mProductList2, getActivity(), " /sms", coun_name.getText().toString());
            } else {
                adapter2 = new RateListAdapter(
                        getActivity(),
                        mProductList2, getActivity(), " /min", coun_name.getText().toString());
            }

            listview_rate.setVisibility(View.VISIBLE);
            listview_rate.setAdapter(adapter2);


        } else {
            listview_rate.setVisibility(View.GONE);
        }
    }


    /**
     * Loads the single SMS rate for the country under sms_rates. Like the tab loader, it first
     * removes the earlier tab and SMS listeners, so only the latest tab keeps updating the list.
     */
    public void getSmsRateFb(final String type, boolean isMobile) {
        changeListViews(type, isMobile);
        if (this.valueListenerReff2 != null)
            reff2.removeEventListener(this.valueListenerReff2);
        if (this.valueListenerReff4 != null)
            reff4.removeEventListener(this.valueListenerReff4);
        reff4 = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
        reff4 = reff4.child("full_rate_db/sms_rates/" + value2.toUpperCase());
        ValueEventListener valueListenerReff4 = (new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {


                if (dataSnapshot.exists()) {
                    try {
                        loadingProgress.setVisibility(View.GONE);
                        // A rate child gives one row labelled For any number. Without it, an empty
                        // list hides the rates.
                        if (dataSnapshot.child("rate").exists()) {
                            String rate = dataSnapshot.child("rate").getValue().toString();
                            CountryRate singleItem = new CountryRate(
                                    null, "For any number",
                                    rate);
                            mProductList = new ArrayList<CountryRate>();
                            mProductList.add(singleItem);


                            displayCallRates(mProductList, type, "show");
                        } else {
                            mProductList = new ArrayList<CountryRate>();
                            displayCallRates(mProductList, "Sms", "hide");
                        }

                    } catch (Exception e) {
                        loadingProgress.setVisibility(View.GONE);
                    }
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }


            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {


            }
        });
        reff4.addValueEventListener(valueListenerReff4);
        this.valueListenerReff4 = valueListenerReff4;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The navigation state is refreshed on every return to this screen, but only while the
        // activity exists.
        if (LinphoneActivity.isInstantiated())

            LinphoneActivity.instance().updateNavigationState();


    }

    private void updateRateChecker() {
        // Sets the header and the + dial code, then looks up the bare dial code. The rate shown
        // before any digits are typed is therefore the one stored under the dial code itself.
        headerCountry.setText("Check call rates for any " + value + " number");
        countryCode.setText("+" + getCountryDialCode());
        getFireBaseCallRate(getCountryDialCode());
    }

    private String getCountryDialCode() {
        // Scans the DialingCountryCode string array, whose entries are a dial code and an ISO
        // split by a comma, for the ISO in value2. For example, an entry 33,FR matches FR and
        // returns 33. The match is case-sensitive, and N/A is returned when nothing matches.
        String countryDialCode = "N/A";

        Resources resources = getActivity().getResources();
        String[] dialingCountryCodes = resources.getStringArray(R.array.DialingCountryCode);

        for (int i = 0; i < dialingCountryCodes.length; i++) {
            String[] contryDialCode = dialingCountryCodes[i].split(",");
            if ((contryDialCode[1].trim()).equals(value2.trim())) {
                countryDialCode = contryDialCode[0];
                break;
            }
        }
        return countryDialCode;
    }

    /**
     * Looks up the rate for a dialled number under all_call_rates, using the number's digits as
     * the key. The earlier lookup listener is removed first, so only the latest text updates the
     * rate panel.
     */
    public void getFireBaseCallRate(String numberText) {

        if (this.valueListenerReff5 != null)
            reff5.removeEventListener(this.valueListenerReff5);
        if (numberText.length() > 0) {
            String number = numberText;
            // Non-digits are removed, then one leading prefix: 011, else 00, else a single 0. For
            // example, +33 6 12 gives 33612, 0033612 gives 33612 and 0612 gives 612.
            String entryText = number.replaceAll("\\D+", "");
            if (entryText.length() > 3 && entryText.substring(0, 3).equals("011")) {
                entryText = entryText.replaceFirst(entryText.substring(0, 3), "");
            } else if (entryText.length() > 2 && entryText.substring(0, 2).equals("00")) {
                entryText = entryText.replaceFirst(entryText.substring(0, 2), "");
            } else if (entryText.length() > 0 && entryText.substring(0, 1).equals("0")) {
                entryText = entryText.substring(1, entryText.length());
            }

            // The panel shows only when the user has typed digits of their own, not for the dial
            // code alone.
            if (enterNumber.getText().toString().isEmpty())
                rateDetails.setVisibility(View.GONE);
            else
                rateDetails.setVisibility(View.VISIBLE);

            reff5 = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
            reff5 = reff5.child("full_rate_db/all_call_rates/" + entryText);
            ValueEventListener valueListenerReff5 = (new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {

                        checkCallRates(dataSnapshot);
                    }


                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {


                }
            });
            reff5.addValueEventListener(valueListenerReff5);
            this.valueListenerReff5 = valueListenerReff5;
        } else {
            // Empty text resets the panel to its placeholders without any read.
            rateDetails.setVisibility(View.GONE);
            callRateTxt.setText("USD xxx/min");
            maxTalkTime.setText("xxx minutes");
        }

    }


    /**
     * Finds the country's landline groups the same way the tab loader does for Landline, then
     * starts a chain that fills rateListLandline for the price buttons. When no group matches, the
     * $10 button is selected and the landline line shows 0.
     */
    public void getLandlineMinimumRate() {
        refLandLineUniqueRate = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
        refLandLineUniqueRate = refLandLineUniqueRate.child("full_rate_db/all_unique_rates/" + value2.toUpperCase());
        ValueEventListener valueEventListenerLandlineUniqueRate = (new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {

                        ArrayList<String> prefixList = new ArrayList<String>();
                        ArrayList<String> namePrefixList = new ArrayList<String>();

                        for (DataSnapshot accountNodes : dataSnapshot.getChildren()) {
                            String nodekey = accountNodes.getKey();
                            if (nodekey.contains("Landline") || nodekey.toLowerCase().contains("all other numbers") || nodekey.toLowerCase().contains("all number")) {

                                prefixList.add(dataSnapshot.child(nodekey + "/prefix").getValue().toString());
                                namePrefixList.add(nodekey);
                            }
                        }

                        if (prefixList.size() > 0) {
                            rateListLandline = new ArrayList<CountryRate>();
                            getLandLineRateFromFirebase(prefixList, namePrefixList, "Landline");
                        } else {
                            rateListLandline = new ArrayList<CountryRate>();

                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119CEC"));
                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#FFFFFF"));
                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119CEC"));
                            changeUIValues(10, rateListLandline, "L");

                        }
                    } catch (Exception e) {

                    }
                }
            }


            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });
        refLandLineUniqueRate.addValueEventListener(valueEventListenerLandlineUniqueRate);


        this.valueEventListenerLandlineUniqueRate = valueEventListenerLandlineUniqueRate;
    }

    /**
     * Chained read like getRateFromFirebase, but counted by landlineIndex, which must be 0 at the
     * start. Each reply appends one row and moves the index forward. When every prefix has a row,
     * the $10 button is selected and the landline line is filled for 10 dollars; for example, a
     * lowest rate of 0.04 gives 250 minutes.
     */
    public void getLandLineRateFromFirebase(final ArrayList<String> prefixList, final ArrayList<String> namePrefixList, final String mobileOrLandline) {

        refLandLineAllCallRates = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
        refLandLineAllCallRates = refLandLineAllCallRates.child("full_rate_db/all_call_rates/" + prefixList.get(landlineIndex));
        ValueEventListener valueEventListenerLandLineAllCallRates = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        String rate = dataSnapshot.child("rate").getValue().toString().toLowerCase();

                        CountryRate singleItem = new CountryRate(
                                null, namePrefixList.get(landlineIndex),
                                rate);

                        rateListLandline.add(singleItem);
                        landlineIndex++;

                        if (prefixList.size() == rateListLandline.size()) {

                            double cal_value = minimumRateValue(rateListLandline);
                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119CEC"));
                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#FFFFFF"));
                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119CEC"));
                            changeUIValues(10, rateListLandline, "L");

                        } else
                            getLandLineRateFromFirebase(prefixList, namePrefixList, mobileOrLandline);

                    } catch (Exception e) {
                    }

                }
            }

            // Called when the read was cancelled or failed.
            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };
        refLandLineAllCallRates.addValueEventListener(valueEventListenerLandLineAllCallRates);


        this.valueEventListenerLandLineAllCallRates = valueEventListenerLandLineAllCallRates;
    }

    // Function to get Mobile mimimum rate
    public void getMobileMinimumRate() {
        // Mobile counterpart of getLandlineMinimumRate. Groups whose key contains Mobile, or one
        // of the all-numbers keys, feed the chain that fills rateListMobile.
        refMobileUniqueRate = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
        refMobileUniqueRate = refMobileUniqueRate.child("full_rate_db/all_unique_rates/" + value2.toUpperCase());

        ValueEventListener valueEventListenerMobileUniqueRate = (new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {

                        ArrayList<String> prefixList = new ArrayList<String>();
                        ArrayList<String> namePrefixList = new ArrayList<String>();

                        for (DataSnapshot accountNodes : dataSnapshot.getChildren()) {
                            String nodekey = accountNodes.getKey();
                            if (nodekey.contains("Mobile") || nodekey.toLowerCase().contains("all other numbers") || nodekey.toLowerCase().contains("all number")) {

                                prefixList.add(dataSnapshot.child(nodekey + "/prefix").getValue().toString());
                                namePrefixList.add(nodekey);
                            }
                        }

                        if (prefixList.size() > 0) {
                            rateListMobile = new ArrayList<CountryRate>();
                            getMobileRateFromFirebase(prefixList, namePrefixList, "Mobile");
                        } else {
                            rateListMobile = new ArrayList<CountryRate>();


                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119CEC"));
                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#FFFFFF"));
                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119CEC"));
                            changeUIValues(10, rateListMobile, "M");
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        });
        refMobileUniqueRate.addValueEventListener(valueEventListenerMobileUniqueRate);
        this.valueEventListenerMobileUniqueRate = valueEventListenerMobileUniqueRate;
    }

    // Function to Get Mobile Rates from All Call Rates region on Firebase DB
    public void getMobileRateFromFirebase(final ArrayList<String> prefixList, final ArrayList<String> namePrefixList, final String mobileOrLandline) {
        // One step of the mobile chain, counted by mobileIndex. The chain ends by selecting the
        // $10 button and filling the mobile line for 10 dollars.
        refMobileAllCallRates = FirebaseDatabase.getInstance("https://pricing-db.example").getReference();
        refMobileAllCallRates = refMobileAllCallRates.child("full_rate_db/all_call_rates/" + prefixList.get(mobileIndex));

        ValueEventListener valueEventListenerMobileAllCallRates = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {

                        String rate = dataSnapshot.child("rate").getValue().toString().toLowerCase();

                        CountryRate singleItem = new CountryRate(
                                null, namePrefixList.get(mobileIndex),
                                rate);

                        rateListMobile.add(singleItem);
                        mobileIndex++;

                        if (prefixList.size() == rateListMobile.size()) {

                            double cal_value = minimumRateValue(rateListMobile);

                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119CEC"));
                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#FFFFFF"));
                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119CEC"));
                            changeUIValues(10, rateListMobile, "M");

                        } else
                            getMobileRateFromFirebase(prefixList, namePrefixList, mobileOrLandline);

                    } catch (Exception e) {

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };
        refMobileAllCallRates.addValueEventListener(valueEventListenerMobileAllCallRates);
        this.valueEventListenerMobileAllCallRates = valueEventListenerMobileAllCallRates;
    }

    // Remove Firebase Listeners
    @Override
    public void onDestroy() {
        // Each stored listener is removed from the reference it was added to. A field that is
        // still null means that read never started.
        super.onDestroy();

        if (valueListenerCountryRate != null)
            refCountryRate.removeEventListener(valueListenerCountryRate);
        if (valueListenerReff5 != null)
            reff5.removeEventListener(valueListenerReff5);
        if (valueListenerReff1 != null)
            reff1.removeEventListener(valueListenerReff1);
        if (valueListenerReff2 != null)
            reff2.removeEventListener(valueListenerReff2);
        if (valueListenerReff4 != null)
            reff4.removeEventListener(valueListenerReff4);
        if (valueListenerReff3 != null)
            reff3.removeEventListener(valueListenerReff3);

        if (valueEventListenerLandlineUniqueRate != null)
            refLandLineUniqueRate.removeEventListener(valueEventListenerLandlineUniqueRate);
        if (valueEventListenerLandLineAllCallRates != null)
            refLandLineAllCallRates.removeEventListener(valueEventListenerLandLineAllCallRates);
        if (valueEventListenerMobileAllCallRates != null)
            refMobileAllCallRates.removeEventListener(valueEventListenerMobileAllCallRates);
        if (valueEventListenerMobileUniqueRate != null)
            refMobileUniqueRate.removeEventListener(valueEventListenerMobileUniqueRate);
    }

    /**
     * Builds the currency choices and shows them in place of the country list. The three fixed
     * codes come first. The home pair is added unless it is one of them, and the stored country
     * pair is added when it differs from the home pair and is a real code. For example, IN with
     * INR, and the same pair stored, gives USD, GBP, EUR, ININR.
     */
    public void setCurrencyList(String country_iso, String home_currency, Context context) {
        arraucurrncy = new ArrayList<String>();
        arraucurrncy.clear();
        arraucurrncy.add("USD");
        arraucurrncy.add("GBP");
        arraucurrncy.add("EUR");

        if (!home_currency.equals("USD") && !home_currency.equals("GBP") && !home_currency.equals("EUR")) {
            arraucurrncy.add(country_iso + home_currency);
        }

        SharedPreferences preferences = context.getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);


        String country_iso2 = (preferences.getString("country", DEFAULT));
        String country_currency_code = (preferences.getString("country_currency_code", DEFAULT));


        if (!country_currency_code.equals(DEFAULT)) {

            if (!(country_iso2 + country_currency_code).equals(country_iso + home_currency)) {
                if (!(country_currency_code.equals("not updated")) && !(country_currency_code.equals(""))
                        && !country_currency_code.equals("USD") && !country_currency_code.equals("GBP")
                        && !country_currency_code.equals("EUR")) {

                    arraucurrncy.add(country_iso2 + country_currency_code);

                }
            }
        }


        CurrencyListAdapter currencyListAdapter = new CurrencyListAdapter(context, android.R.layout.simple_list_item_1, R.id.custTxtView, arraucurrncy);
        listcurency.setAdapter(currencyListAdapter);

        // Only the currency list stays visible, and the chain counters are reset.
        relativeLayout4.setVisibility(View.GONE);
        relativeLayout1.setVisibility(View.GONE);
        layoutWithoutCurtxt.setVisibility(View.VISIBLE);
        listcurency.setVisibility(View.VISIBLE);
        listCountry12.setVisibility(View.GONE);
        landlineIndex = 0;
        mobileIndex = 0;
    }

    /**
     * Same filtering as the anonymous listener on search_view. Returning false keeps the default
     * handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Rows for the currency list. The first three positions get fixed flag images; later entries
     * show their currency code with a flag named after the lowercase two-letter ISO prefix, so
     * ININR shows INR with the drawable in. Each row is inflated anew from custom_setting_list.
     */
    private class CurrencyListAdapter extends ArrayAdapter<String> {
        ArrayList<String> model = new ArrayList<String>();

        public CurrencyListAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
            model = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row2 = inflater.inflate(R.layout.custom_setting_list, parent, false);
            ImageView picture = (ImageView) row2.findViewById(R.id.customImages);
            TextView txt = (TextView) row2.findViewById(R.id.custTxtView);

            if (position == 0) {

                txt.setText(model.get(position));
                picture.setImageResource(R.drawable.us);


            } else if (position == 1) {

                txt.setText(model.get(position));
                picture.setImageResource(R.drawable.gb);


            } else if (position == 2) {

                txt.setText(model.get(position));
                picture.setImageResource(R.drawable.eu);


            } else {
                final String check_Cun = model.get(position).substring(0, 2);
                final String localCUrn = model.get(position);

                String mDrawableName1 = check_Cun.replaceAll(" ", "%20").toLowerCase();

                txt.setText(localCUrn.substring(2));


                Resources res = getActivity().getResources();

                int resID2 = res.getIdentifier(mDrawableName1, "drawable", getActivity().getPackageName());


                picture.setImageResource(resID2);

            }


            return row2;
        }

    }

    private void hideKeyboard() {
        // Toggles the soft keyboard through InputMethodManager, but only while an input method is
        // active.
        Context context = getActivity();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
