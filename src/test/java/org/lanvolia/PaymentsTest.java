package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;
import backend.Payments;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvolia.payments_lanvolia.AddCardFragment;
import org.lanvolia.payments_lanvolia.Cash_U_payment_fragemnt;
import org.lanvolia.payments_lanvolia.CouponFragment;
import org.lanvolia.payments_lanvolia.CreditCardPaymentFragment;
import org.lanvolia.payments_lanvolia.PaymentFragment;
import org.lanvolia.payments_lanvolia.TransferCreditFragment;
import org.lanvolia.payments_lanvolia.VoucherFragment;
import org.lanvolia.payments_lanvolia.crypto.CryptoPendingFragment;
import org.lanvolia.payments_lanvolia.crypto.CryptoWebActivity;
import org.lanvolia.profile_update.ProfileUpdateFragment;
import org.lanvolia.settings_new.SavedCardsFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Add credit from the main screen: the payment chooser, the top-up page and each way to pay,
 * stored cards, coupons, vouchers and transfers. Nothing is ever paid; only the backend's own
 * coupons and vouchers, and the tests' own credit, add to a balance.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;

    @After
    public void tearDown() {
        host.close();
        backend.vouchers.clear();
        backend.offers.clear();
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private Fragment page() {
        return host.top().getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A new account with a name, on the main screen with its notices closed. */
    private String signedUp(String localNumber) {
        String number = host.signUp(localNumber);
        backend.accounts.get(number).firstName = "Ann";
        for (android.app.Dialog dialog : host.dialogs()) {
            dialog.dismiss();
        }
        return number;
    }

    /** Add credit, a way, an amount of the top-up page, and the confirmation. */
    private void pay(int way, int amount) {
        host.click(R.id.btnAddCredit);
        host.click(way);
        host.click(amount);
        host.click(R.id.dialog_delete_button);
    }

    private void type(int id, String value) {
        ((EditText) host.view(id)).setText(value);
    }

    @Test
    public void chooserShowsTheWaysThatTheBackendAllowsAndATapOpensTheTopUpPage() {
        String number = host.signUp("7700901201");
        for (android.app.Dialog dialog : host.dialogs()) {
            dialog.dismiss();
        }
        // An account without a name is sent to its profile first.
        host.click(R.id.btnAddCredit);
        assertTrue(page() instanceof ProfileUpdateFragment);

        backend.accounts.get(number).firstName = "Ann";
        backend.accounts.get(number).topup.putAll(Map.of("paypal", "No", "cashu", "0", "Allow100", "1"));
        host.click(R.id.btnAddCredit);
        assertTrue(host.view(R.id.cc_dc_cardPayment_layout).isShown());
        assertTrue(host.view(R.id.inApp_Purchase_layout).isShown());
        assertTrue(host.view(R.id.cryptoLayout).isShown());
        assertTrue(host.view(R.id.recharge_coupon_layout).isShown());
        assertTrue("no discount: a voucher may be redeemed", host.view(R.id.voucherLayout).isShown());
        assertFalse(host.view(R.id.paypal_layout).isShown());
        assertFalse(host.view(R.id.cashu_layout).isShown());

        host.click(R.id.cc_dc_cardPayment_layout);
        assertTrue(page() instanceof PaymentFragment);
        assertTrue(host.view(R.id.fiftyDs).isShown());
        assertFalse(host.view(R.id.oneDs).isShown());
        assertFalse(host.view(R.id.hundredDs).isShown());
    }

    @Test
    public void topUpPageAppliesAKnownVoucherAndRefusesAnUnknownOne() {
        signedUp("7700901202");
        backend.vouchers.put("EXTRA10", Map.of("Type", "discount", "Amount", "10", "discountexp", "December, 31 2030"));
        host.click(R.id.btnAddCredit);
        host.click(R.id.cc_dc_cardPayment_layout);

        type(R.id.voucherCodeTxt, "NOSUCH");
        host.click(R.id.redeemNow);
        assertEquals("*Invalid voucher code", text(R.id.errorMsg));
        type(R.id.voucherCodeTxt, "EXTRA10");
        host.click(R.id.redeemNow);
        assertEquals("pay $5 ~ get $5.50", text(R.id.fiveDsText));
        host.click(R.id.fiveDs);
        assertEquals("Pay $5 and get $5.50 to your Lanvolia account balance", text(R.id.dialog_message));
        host.click(R.id.dialog_cancel_button);

        // The discount is an offer of the account now: the settings list My offers.
        assertTrue(host.settingsRows().contains("My offers"));
    }

    @Test
    public void newCardIsDeclinedAndThePaymentFollowUpRuns() {
        String number = signedUp("7700901203");
        pay(R.id.cc_dc_cardPayment_layout, R.id.tenDs);
        assertTrue("no stored card: the new card's form", page() instanceof AddCardFragment);
        assertEquals("AMOUNT USD 10", text(R.id.selectedAmount));
        assertTrue("the backend lets the account keep its card", host.view(R.id.saveCardBox).isShown());

        type(R.id.card_num_txt1, "4000000000000002");
        ((Spinner) host.view(R.id.snipperMon)).setSelection(4);
        ((Spinner) host.view(R.id.snipperYear)).setSelection(3);
        type(R.id.cvcTxt, "123");
        type(R.id.card_name_txt1, "Ann");
        type(R.id.card_name_txt2, "Lee");
        type(R.id.address_txt1, "1 High Street");
        type(R.id.address_city, "London");
        host.click(R.id.creditNxtBtn);
        host.click(R.id.dialog_delete_button);

        assertEquals("Your card was declined", text(R.id.messageBody));
        assertEquals(BigDecimal.ZERO, backend.accounts.get(number).balance);
        assertTrue(backend.accounts.get(number).cards.isEmpty());
        assertTrue(backend.asked.containsAll(List.of("payment_check", "paymentsattribution", "balance")));
        assertTrue(backend.accounts.get(number).events.contains("payment"));
    }

    @Test
    public void storedCardQuickPayOpensItsThreeDSecurePageAndARowSwitchesItsOwnAutopay() {
        String number = signedUp("7700901204");
        Payments.Card preferred = new Payments.Card("card_1", "4242", "Visa");
        preferred.preferred = true;
        preferred.threeDSecure = true;
        Payments.Card other = new Payments.Card("card_2", "4444", "Mastercard");
        backend.accounts.get(number).cards.addAll(List.of(preferred, other));
        pay(R.id.cc_dc_cardPayment_layout, R.id.tenDs);
        assertTrue(page() instanceof CreditCardPaymentFragment);
        assertEquals("xxxx xxxx xxxx 4242", text(R.id.creditcar_num));

        // The second card's own autopay switch, in the card list.
        host.click(R.id.changeCreditBtn);
        ListView cards = (ListView) host.view(R.id.creditListCards);
        View row = cards.getAdapter().getView(1, null, cards);
        row.findViewById(R.id.autopay_manual).performClick();
        host.click(R.id.dialog_delete_button);
        assertTrue(other.autopay);
        assertEquals("10", other.autopayAmount);
        assertFalse(preferred.autopay);

        cards.getAdapter().getView(0, null, cards).findViewById(R.id.selectTxt).performClick();
        host.settle();
        host.click(R.id.creditNxtBtn);
        host.click(R.id.dialog_delete_button);
        androidx.fragment.app.Fragment secure = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("threeDs");
        assertTrue("the bank's page", secure != null && secure.isVisible());
        // Rebuilt by the system, as after a rotation, the page is still the bank's.
        host.recreate();
        secure = ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("threeDs");
        assertTrue(shadowOf((android.webkit.WebView) secure.getView().findViewById(R.id.paypal_webview))
                .getLastLoadDataWithBaseURL().data.startsWith("<html><body><h3>Verify this payment"));
        host.click(R.id.txt_btn_exit);
        assertEquals("Payment submitted", text(R.id.messageTitle));
        host.click(R.id.nextAction);
        assertEquals("5", backend.accounts.get(number).payments.get(0).get("type"));
        assertEquals(BigDecimal.ZERO, backend.accounts.get(number).balance);
    }

    @Test
    public void savedCardsInTheSettingsSetTheDefaultAutopayDeleteAndEdit() {
        String number = signedUp("7700901205");
        Payments.Card first = new Payments.Card("card_1", "4242", "Visa");
        first.preferred = true;
        Payments.Card second = new Payments.Card("card_2", "4444", "Mastercard");
        Payments.Card third = new Payments.Card("card_3", "0005", "American Express");
        backend.accounts.get(number).cards.addAll(List.of(first, second, third));
        backend.accounts.get(number).billing.putAll(Map.of("name", "Cher", "address_line1", "2 Low Road", "address_line2", " ",
                "address_city", "Leeds", "address_postcode", "LS1", "address_state", " ", "address_country", "GB"));
        host.openSetting("Saved cards");
        // The system can rebuild the screen with the saved cards on it, as after a rotation.
        host.recreate();
        host.openSetting("Saved cards");
        assertTrue(page() instanceof SavedCardsFragment);
        ListView cards = (ListView) host.view(R.id.creditListCards);
        assertEquals(3, cards.getAdapter().getCount());

        // The screen's own autopay switch, before any amount was chosen, asks for one.
        host.click(R.id.enable_dis_auto_pay);
        host.click(R.id.tenDollar);
        host.click(R.id.dialog_delete_button);
        assertTrue(first.autopay);
        assertEquals("10", first.autopayAmount);
        backend.offers.add(Map.of("owned", "1", "discount", "10"));

        cards.getAdapter().getView(1, null, cards).findViewById(R.id.switchButton1).performClick();
        host.settle();
        assertTrue(second.preferred);
        assertFalse(first.preferred);

        cards.getAdapter().getView(1, null, cards).findViewById(R.id.autopay_manual).performClick();
        host.settle();
        host.click(R.id.twentyFiveDollar);
        host.click(R.id.dialog_delete_button);
        assertTrue(second.autopay);
        assertEquals("25", second.autopayAmount);
        host.click(R.id.creditNxtBtn);
        assertEquals("Pay $25 and get $27.50 to your Dialwave account balance", text(R.id.dialog_message));
        host.click(R.id.dialog_cancel_button);

        cards.getAdapter().getView(2, null, cards).findViewById(R.id.deleteCardNumber).performClick();
        host.settle();
        host.click(R.id.dialog_delete_button);
        assertEquals(List.of(first, second), backend.accounts.get(number).cards);

        // Edit: the billing details come back, a one-word name too, and new card details replace the old.
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.editCardDetails).performClick();
        host.settle();
        assertEquals("Cher", text(R.id.card_name_txt1));
        assertEquals("Leeds", text(R.id.address_city));
        type(R.id.card_num_txt1, "5555555555554444");
        ((Spinner) host.view(R.id.snipperMon)).setSelection(6);
        ((Spinner) host.view(R.id.snipperYear)).setSelection(4);
        type(R.id.cvcTxt, "321");
        type(R.id.card_name_txt2, "Sarkisian");
        host.click(R.id.updateDetailsButton);
        assertEquals("4444", first.last4);
        assertEquals("Mastercard", first.brand);
        assertEquals("Cher Sarkisian", backend.accounts.get(number).billing.get("name"));
    }

    @Test
    public void paypalPaymentWaitsForPaypalAndShowsInTheHistory() {
        String number = signedUp("7700901206");
        pay(R.id.paypal_layout, R.id.fiveDs);
        assertEquals("com.paypal.android.sdk.payments.PaymentActivity", host.top().getClass().getName());

        host.payOnPaypalPage("PAY-7HX", "5");
        assertTrue(text(R.id.messageBody).startsWith("Your payment is being verified"));
        assertEquals(BigDecimal.ZERO, backend.accounts.get(number).balance);

        host.click(R.id.nextAction);
        host.openSetting("Payment history");
        RecyclerView history = (RecyclerView) host.view(R.id.historyRecycler);
        assertEquals(1, history.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = history.findViewHolderForAdapterPosition(0);
        assertEquals("Pending", ((TextView) row.itemView.findViewById(R.id.statusTxt)).getText().toString());
    }

    @Test
    public void googlePlayTellsTheStoreAnswerAndLeavingThePageAsksFirst() {
        signedUp("7700901207");
        pay(R.id.inApp_Purchase_layout, R.id.fiveDs);

        assertEquals("Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
        host.click(R.id.backTodilaer);
        host.click(R.id.updateTxt);
        assertFalse(page() instanceof PaymentFragment);
        assertTrue("the payment choices again", host.view(R.id.full_payment_methodLayout).isShown());
    }

    @Test
    public void cryptoPaymentOpensItsGatewayThenWaitsInThePendingList() {
        String number = signedUp("7700901208");
        pay(R.id.cryptoLayout, R.id.twentyFiveDs);

        Map<String, String> order = backend.accounts.get(number).cryptoOrders.get(0);
        assertEquals("25", order.get("amount"));
        assertEquals(CryptoWebActivity.class, host.top().getClass());
        assertEquals(order.get("url"), host.top().getIntent().getStringExtra("urlGateway"));

        host.top().finish();
        host.settle();
        host.click(R.id.btnAddCredit);
        host.click(R.id.cryptoLayout);
        assertTrue("an order waits: its list, not a new payment", page() instanceof CryptoPendingFragment);
        RecyclerView pending = (RecyclerView) host.view(R.id.cryptoRecycler);
        assertEquals(1, pending.getAdapter().getItemCount());
        pending.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.statusLayout).performClick();
        host.settle();
        host.click(android.R.id.button1);
        assertEquals(order.get("url"), host.top().getIntent().getStringExtra("urlGateway"));
    }

    @Test
    public void cashUOpensItsPaymentPageForTheAmount() {
        signedUp("7700901209");
        pay(R.id.cashu_layout, R.id.tenDs);

        assertEquals(Cash_U_payment_fragemnt.class, host.top().getClass());
        assertEquals("10", host.top().getSharedPreferences("creditCardBalance", 0).getString("amount", null));
    }

    @Test
    public void rechargeCouponAddsItsCreditOnce() {
        String number = signedUp("7700901210");
        backend.coupons.put("LV-5000", "5");
        pay(R.id.recharge_coupon_layout, R.id.fiveDs);
        assertTrue(page() instanceof CouponFragment);

        type(R.id.couponCode, "LV-5000");
        host.click(R.id.enterCode);
        assertEquals("Topup Done", text(R.id.messageTitle));
        assertEquals(new BigDecimal("5"), backend.accounts.get(number).balance);
        host.click(R.id.nextAction);
        type(R.id.couponCode, "LV-5000");
        host.click(R.id.enterCode);
        assertEquals("Invalid Coupon Code", text(R.id.messageTitle));
        assertEquals(new BigDecimal("5"), backend.accounts.get(number).balance);
    }

    @Test
    public void voucherScreenAppliesACreditVoucher() {
        String number = signedUp("7700901211");
        backend.vouchers.put("GIFT2", Map.of("Type", "credit", "Amount", "2"));
        host.click(R.id.btnAddCredit);
        host.click(R.id.voucherLayout);
        assertTrue(page() instanceof VoucherFragment);

        type(R.id.voucherCodeTxt, "GIFT2");
        host.click(R.id.redeemNow);
        assertTrue(host.view(R.id.successLayout).isShown());
        assertEquals(new BigDecimal("2"), backend.accounts.get(number).balance);
    }

    /** A receiver's account, credit for the sender, and the transfer screen from the dialer's banner. */
    private Backend.Account openTransfer(String number, String receiverNumber) {
        Backend.Account receiver = new Backend.Account(receiverNumber);
        backend.accounts.put(receiver.number, receiver);
        backend.credit(number, "5");
        backend.onboard = Map.of("Result", "10", "text1", "Share your credit", "text2", "", "text3", "", "URL", "",
                "button_name", "Transfer credit");
        host.click(R.id.history);
        host.click(R.id.dialer);
        host.click(R.id.onBoardActionButton);
        return receiver;
    }

    /** Sends the credit to the number as typed, with the one-time code sent to the sender. */
    private void transfer(String number, String typed) {
        type(R.id.editText2, typed);
        host.click(R.id.updateText);
        host.click(R.id.enterOTPTxt);
        type(R.id.enterOtp, backend.lastCode("transfer:" + number));
        host.click(R.id.ConfimOTP);
    }

    @Test
    public void creditTransferMovesTheCreditAfterTheOneTimeCode() {
        String number = signedUp("7700901212");
        Backend.Account receiver = openTransfer(number, "447700901299");
        assertTrue(page() instanceof TransferCreditFragment);

        transfer(number, "07700 901299");

        assertEquals("Topup Done", text(R.id.messageTitle));
        assertEquals(new BigDecimal("1.00"), receiver.balance);
        assertEquals(new BigDecimal("4.00"), backend.accounts.get(number).balance);
        backend.onboard = null;

        host.click(R.id.nextAction);
        host.openSetting("Payment history");
        RecyclerView history = (RecyclerView) host.view(R.id.historyRecycler);
        RecyclerView.ViewHolder row = history.findViewHolderForAdapterPosition(0);
        assertEquals("Debit", ((TextView) row.itemView.findViewById(R.id.statusTxt)).getText().toString());
    }

    @Test
    public void creditTransferToANumberDialledWith011GoesToThatNumber() {
        String number = signedUp("7700901214");
        Backend.Account receiver = openTransfer(number, "447700901298");
        backend.onboard = null;

        transfer(number, "011 44 7700 901298");
        assertEquals(new BigDecimal("1.00"), receiver.balance);
    }
}
