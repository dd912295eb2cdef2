/*
 * Shows per-country call and SMS rates read from a Firebase Realtime Database, and lets the user
 * choose a currency from a list. onCreateView binds the views and subscribes to
 * full_rate_db/minimum_rate to fill the country list. Tapping a country stores its name and ISO
 * code in value and value2, then starts three listener chains: one fills the visible rate list,
 * and two collect landline and mobile rates to show how many minutes a $5, $10 or $25 amount buys.
 * Each chain reads all_unique_rates/<ISO> to pick entry keys and prefixes, then reads
 * all_call_rates/<prefix> one prefix at a time, with index, landlineIndex or mobileIndex as a
 * shared cursor. Choosing a currency runs CurrencyFetchTask, which stores the fetched value in
 * shared preferences and returns to the country list, and listeners are kept in fields so
 * onDestroy can detach them.
 */
package org.lanvolia.signin_signup.rates_login;

import app.rates.RateListAdapter;

import org.lanvolia.rates_lanvolia_fb.CustomeAdapter_Firebase;

import app.rates.CountryRate;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import app.styles.CountryItem;
import app.styles.LoadingDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiClient;

import org.json.JSONObject;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.utils.ListViewUtils;

/**
 * Acts as its own click listener for every tappable view bound in onCreateView, and onClick tells
 * them apart by view id.
 */
@Keep
public class All_Rate_Firebase extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    /**
     * Cursor into the prefix list for the rate-list chain run by getRateFromFirebase; it is set
     * back to 0 before each new chain starts, on a country tap and on the Mobile, Landline and Sms
     * buttons.
     */
    int index = 0;
    /**
     * Listeners registered on reff1 to reff4, kept so detachRateChain and onDestroy can remove
     * them; each getter call overwrites its field with the newest listener.
     */
    ValueEventListener valueListenerReff1;
    ValueEventListener valueListenerReff2;
    ValueEventListener valueListenerReff3;
    ValueEventListener valueListenerReff4;
    DatabaseReference reff2;
    DatabaseReference reff3;
    DatabaseReference reff4;
    /**
     * Listener on refMobileUniqueRate, removed in onDestroy when set.
     */
    ValueEventListener valueEventListenerMobileUniqueRate;

    /**
     * Rates gathered for the visible rate list; a new list is made at the start of each chain, and
     * its size is compared with the prefix list to tell when every prefix has reported.
     */
    private List<CountryRate> mProductList;
    /**
     * Loading dialog made for each currency choice; CurrencyFetchTask shows it in onPreExecute and
     * dismisses it on every outcome of onPostExecute.
     */
    LoadingDialog pbh;
    TextView backToRate;
    private RateListAdapter adapter2;
    TextView hederTopic, coun_name, backTorate2, coun_name_caps, currencyText, txt_mobile_minutes, txt_mobile_from_value, txt_landline_minutes, txt_landline_from_value;
    ListView listview_rate;
    TextView con_curency;
    /**
     * Country entries built from full_rate_db/minimum_rate; every rebuild of the country adapter
     * reads from this list.
     */
    ArrayList<CountryItem> countrylist;
    /**
     * Name and ISO code of the tapped country; value2 builds every per-country database path and,
     * lowercased, the flag drawable name.
     */
    String value, value2;
    View currncylayout_search, currncylayout, sel_mob_lan, country_name_flag, gap1, gap2, relativeLayout1,
            relativeLayout4, layoutWithoutCurtxt;
    TextView textView16, coun_flag, mobile, landline, sms, txtYourBalance, balanceInfo, infoTxt;
    CustomeAdapter_Firebase adapter;
    /**
     * Fallback returned by the shared-preference reads when a key is absent.
     */
    static public final String DEFAULT = "N/A";

    private SearchView search_view;
    ImageView conSearchIcon;
    public CurrencyFetchTask gca;
    ListView listCountry12, listcurency;
    boolean isNewPaymentUI;
    /**
     * Currency codes shown in listcurency, in the order setCurrencyList adds them; the item click
     * looks up the tapped position here.
     */
    ArrayList<String> arraucurrncy;
    /**
     * Symbol for the chosen currency, or "local" for the fourth entry; CurrencyFetchTask writes it
     * to preferences as LocalCoun.
     */
    String disCents = "cents", getValuesForCun, newisoRate;
    Button btnAddCredits;
    DatabaseReference reff1, refMobileUniqueRate, refMobileAllCallRates, refLandLineUniqueRate, refLandLineAllCallRates;
    ValueEventListener valueEventListenerLandlineUniqueRate;
    ValueEventListener valueEventListenerLandLineAllCallRates;
    ValueEventListener valueEventListenerMobileAllCallRates;
    /**
     * Toggle for the 5, 10 and 25 amounts; the selected one gets a filled background with white
     * text, the others a border with blue text.
     */
    TextView txtDollar_5, txtDollar_10, txtDollar_25;
    LottieAnimationView loadingProgress;

    String user_uname = "";
    /**
     * Cursors for the landline and mobile minute chains; they are reset by changeListViews when
     * loading is shown, by the backTorate2 tap and by setCurrencyList.
     */
    int landlineIndex = 0, mobileIndex = 0;
    /**
     * Rates collected by the minute chains; they stay null until the first unique-rate snapshot
     * arrives, and minimumRateValue treats a null list like an empty one.
     */
    List<CountryRate> rateListLandline, rateListMobile;

    /**
     * Only records the flag; all view state is built in onCreateView.
     */
    public All_Rate_Firebase(boolean isNewPaymentUI) {
        this.isNewPaymentUI = isNewPaymentUI;
    }

    /**
     * No-argument constructor, which the framework needs to recreate the fragment.
     */
    public All_Rate_Firebase() {
    }

    /**
     * Switches the screen from the country list to the rate view of the chosen country and marks
     * the Mobile, Landline or Sms button as selected. usingType must be exactly one of those three
     * strings, or the buttons keep their old backgrounds. When canShowLoading is true, as on the
     * first load after a country tap, it shows the spinner, masks the minute and price fields with
     * asterisks and resets both minute cursors; the button taps pass false, so the figures already
     * shown stay.
     */
    public void changeListViews(String usingType, boolean canShowLoading) {
        coun_name.setText(value);
        coun_name_caps.setText(value);

        if (canShowLoading) {
            loadingProgress.setVisibility(View.VISIBLE);

            txt_landline_minutes.setText("****");
            txt_mobile_minutes.setText("****");
            txt_landline_from_value.setText("From $****");
            txt_mobile_from_value.setText("From $****");
        }
        if (usingType.equals("Mobile")) {
            mobile.setBackgroundResource(R.drawable.button_background_default_4);
            landline.setBackgroundResource(R.drawable.button_background_over_u5);
            sms.setBackgroundResource(R.drawable.button_background_over_u5);
        } else if (usingType.equals("Landline")) {
            mobile.setBackgroundResource(R.drawable.button_background_over_u5);
            landline.setBackgroundResource(R.drawable.button_background_default_4);
            sms.setBackgroundResource(R.drawable.button_background_over_u5);
        } else if (usingType.equals("Sms")) {
            mobile.setBackgroundResource(R.drawable.button_background_over_u5);
            landline.setBackgroundResource(R.drawable.button_background_over_u5);
            sms.setBackgroundResource(R.drawable.button_background_default_4);
        }

        // Finds the flag drawable named after the lowercased ISO code; getIdentifier returns 0
        // when no drawable has that name.
        int resId = getActivity().getResources()
                .getIdentifier(value2.toLowerCase(), "drawable", getActivity().getPackageName());
        coun_flag.setBackgroundResource(resId);

        // relativeLayout4 is shown here and hidden again a few steps below, so it ends up hidden.
        relativeLayout4.setVisibility(View.VISIBLE);
        sel_mob_lan.setVisibility(View.VISIBLE);
        country_name_flag.setVisibility(View.VISIBLE);
        relativeLayout1.setVisibility(View.GONE);
        listCountry12.setVisibility(View.GONE);

        if (canShowLoading) {
            landlineIndex = 0;
            mobileIndex = 0;
        }

        relativeLayout4.setVisibility(View.GONE);
        layoutWithoutCurtxt.setVisibility(View.VISIBLE);
        // Appends the current currency label in brackets, for example " (USD)" after a USD fetch
        // has set con_curency.
        currencyText.setText(" (" + con_curency.getText().toString() + ")");
    }

    /**
     * Shows how many whole minutes ammount dollars buys at the cheapest rate in filteredRateList,
     * and that rate as "From $...", in the mobile fields when deviceType is "M" and in the
     * landline fields for any other value. Example: ammount 10 and a minimum rate of 0.023 give
     * (int)(10 / 0.023) = 434 minutes.
     */
    public void changeUIValues(int ammount, List<CountryRate> filteredRateList, String deviceType) {
        double getCurrentLandlineRate = minimumRateValue(filteredRateList);
        int totalMinutes;
        // The check compares the double's string form; Double.toString of 9999.9999 gives
        // "9999.9999", so the match works.
        String rateValue = "" + getCurrentLandlineRate;
        // 9999.9999 is the value minimumRateValue returns when no usable rate was found
        if (rateValue.equals("9999.9999")) {
            getCurrentLandlineRate = 0.0;
            totalMinutes = 0;
        } else {
            // The cast truncates toward zero, so 434.78 becomes 434; a rate of exactly 0 divides
            // to Infinity, which the cast turns into Integer.MAX_VALUE.
            totalMinutes = (int) (ammount / getCurrentLandlineRate);
        }

        if (deviceType.equals("M")) {
            txt_mobile_minutes.setText("" + totalMinutes);
            txt_mobile_from_value.setText("From $" +
                    AssistantActivity.getInstance().formatRate(getCurrentLandlineRate));
        } else {
            txt_landline_minutes.setText("" + totalMinutes);
            txt_landline_from_value.setText("From $" +
                    AssistantActivity.getInstance().formatRate(getCurrentLandlineRate));
        }
    }

    /**
     * Shows firstRateSet in listview_rate with a per-minute suffix, or a per-message one for
     * "Sms", only when the list is non-empty and postVal is "show"; otherwise it hides the list.
     * The country name comes from coun_name, which changeListViews has already set.
     */
    public void displayCallRates(List<CountryRate> firstRateSet, String usingType, String postVal) {
        if (firstRateSet.size() > 0 && postVal.equals("show")) {
            if (usingType.equals("Sms")) {
                adapter2 = new RateListAdapter(getActivity(), firstRateSet, getActivity(), " /sms", coun_name.getText().toString());
            } else {
                adapter2 = new RateListAdapter(getActivity(), firstRateSet, getActivity(), " /min", coun_name.getText().toString());
            }
            listview_rate.setVisibility(View.VISIBLE);
            listview_rate.setAdapter(adapter2);
        } else {
            listview_rate.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the rate under all_call_rates for prefix[landlineIndex], adds it to rateListLandline
     * with its description, moves landlineIndex on and calls itself for the next prefix until the
     * list holds one rate per prefix. Then it selects the $10 button and draws the landline
     * minutes for $10. Example: prefixes [p1, p2] make two reads, and after the second, size 2
     * equals 2 and the figures are drawn. rateListLandline must already exist, as
     * getLandlineMinimumRate makes it.
     */
    public void getLandLineRateFromFirebase(ArrayList<String> prefix, ArrayList<String> numbeDesc,
                                            String usingDeviceType) {

        refLandLineAllCallRates = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        // The path uses the cursor at call time, so each recursive call listens on the next
        // prefix.
        refLandLineAllCallRates = refLandLineAllCallRates.child("full_rate_db/all_call_rates/" + prefix.get(landlineIndex));
        valueEventListenerLandLineAllCallRates = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        // A missing rate child makes getValue() return null and toString throw;
                        // the empty catch swallows it and no further prefix is requested.
                        String getRate = dataSnapshot.child("rate").getValue().toString().toLowerCase();
                        // The description is read at the cursor before it moves on, so it matches
                        // the prefix that was queried.
                        CountryRate countryRate = new CountryRate(null, numbeDesc.get(landlineIndex), getRate);
                        rateListLandline.add(countryRate);

                        ++landlineIndex;
                        if (prefix.size() == rateListLandline.size()) {
                            (All_Rate_Firebase.this).minimumRateValue(rateListLandline);
                            // Selects $10 to match the amount passed to changeUIValues just below.
                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119cec"));

                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#ffffff"));

                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119cec"));
                            (All_Rate_Firebase.this).changeUIValues(10, rateListLandline, "L");
                        } else {
                            (All_Rate_Firebase.this).getLandLineRateFromFirebase(prefix, numbeDesc, usingDeviceType);
                        }
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // addValueEventListener keeps firing on every later change at this path, not only once;
        // the field holds the newest listener so onDestroy can remove it.
        refLandLineAllCallRates.addValueEventListener(valueEventListenerLandLineAllCallRates);
    }

    /**
     * Reads the country's entries under all_unique_rates/<ISO> and keeps those whose key contains
     * "Landline" (case-sensitive) or, ignoring case, "all other numbers" or "all number",
     * collecting each entry's prefix and key. With at least one match it starts the landline rate
     * chain; with none it still selects $10 and calls changeUIValues on an empty list, which shows
     * 0 minutes and a rate of 0.
     */
    public void getLandlineMinimumRate() {
        refLandLineUniqueRate = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        refLandLineUniqueRate = refLandLineUniqueRate.child("full_rate_db/all_unique_rates/" + value2.toUpperCase());
        valueEventListenerLandlineUniqueRate = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        ArrayList<String> prefix = new ArrayList<>();
                        ArrayList<String> numbeDesc = new ArrayList<>();

                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            String key = child.getKey();
                            if (key.contains("Landline") || key.toLowerCase().contains("all other numbers")
                                    || key.toLowerCase().contains("all number")) {
                                // The prefix is read through the parent snapshot by key path; it
                                // reaches the same node as child would.
                                prefix.add(dataSnapshot.child(key + "/prefix").getValue().toString());
                                numbeDesc.add(key);
                            }
                        }
                        if (prefix.size() > 0) {
                            // A new list each time the snapshot arrives, so the size check in the
                            // chain counts only this round's rates.
                            rateListLandline = new ArrayList<>();
                            (All_Rate_Firebase.this).getLandLineRateFromFirebase(prefix, numbeDesc, "Landline");
                        } else {
                            rateListLandline = new ArrayList<>();
                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119cec"));
                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#ffffff"));
                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119cec"));
                            (All_Rate_Firebase.this).changeUIValues(10, rateListLandline, "L");
                        }
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        refLandLineUniqueRate.addValueEventListener(valueEventListenerLandlineUniqueRate);
    }

    /**
     * Works like getLandlineMinimumRate on the same database node, but keeps keys containing
     * "Mobile", fills rateListMobile and draws the mobile minutes.
     */
    public void getMobileMinimumRate() {
        refMobileUniqueRate = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        refMobileUniqueRate = refMobileUniqueRate.child("full_rate_db/all_unique_rates/" + value2.toUpperCase());
        valueEventListenerMobileUniqueRate = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        ArrayList<String> prefix = new ArrayList<>();
                        ArrayList<String> numbeDesc = new ArrayList<>();

                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            String key = child.getKey();
                            if (key.contains("Mobile") || key.toLowerCase().contains("all other numbers")
                                    || key.toLowerCase().contains("all number")) {
                                prefix.add(dataSnapshot.child(key + "/prefix").getValue().toString());
                                numbeDesc.add(key);
                            }
                        }
                        if (prefix.size() > 0) {
                            rateListMobile = new ArrayList<>();
                            (All_Rate_Firebase.this).getMobileRateFromFirebase(prefix, numbeDesc, "Mobile");
                        } else {
                            rateListMobile = new ArrayList<>();
                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119cec"));
                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#ffffff"));
                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119cec"));
                            (All_Rate_Firebase.this).changeUIValues(10, rateListMobile, "M");
                        }
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        refMobileUniqueRate.addValueEventListener(valueEventListenerMobileUniqueRate);
    }

    /**
     * Mobile counterpart of getLandLineRateFromFirebase: it steps mobileIndex through the
     * prefixes, fills rateListMobile and, once every prefix has reported, selects $10 and draws
     * the mobile minutes.
     */
    public void getMobileRateFromFirebase(ArrayList<String> prefix, ArrayList<String> numbeDesc,
                                          String usingDeviceType) {

        refMobileAllCallRates = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        refMobileAllCallRates = refMobileAllCallRates.child("full_rate_db/all_call_rates/" + prefix.get(mobileIndex));
        valueEventListenerMobileAllCallRates = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        String getRate = dataSnapshot.child("rate").getValue().toString().toLowerCase();
                        CountryRate countryRate = new CountryRate(null, numbeDesc.get(mobileIndex), getRate);
                        rateListMobile.add(countryRate);

                        ++mobileIndex;
                        if (prefix.size() == rateListMobile.size()) {
                            (All_Rate_Firebase.this).minimumRateValue(rateListMobile);
                            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
                            txtDollar_5.setTextColor(Color.parseColor("#119cec"));

                            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
                            txtDollar_10.setTextColor(Color.parseColor("#ffffff"));

                            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
                            txtDollar_25.setTextColor(Color.parseColor("#119cec"));
                            (All_Rate_Firebase.this).changeUIValues(10, rateListMobile, "M");
                        } else {
                            (All_Rate_Firebase.this).getMobileRateFromFirebase(prefix, numbeDesc, usingDeviceType);
                        }
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        refMobileAllCallRates.addValueEventListener(valueEventListenerMobileAllCallRates);
    }

    /**
     * Switches the view to usingDeviceType, then reads all_unique_rates/<ISO> and keeps entries
     * whose key contains usingDeviceType ("Mobile" or "Landline") or one of the catch-all phrases.
     * A match starts getRateFromFirebase with a new mProductList, and no match hides the rate
     * list. For "Sms" the snapshot is not used; getSmsRateFb loads SMS rates.
     */
    public void getNumberDescriptionFB(String usingDeviceType, boolean canShowLoading) {
        changeListViews(usingDeviceType, canShowLoading);
        reff2 = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        reff2 = reff2.child("full_rate_db/all_unique_rates/" + value2.toUpperCase());
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        ArrayList<String> prefix = new ArrayList<>();
                        ArrayList<String> numbeDesc = new ArrayList<>();

                        if (!usingDeviceType.equals("Sms")) {
                            // The spinner hides as soon as the key list arrives, before the
                            // per-prefix rates load.
                            loadingProgress.setVisibility(View.GONE);
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                String key = child.getKey();
                                if (key.contains(usingDeviceType) || key.toLowerCase().contains("all other numbers")
                                        || key.toLowerCase().contains("all number")) {

                                    prefix.add(dataSnapshot.child(key + "/prefix").getValue().toString());
                                    numbeDesc.add(key);
                                }
                            }
                            if (prefix.size() > 0) {
                                mProductList = new ArrayList<>();
                                getRateFromFirebase(prefix, numbeDesc, usingDeviceType);
                            } else {
                                mProductList = new ArrayList<>();
                                displayCallRates(mProductList, usingDeviceType, "hide");
                            }
                        }
                    } catch (Exception ignored) {
                        // On any failure, such as an entry without a prefix child, the spinner is
                        // still hidden.
                        loadingProgress.setVisibility(View.GONE);
                    }
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        reff2.addValueEventListener(valueEventListener);
        // Stored so detachRateChain can remove it before another type is chosen.
        valueListenerReff2 = valueEventListener;
    }

    /**
     * Loads the rates for the visible list one prefix at a time, moving index on and adding to
     * mProductList, and shows the list once it holds one entry per prefix. Example: three Mobile
     * prefixes give three reads in sequence and one displayCallRates call. index must be 0 and
     * mProductList new when the chain starts; the onClick branches and the country tap reset
     * index, and getNumberDescriptionFB makes the list.
     */
    public void getRateFromFirebase(ArrayList<String> prefix, ArrayList<String> numbeDesc,
                                    String usingDeviceType) {

        reff3 = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        reff3 = reff3.child("full_rate_db/all_call_rates/" + prefix.get(index));
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        String getRate = dataSnapshot.child("rate").getValue().toString().toLowerCase();
                        CountryRate countryRate = new CountryRate(null, numbeDesc.get(index), getRate);
                        mProductList.add(countryRate);

                        ++index;
                        if (prefix.size() == mProductList.size()) {
                            displayCallRates(mProductList, usingDeviceType, "show");
                        } else {
                            getRateFromFirebase(prefix, numbeDesc, usingDeviceType);
                        }
                    } catch (Exception ignored) {

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        reff3.addValueEventListener(valueEventListener);
        // Each link overwrites this field, so it holds the listener of the most recent prefix
        // read.
        valueListenerReff3 = valueEventListener;
    }

    /**
     * Switches the view to Sms and reads sms_rates/<ISO>; a rate child becomes a single "For any
     * number" row, and without one the list is hidden. The spinner is hidden whether the node is
     * missing, lacks a rate or fails to parse.
     */
    public void getSmsRateFb(String usingType, boolean canShowLoading) {
        changeListViews(usingType, canShowLoading);
        reff4 = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        reff4 = reff4.child("full_rate_db/sms_rates/" + value2.toUpperCase());
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        loadingProgress.setVisibility(View.GONE);
                        if (dataSnapshot.child("rate").exists()) {
                            // Unlike the call rates, the SMS rate text is not lowercased.
                            String getRate = dataSnapshot.child("rate").getValue().toString();
                            CountryRate countryRate = new CountryRate(null, "For any number", getRate);
                            mProductList = new ArrayList<>();
                            mProductList.add(countryRate);
                            displayCallRates(mProductList, usingType, "show");
                        } else {
                            mProductList = new ArrayList<>();
                            displayCallRates(mProductList, "Sms", "hide");
                        }
                    } catch (Exception ignored) {
                        loadingProgress.setVisibility(View.GONE);
                    }
                } else {
                    loadingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        reff4.addValueEventListener(valueEventListener);
        valueListenerReff4 = valueEventListener;
    }

    /**
     * Returns the smallest rate in call_rates by parsing each item's getNiceName() text as a
     * BigDecimal, so decimal strings compare exactly; items whose text is "-1" are skipped. A null
     * or empty list, or one where every item is skipped, returns the starting 9999.9999. Example:
     * "0.05", "-1" and "0.023" give 0.023. Text that is not a number makes the BigDecimal
     * constructor throw NumberFormatException to the caller.
     */
    public double minimumRateValue(List<CountryRate> call_rates) {
        BigDecimal minimum = new BigDecimal("9999.9999");
        if (call_rates != null) {
            for (CountryRate call_rate : call_rates) {
                if (!call_rate.equals("") && !call_rate.getNiceName().equals("-1")) {
                    BigDecimal newValue = new BigDecimal(call_rate.getNiceName());
                    minimum = newValue.min(minimum);
                }
            }
        }
        // The double is made from the BigDecimal's string form, for example "0.023".
        return Double.parseDouble(minimum + "");
    }

    /**
     * Removes the stored rate-list listeners, the unique-rate read and the newest per-prefix read,
     * before a Mobile, Landline or Sms tap starts a new chain, so an old snapshot cannot add to
     * the fresh mProductList. The SMS listener and the two minute chains stay attached.
     */
    private void detachRateChain() {
        if (valueListenerReff2 != null) {
            reff2.removeEventListener(valueListenerReff2);
        }
        if (valueListenerReff3 != null) {
            reff3.removeEventListener(valueListenerReff3);
        }
    }

    /**
     * Handles every click registered in onCreateView. backTorate2 and backToRate return to the
     * country list; conSearchIcon opens the search box; currncylayout opens the currency list;
     * Mobile, Landline and Sms reload the rate list without the loading mask; the three amount
     * buttons recompute both minute figures and move the selection; textView16 and btn_add_credits
     * open sign-up.
     */
    @Override
    public void onClick(View v) {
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

            // Resets the minute cursors so the next country tap starts both chains at the first
            // prefix.
            landlineIndex = 0;
            mobileIndex = 0;
        } else if (v.getId() == R.id.conSearchIcon) {
            currncylayout_search.setVisibility(View.GONE);
            relativeLayout1.setVisibility(View.GONE);

            relativeLayout4.setVisibility(View.VISIBLE);
            // Clears any earlier query, then expands the search view and gives it focus so typing
            // can start at once.
            search_view.setQuery("", false);
            search_view.performClick();
            search_view.requestFocus();
            search_view.setIconifiedByDefault(true);
            search_view.setFocusable(true);
            search_view.setIconified(false);
            search_view.requestFocusFromTouch();
        } else if (v.getId() == R.id.textView16) {
            AssistantActivity.getInstance().displaySignUp();
        } else if (v.getId() == R.id.currncylayout) {
            // The currency stored under get_contry_name, or "N/A" when none is stored, becomes the
            // fourth list entry unless it is USD, GBP or EUR.
            SharedPreferences prefs_mode = getActivity()
                    .getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
            String currency = prefs_mode.getString("currency", DEFAULT);
            setCurrencyList(currency, getActivity());
        } else if (v.getId() == R.id.landline) {
            // Drops the old rate-list listeners and rewinds index before the new chain; false
            // leaves the minute figures on screen.
            detachRateChain();
            index = 0;
            getNumberDescriptionFB("Landline", false);
        } else if (v.getId() == R.id.mobile) {
            detachRateChain();
            index = 0;
            getNumberDescriptionFB("Mobile", false);
        } else if (v.getId() == R.id.sms) {
            detachRateChain();
            index = 0;
            getSmsRateFb("Sms", false);
        } else if (v.getId() == R.id.backToRate) {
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
        } else if (v.getId() == R.id.txt_dollar_5) {
            // Both figures are recomputed from rates already collected, with no new database read;
            // a list that is still null or empty shows 0 minutes.
            changeUIValues(5, rateListLandline, "L");
            changeUIValues(5, rateListMobile, "M");
            txtDollar_5.setBackgroundResource(R.drawable.bg_blue_left_curved_corners);
            txtDollar_5.setTextColor(Color.parseColor("#ffffff"));

            txtDollar_10.setBackgroundResource(R.drawable.bg_border_blue_square_corners);
            txtDollar_10.setTextColor(Color.parseColor("#119cec"));

            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
            txtDollar_25.setTextColor(Color.parseColor("#119cec"));
        } else if (v.getId() == R.id.txt_dollar_10) {
            changeUIValues(10, rateListLandline, "L");
            changeUIValues(10, rateListMobile, "M");
            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
            txtDollar_5.setTextColor(Color.parseColor("#119cec"));

            txtDollar_10.setBackgroundResource(R.drawable.bg_blue_square_corners);
            txtDollar_10.setTextColor(Color.parseColor("#ffffff"));

            txtDollar_25.setBackgroundResource(R.drawable.bg_border_blue_right_curved_corners);
            txtDollar_25.setTextColor(Color.parseColor("#119cec"));
        } else if (v.getId() == R.id.txt_dollar_25) {
            changeUIValues(25, rateListLandline, "L");
            changeUIValues(25, rateListMobile, "M");
            txtDollar_5.setBackgroundResource(R.drawable.bg_border_blue_left_curved_corners);
            txtDollar_5.setTextColor(Color.parseColor("#119cec"));

            txtDollar_10.setBackgroundResource(R.drawable.bg_border_blue_square_corners);
            txtDollar_10.setTextColor(Color.parseColor("#119cec"));

            txtDollar_25.setBackgroundResource(R.drawable.bg_blue_right_curved_corners);
            txtDollar_25.setTextColor(Color.parseColor("#ffffff"));
        } else if (v.getId() == R.id.btn_add_credits) {
            AssistantActivity.getInstance().displaySignUp();
        }
    }

    /**
     * Binds views and click handlers, subscribes to full_rate_db/minimum_rate to build the country
     * list, reads the stored balance and user number, restyles the search view and wires the two
     * list click handlers. No rates load until a country is tapped, so value and value2 are null
     * before then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_rate, container, false);
        listCountry12 = view.findViewById(R.id.listCountry12);
        listcurency = view.findViewById(R.id.listcurency);
        layoutWithoutCurtxt = view.findViewById(R.id.layoutWithoutCurtxt);
        con_curency = view.findViewById(R.id.con_curency);
        coun_name = view.findViewById(R.id.coun_name);
        coun_name_caps = view.findViewById(R.id.coun_name_caps);
        currncylayout_search = view.findViewById(R.id.currncylayout_search);
        conSearchIcon = view.findViewById(R.id.conSearchIcon);
        loadingProgress = view.findViewById(R.id.loadingProgress);
        conSearchIcon.setOnClickListener(this);

        search_view = view.findViewById(R.id.contactName1);
        relativeLayout1 = view.findViewById(R.id.relativeLayout1);
        relativeLayout4 = view.findViewById(R.id.relativeLayout4);
        currncylayout = view.findViewById(R.id.currncylayout);
        currncylayout.setOnClickListener(this);
        coun_flag = view.findViewById(R.id.coun_flag);
        currencyText = view.findViewById(R.id.currencyText);
        mobile = view.findViewById(R.id.mobile);
        mobile.setOnClickListener(this);
        sms = view.findViewById(R.id.sms);
        sms.setOnClickListener(this);
        landline = view.findViewById(R.id.landline);
        landline.setOnClickListener(this);
        sel_mob_lan = view.findViewById(R.id.sel_mob_lan);
        country_name_flag = view.findViewById(R.id.country_name_flag);
        listview_rate = view.findViewById(R.id.listview_rate);
        backToRate = view.findViewById(R.id.backToRate);
        backToRate.setOnClickListener(this);
        hederTopic = view.findViewById(R.id.hederTopic);
        textView16 = view.findViewById(R.id.textView16);
        textView16.setOnClickListener(this);
        backTorate2 = view.findViewById(R.id.backTorate2);
        backTorate2.setOnClickListener(this);
        txtDollar_5 = view.findViewById(R.id.txt_dollar_5);
        txtDollar_5.setOnClickListener(this);
        txtDollar_10 = view.findViewById(R.id.txt_dollar_10);
        txtDollar_10.setOnClickListener(this);
        txtDollar_25 = view.findViewById(R.id.txt_dollar_25);
        txtDollar_25.setOnClickListener(this);

        txtYourBalance = view.findViewById(R.id.txt_your_balance);
        balanceInfo = view.findViewById(R.id.balanceInfo);
        infoTxt = view.findViewById(R.id.infoTxt);
        gap1 = view.findViewById(R.id.gap1);
        gap2 = view.findViewById(R.id.gap2);

        gap1.setVisibility(View.VISIBLE);
        gap2.setVisibility(View.VISIBLE);

        infoTxt.setVisibility(View.VISIBLE);
        balanceInfo.setVisibility(View.GONE);
        txtYourBalance.setVisibility(View.GONE);

        btnAddCredits = view.findViewById(R.id.btn_add_credits);
        btnAddCredits = view.findViewById(R.id.btn_add_credits);
        btnAddCredits.setOnClickListener(this);
        btnAddCredits.setText("SIGN UP");

        txt_mobile_minutes = view.findViewById(R.id.txt_mobile_minutes);
        txt_mobile_from_value = view.findViewById(R.id.txt_mobile_from_value);
        txt_landline_minutes = view.findViewById(R.id.txt_landline_minutes);
        txt_landline_from_value = view.findViewById(R.id.txt_landline_from_value);

        countrylist = new ArrayList<>();
        // Listens on the minimum-rate node for the whole life of the fragment; every change
        // rebuilds countrylist.
        reff1 = FirebaseDatabase.getInstance("https://tariff-db.example").getReference();
        reff1 = reff1.child("full_rate_db/minimum_rate");
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Cleared first so a repeated snapshot does not duplicate entries.
                    countrylist.clear();
                    int position = 0;
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        String key = child.getKey();
                        String iso_code = dataSnapshot.child(key + "/iso").getValue().toString();
                        ArrayList<String> countryListDefault = AssistantActivity.getInstance().getDefaultCountries(null);

                        // default countries are placed at the top of the list
                        if (countryListDefault.contains(iso_code)) {
                            // Each entry is the text iso_key;rate, passed to CountryItem.
                            CountryItem item = new CountryItem(iso_code + "_" + key + ";" +
                                    dataSnapshot.child(key + "/rate").getValue().toString());
                            // Inserting at position, which counts the default countries placed so
                            // far, keeps them at the top in snapshot order while the rest follow.
                            // Example: children A, D1, B, D2 with D1 and D2 default give D1, D2,
                            // A, B.
                            countrylist.add(position, item);
                            ++position;
                        } else {
                            CountryItem item = new CountryItem(iso_code + "_" + key + ";" +
                                    dataSnapshot.child(key + "/rate").getValue().toString());
                            countrylist.add(item);
                        }
                    }
                    // A new adapter for each snapshot; the search listeners filter whichever
                    // adapter is current.
                    adapter = new CustomeAdapter_Firebase(getActivity(), countrylist);
                    listCountry12.setAdapter(adapter);
                    currncylayout_search.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        reff1.addValueEventListener(valueEventListener);
        valueListenerReff1 = valueEventListener;

        // balance ammount
        SharedPreferences prefs = getActivity().getSharedPreferences("BalanceAmount", Context.MODE_PRIVATE);
        // Shown as "$N/A" when no amount is stored.
        String name = prefs.getString("saveAmount", DEFAULT);
        txtYourBalance.setText("$" + name);

        SharedPreferences prefs2 = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        user_uname = prefs2.getString("mNumber", DEFAULT);

        // Looks up the framework's own ids inside SearchView to restyle its search icon, close
        // button and text field; getIdentifier returns 0 when an id is not found.
        int id = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView search = search_view.findViewById(id);
        search.setImageResource(R.drawable.zoom_contact_default_border);

        search_view.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        int crossId = search_view.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);

        ImageView closeButtonImg = search_view.findViewById(crossId);
        closeButtonImg.setImageResource(R.drawable.list_delete_over);

        int id2 = search_view.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        TextView textView = search_view.findViewById(id2);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Every keystroke filters the country adapter; returning false leaves the default handling
        // in place.
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        // Positions 0 to 2 map to the $, £ and € symbols and any later position to "local"; either
        // way a loading dialog is made and CurrencyFetchTask fetches the tapped code. pbh must be
        // set before execute because onPreExecute shows it.
        listcurency.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (position < 3) {
                    if (position == 0) {
                        disCents = "$";
                    } else if (position == 1) {
                        disCents = "£";
                    } else {
                        disCents = "€";
                    }
                    pbh = new LoadingDialog(getActivity());
                    gca = new CurrencyFetchTask(getActivity(), view, arraucurrncy.get(position));
                    (gca).execute();
                } else {
                    disCents = "local";
                    pbh = new LoadingDialog(getActivity());
                    gca = new CurrencyFetchTask(getActivity(), view, arraucurrncy.get(position));
                    (gca).execute();
                }
            }
        });

        // Reads the name and ISO code from the row's text views, rewinds index, then starts three
        // independent asynchronous reads: the Mobile rate list with the loading mask, and the
        // landline and mobile minute chains. All three build their paths from value2, so it is set
        // first.
        listCountry12.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                TextView cName = view.findViewById(R.id.custTxtView);
                TextView isoN = view.findViewById(R.id.isonCode);
                hederTopic.setText("Rate List");
                value = cName.getText().toString().trim();
                value2 = isoN.getText().toString().trim();
                index = 0;

                (All_Rate_Firebase.this).getNumberDescriptionFB("Mobile", true);
                (All_Rate_Firebase.this).getLandlineMinimumRate();
                (All_Rate_Firebase.this).getMobileMinimumRate();
            }
        });
        // Called once here, before the country snapshot has filled the list.
        ListViewUtils.setListViewHeightBasedOnChildren(listCountry12);
        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the country adapter the same way as the search view's own listener.
        adapter.getFilter().filter(newText);
        return false;
    }

    /**
     * Runs the currency request off the main thread and applies the result on it. doInBackground
     * sends method=finance, to=<code> and returnformat=json to the app's API URL and leaves the
     * raw reply in the fragment field newisoRate, which onPostExecute then reads. With a "Result"
     * value it stores that value and the chosen symbol under new_rate_amount and returns to the
     * country list; otherwise it shows a blocked-service or unreachable-network notice. pbh must
     * exist before execute.
     */
    public class CurrencyFetchTask extends AsyncTask<Void, Void, Void> {

        Context context;
        View viewFrom;
        String isoCode;

        public CurrencyFetchTask(Context context, View view, String currrncyValue) {
            this.context = context;
            this.viewFrom = view;
            this.isoCode = currrncyValue;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient country_api = new ApiClient();
            try {
                // On IOException newisoRate keeps whatever value it held before this fetch.
                newisoRate = country_api.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "finance");
                        put("to", isoCode);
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
            // null means no reply has been stored yet.
            if (newisoRate != null) {
                try {
                    // Throws when the reply is not JSON or has no "Result" key, which moves
                    // control to the "blocked" check.
                    String parsedData = new JSONObject(newisoRate).getString("Result");

                    SharedPreferences.Editor editor = context.getSharedPreferences(
                            "new_rate_amount", Context.MODE_PRIVATE).edit();
                    editor.putString("isoAmount", parsedData);
                    editor.putString("LocalCoun", disCents);
                    editor.apply();

                    adapter = new CustomeAdapter_Firebase(getActivity(), countrylist);
                    listCountry12.setAdapter(adapter);

                    currncylayout.setVisibility(View.VISIBLE);
                    con_curency.setText(isoCode);

                    listCountry12.setVisibility(View.VISIBLE);
                    relativeLayout4.setVisibility(View.GONE);
                    relativeLayout1.setVisibility(View.VISIBLE);
                    layoutWithoutCurtxt.setVisibility(View.GONE);
                    listcurency.setVisibility(View.GONE);
                    pbh.dismiss();
                    relativeLayout4.setVisibility(View.GONE);
                } catch (Exception e) {
                    pbh.dismiss();
                    try {
                        // A "blocked" value of "1" shows the notice and any other value shows
                        // nothing; a reply without that key, or not JSON at all, shows the same
                        // notice when a context is present.
                        String parsedData = new JSONObject(newisoRate).getString("blocked");

                        if (parsedData.equals("1")) {
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e3) {
                        if (context != null) {
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            } else {
                pbh.dismiss();
                Toast.makeText(context, "Network unreachable", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            pbh.show();
        }
    }

    /**
     * Removes each listener that was registered; each is guarded by a null check because its field
     * stays null until that read has started, for example valueListenerReff2 before any country
     * tap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (valueListenerReff1 != null) {
            reff1.removeEventListener(valueListenerReff1);
        }
        if (valueListenerReff2 != null) {
            reff2.removeEventListener(valueListenerReff2);
        }
        if (valueListenerReff4 != null) {
            reff4.removeEventListener(valueListenerReff4);
        }
        if (valueListenerReff3 != null) {
            reff3.removeEventListener(valueListenerReff3);
        }
        if (valueEventListenerLandlineUniqueRate != null) {
            refLandLineUniqueRate.removeEventListener(valueEventListenerLandlineUniqueRate);
        }
        if (valueEventListenerLandLineAllCallRates != null) {
            refLandLineAllCallRates.removeEventListener(valueEventListenerLandLineAllCallRates);
        }
        if (valueEventListenerMobileAllCallRates != null) {
            refMobileAllCallRates.removeEventListener(valueEventListenerMobileAllCallRates);
        }
        if (valueEventListenerMobileUniqueRate != null) {
            refMobileUniqueRate.removeEventListener(valueEventListenerMobileUniqueRate);
        }
    }

    /**
     * Inflates custom_setting_list rows for the currency codes. The first three rows use fixed US,
     * GB and EU flags, matching the order setCurrencyList adds USD, GBP and EUR; later rows look
     * up a drawable named after the first two letters of the code, lowercased, so "INR" looks for
     * "in". A new row is inflated on every call, with no view reuse.
     */
    private class CurrencyAdapter extends ArrayAdapter<String> {
        ArrayList<String> items = new ArrayList<>();

        public CurrencyAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
            // items refers to the same list given to super, so getView reads the entries the
            // adapter shows.
            items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewIn = inflater.inflate(R.layout.custom_setting_list, parent, false);
            ImageView custom_img = viewIn.findViewById(R.id.customImages);
            TextView setting_list_item = viewIn.findViewById(R.id.custTxtView);

            if (position == 0) {
                setting_list_item.setText(items.get(position));
                custom_img.setImageResource(R.drawable.us);
            } else if (position == 1) {
                setting_list_item.setText(items.get(position));
                custom_img.setImageResource(R.drawable.gb);
            } else if (position == 2) {
                setting_list_item.setText(items.get(position));
                custom_img.setImageResource(R.drawable.eu);
            } else {
                String isoSubstring = items.get(position).substring(0, 2);
                setting_list_item.setText(items.get(position));

                // getIdentifier returns 0 when no drawable has that name.
                final int resId = getActivity().getResources()
                        .getIdentifier(isoSubstring.replaceAll(" ", "%20").toLowerCase(),
                                "drawable", getActivity().getPackageName());
                custom_img.setImageResource(resId);
            }
            return viewIn;
        }
    }

    /**
     * Builds the currency choices (USD, GBP, EUR, plus currncyValue when it is none of those) and
     * shows them in place of the country list and rate views. The fixed order matters: the item
     * click maps positions 0, 1 and 2 to $, £ and €, and CurrencyAdapter picks flags by the same
     * positions. It also resets both minute cursors.
     */
    public void setCurrencyList(String currncyValue, Context context) {
        arraucurrncy = new ArrayList<>();
        arraucurrncy.clear();
        arraucurrncy.add("USD");
        arraucurrncy.add("GBP");
        arraucurrncy.add("EUR");
        if (!(currncyValue.equals("USD")) && !(currncyValue.equals("GBP")) && !(currncyValue.equals("EUR"))) {
            arraucurrncy.add(currncyValue);
        }
        CurrencyAdapter adp = new CurrencyAdapter(context, android.R.layout.simple_list_item_1, R.id.custTxtView, arraucurrncy);
        listcurency.setAdapter(adp);
        relativeLayout4.setVisibility(View.GONE);
        relativeLayout1.setVisibility(View.GONE);
        layoutWithoutCurtxt.setVisibility(View.VISIBLE);
        listcurency.setVisibility(View.VISIBLE);
        listCountry12.setVisibility(View.GONE);
        landlineIndex = 0;
        mobileIndex = 0;
    }
}
