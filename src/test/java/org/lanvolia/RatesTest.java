package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.provider.ContactsContract;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import backend.Backend;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The call rates, from the settings of a registered account and from the sign-in screen's popup. */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;

    @Before
    public void setUp() {
        // The contacts' countries live as long as the process; each test starts a new install.
        LinphoneActivity.mostUsedIsoCodes = null;
        LinphoneActivity.contactCountryCodes = new ArrayList<>();
    }

    @After
    public void tearDown() {
        host.close();
        backend.signInPopup = null;
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The first column of each row that a list shows. */
    private List<String> rows(int listId, int textId) {
        ListView list = (ListView) host.view(listId);
        Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private void pick(int listId, String row, int textId) {
        ListView list = (ListView) host.view(listId);
        int position = rows(listId, textId).indexOf(row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    /** Settings > Call rates. */
    private void openCallRates() {
        for (android.app.Dialog dialog : host.dialogs()) {
            dialog.dismiss();
        }
        host.openSetting("Call rates");
    }

    @Test
    public void countryListPinsTheContactsCountriesAndSearches() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).add("Sam", "+1 202 555 0147");
        host.allowed.addAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS));
        host.signUp("7700900851");
        host.click(R.id.continue_btn);
        host.close();
        host.launch();
        host.click(R.id.not_now_btn);
        openCallRates();

        // India comes first for everyone, then the countries of the contacts.
        assertEquals(List.of("INDIA", "UNITED STATES", "NIGERIA", "PAKISTAN", "UNITED KINGDOM"),
                rows(R.id.listCountry12, R.id.custTxtView));
        host.click(R.id.conSearchIcon);
        ((SearchView) host.view(R.id.contactName1)).setQuery("nig", false);
        host.settle();
        assertEquals(List.of("NIGERIA"), rows(R.id.listCountry12, R.id.custTxtView));
        ((SearchView) host.view(R.id.contactName1)).setQuery("Atlantis", false);
        host.settle();
        assertEquals(List.of(), rows(R.id.listCountry12, R.id.custTxtView));
    }

    @Test
    public void countryRatesShowEachListTheMinutesAndTheChecker() {
        String number = host.signUp("7700900852");
        backend.accounts.get(number).balance = new java.math.BigDecimal("1.50");
        backend.accounts.get(number).firstName = "Ann";
        host.click(R.id.btn_refresh_balance_layout);
        openCallRates();
        pick(R.id.listCountry12, "INDIA", R.id.custTxtView);

        assertEquals("INDIA", text(R.id.coun_name));
        assertEquals(List.of("Mobile"), rows(R.id.listview_rate, R.id.tv_rate_name));
        assertEquals(List.of("$0.03"), rows(R.id.listview_rate, R.id.tv_rate_code));
        host.click(R.id.landline);
        assertEquals(List.of("$0.02"), rows(R.id.listview_rate, R.id.tv_rate_code));
        host.click(R.id.sms);
        assertEquals(List.of("For any number"), rows(R.id.listview_rate, R.id.tv_rate_name));
        assertEquals(List.of(" /sms"), rows(R.id.listview_rate, R.id.tv_permint));
        host.click(R.id.txt_dollar_5);
        assertEquals("166", text(R.id.txt_mobile_minutes));
        assertEquals("250", text(R.id.txt_landline_minutes));

        // The checker prices the number from its longest known prefix: 919 is India's mobiles.
        ((EditText) host.view(R.id.enterNumber)).setText("9");
        host.settle();
        assertTrue(text(R.id.callRateTxt).startsWith("US$0.03"));
        assertEquals("50 minutes", text(R.id.maxTalkTime));
        // A number that no prefix table holds keeps the last answer.
        ((EditText) host.view(R.id.enterNumber)).setText("98765");
        host.settle();
        assertTrue(host.view(R.id.rateDetails).isShown());
        assertTrue(text(R.id.callRateTxt).startsWith("US$0.03"));

        host.click(R.id.btn_add_credits);
        assertTrue(host.view(R.id.cc_dc_cardPayment_layout).isShown());
    }

    @Test
    public void aChosenCurrencyPricesTheCountries() {
        host.signUp("7700900853");
        openCallRates();
        host.click(R.id.currncylayout);
        assertEquals(List.of("USD", "GBP", "EUR"), rows(R.id.listcurency, R.id.custTxtView));
        pick(R.id.listcurency, "EUR", R.id.custTxtView);

        assertEquals("EUR", text(R.id.con_curency));
        assertEquals("\u20ac0.0184", rows(R.id.listCountry12, R.id.conrate).get(0));
    }

    @Test
    public void ratesBeforeSignUpLeadToTheSignUp() {
        backend.signInPopup = java.util.Map.of("imageurl", "", "popupmessage", "Calls to India at half price",
                "buttonAction", "Check call rates");
        host.launch();
        host.click(R.id.continueBtn);
        host.click(R.id.responseButton);

        pick(R.id.listCountry12, "NIGERIA", R.id.custTxtView);
        assertEquals(List.of("$0.08"), rows(R.id.listview_rate, R.id.tv_rate_code));
        assertEquals("SIGN UP", text(R.id.btn_add_credits));
        host.click(R.id.btn_add_credits);

        assertTrue(host.view(R.id.phoneNumEdittext).isShown());
    }
}
