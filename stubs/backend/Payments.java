/*
 * The payment answers of the backend stand-in (see Backend): which ways and amounts an account
 * may top up with, its stored cards, the charges, recharge coupons, and the payment history with
 * its follow-up counts. No charge is ever paid here: a card is declined or waits for its 3-D
 * Secure page, PayPal, Google Play and crypto payments wait for a confirmation that never comes.
 * Only a test's own call (Backend.credit) adds credit, and a recharge coupon that the backend
 * holds adds its amount.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.lanvolia.payments_lanvolia.PaymentEncryptor;

public class Payments {
    /** A card that an account stored. */
    public static class Card {
        public final String id;
        public String last4;
        public String brand;
        public boolean preferred;
        public boolean expired;
        public boolean autopay;
        public String autopayAmount = "0";
        /** The issuer asks for its 3-D Secure page on a charge; any other card is declined. */
        public boolean threeDSecure;

        public Card(String id, String last4, String brand) {
            this.id = id;
            this.last4 = last4;
            this.brand = brand;
        }
    }

    /** What topupcheckv2 answers an account unless a test changes it: the tiles and the ways. */
    static final Map<String, String> TOPUP = Map.of("Allow1", "1", "Allow5", "0", "Allow10", "0", "Allow25", "0",
            "Allow50", "0", "Allow100", "0", "CC", "Yes", "paypal", "Yes", "androidinapp", "Yes", "cashu", "1");

    private final Backend backend;
    private final String host;

    Payments(Backend backend, String host) {
        this.backend = backend;
        this.host = host;
    }

    /** The answer to a payment method, or null when the method is not one of them. */
    String answer(String method, Map<String, String> p) {
        Backend.Account account = backend.accounts.get(p.getOrDefault("username", ""));
        switch (method) {
            case "topupcheckv2":
                return topupCheck(account);
            case "viewfp":
                return cards(account);
            case "fpsave":
                return preferCard(account, p.get("ID"));
            case "autopay":
                return autopay(account, p.get("ID"), p.getOrDefault("ap", "0"));
            case "delfp":
                return deleteCard(account, p.get("id"));
            case "cchistory":
                return billing(account);
            case "updatepincustomer":
                return updateCard(account, p);
            case "tokenv2":
                return chargeCard(account, p);
            case "cardpay":
                return chargeNewCard(account, p);
            case "paypalverify":
                return verifyPaypal(account, p);
            case "androidinapp":
                return inAppPurchase(account, p);
            case "cryptopay":
                return cryptoPay(p.getOrDefault("token", ""));
            case "history":
                return cryptoHistory(account, p.get("password"));
            case "pin":
                return coupon(account, p);
            case "paymentsa":
                return history(account);
            case "payment_check":
                return account == null ? Backend.reply("Result", "2") : Backend.reply("Result", paid(account) > 0 ? "0" : "1");
            case "paymentsattribution":
                return account == null ? Backend.reply("Result", "0") : Backend.reply("Result", String.valueOf(paid(account)));
            default:
                return null;
        }
    }

    /**
     * The ways and amounts that the account may use, its best owned discount (the voucher tile
     * shows without one), and uname "1" while it has no name, which sends the user to the profile.
     */
    private String topupCheck(Backend.Account account) {
        if (account == null) {
            return Backend.reply("Error", "Unknown account");
        }
        int discount = 0;
        for (Map<String, String> offer : backend.offers) {
            if ("1".equals(offer.get("owned"))) {
                discount = Math.max(discount, Integer.parseInt(offer.getOrDefault("discount", "0")));
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "0");
        account.topup.forEach(json::addProperty);
        json.addProperty("PP", "USD");
        json.addProperty("discount", discount);
        json.addProperty("address", "1");
        json.addProperty("uname", account.firstName.isEmpty() ? "1" : "0");
        return json.toString();
    }

    /** "2" with the stored cards; "0" for an account with none, which may store the card it pays with. */
    private String cards(Backend.Account account) {
        if (account == null) {
            return Backend.reply("error", "Unknown account");
        }
        if (account.cards.isEmpty()) {
            return Backend.reply("Result", "0");
        }
        JsonArray list = new JsonArray();
        for (Card card : account.cards) {
            JsonObject json = new JsonObject();
            json.addProperty("last4", card.last4);
            json.addProperty("ID", card.id);
            json.addProperty("brand", card.brand);
            json.addProperty("preferred", card.preferred ? "1" : "0");
            json.addProperty("autopay", card.autopay ? "1" : "0");
            json.addProperty("autopayamount", card.autopayAmount);
            json.addProperty("expired", card.expired ? "1" : "0");
            list.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "2");
        json.add("cards", list);
        return json.toString();
    }

    private static Card card(Backend.Account account, String id) {
        if (account != null) {
            for (Card card : account.cards) {
                if (card.id.equals(id)) {
                    return card;
                }
            }
        }
        return null;
    }

    private String preferCard(Backend.Account account, String id) {
        Card chosen = card(account, id);
        if (chosen == null) {
            return Backend.reply("Result", "1");
        }
        for (Card card : account.cards) {
            card.preferred = card == chosen;
        }
        return Backend.reply("Result", "0");
    }

    /** Autopay with the amount ("0" turns it off); one card of the account at most has it. */
    private String autopay(Backend.Account account, String id, String amount) {
        Card chosen = card(account, id);
        if (chosen == null) {
            return Backend.reply("Result", "1");
        }
        for (Card card : account.cards) {
            if (card == chosen || !amount.equals("0")) {
                card.autopay = card == chosen && !amount.equals("0");
                card.autopayAmount = card.autopay ? amount : "0";
            }
        }
        return Backend.reply("Result", "0");
    }

    private String deleteCard(Backend.Account account, String id) {
        Card card = card(account, id);
        if (card == null) {
            return Backend.reply("Result", "1");
        }
        account.cards.remove(card);
        return Backend.reply("Result", "0");
    }

    /** The billing details that the account gave last; "1" before it gave any. */
    private String billing(Backend.Account account) {
        if (account == null || account.billing.isEmpty()) {
            return Backend.reply("Result", "1");
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "0");
        account.billing.forEach(json::addProperty);
        return json.toString();
    }

    /** New details of a stored card: a valid number that has not expired takes its place. */
    private String updateCard(Backend.Account account, Map<String, String> p) {
        Card card = card(account, p.get("ID"));
        String number = p.getOrDefault("number", "");
        if (card == null) {
            return Backend.reply("Result", "1", "message", "Card not found");
        }
        if (!validCardNumber(number)) {
            return Backend.reply("Result", "1", "message", "Invalid card number");
        }
        if (expired(p.get("expiry_month"), p.get("expiry_year"))) {
            return Backend.reply("Result", "1", "message", "The card has expired");
        }
        card.last4 = number.substring(number.length() - 4);
        card.brand = brand(number);
        card.expired = false;
        for (String key : new String[] {"name", "address_line1", "address_line2", "address_city", "address_postcode",
                "address_state", "address_country"}) {
            account.billing.put(key, p.getOrDefault(key, ""));
        }
        return Backend.reply("Result", "0", "message", "Card details updated");
    }

    /** A stored card's charge: its 3-D Secure page when the issuer asks for one, else declined. */
    private String chargeCard(Backend.Account account, Map<String, String> p) {
        Card card = card(account, p.get("ID"));
        String amount = p.getOrDefault("amount", "");
        if (card == null || !card.last4.equals(p.get("last4"))) {
            return Backend.reply("Result", "1", "Error", "Card not found");
        }
        if (card.expired) {
            return Backend.reply("Result", "1", "Error", "Your card has expired");
        }
        if (!card.threeDSecure) {
            return Backend.reply("Result", "1", "Error", "Your card was declined");
        }
        record(account, amount, "TOPUP : Card payment waiting for 3-D Secure", "5");
        return Backend.reply("Result", "10", "Message", "\"<html><body><h3>Verify this payment</h3><p>Your bank asks you to"
                + " confirm USD " + amount + " to Lanvolia from the card ending " + card.last4 + ".</p></body></html>\"");
    }

    /** A new card's charge is declined, so the card is not stored either. */
    private String chargeNewCard(Backend.Account account, Map<String, String> p) {
        if (account == null) {
            return Backend.reply("error", "Unknown account");
        }
        if (!validCardNumber(p.getOrDefault("number", ""))) {
            return Backend.reply("Result", "1", "Error", "Invalid card number");
        }
        return Backend.reply("Result", "1", "Error", "Your card was declined");
    }

    /** A PayPal payment waits for PayPal's confirmation. */
    private String verifyPaypal(Backend.Account account, Map<String, String> p) {
        if (account == null || p.getOrDefault("paymentid", "").isEmpty()) {
            return Backend.reply("Result", "1", "Message", "Payment not found");
        }
        record(account, "", "TOPUP : PayPal payment " + p.get("paymentid") + " being verified", "5");
        return Backend.reply("Result", "0", "Message", "Your payment is being verified. Your balance is updated once"
                + " PayPal confirms it.");
    }

    /** A Google Play purchase waits for the store's confirmation. */
    private String inAppPurchase(Backend.Account account, Map<String, String> p) {
        if (account == null) {
            return Backend.reply("Result", "1");
        }
        record(account, p.getOrDefault("productId", "").replace("dollar_", ""), "TOPUP : Google Play order "
                + p.getOrDefault("orderID", "") + " waiting for the store", "5");
        return Backend.reply("Result", "2", "Message", "The purchase waits for Google Play's confirmation");
    }

    /** A crypto order for the account that the token names, waiting for its coins on the gateway page. */
    private String cryptoPay(String token) {
        JsonObject request;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PaymentEncryptor.getKey(), "AES"),
                    new IvParameterSpec(PaymentEncryptor.getIv()));
            String inner = new String(Base64.getMimeDecoder().decode(token), StandardCharsets.UTF_8);
            request = JsonParser.parseString(new String(cipher.doFinal(Base64.getDecoder().decode(inner)),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return Backend.reply("error", "Invalid payment token");
        }
        Backend.Account account = backend.accounts.get(request.get("username").getAsString());
        if (account == null || account.pin == null || !account.pin.equals(request.get("password").getAsString())) {
            return Backend.reply("error", "Unknown account");
        }
        String orderId = "LV" + (1000 + account.cryptoOrders.size());
        Map<String, String> order = new HashMap<>();
        order.put("orderid", orderId);
        order.put("date", now());
        order.put("amount", request.get("amount").getAsString());
        order.put("status", "Waiting for payment");
        order.put("network_status", "0 confirmations");
        order.put("paymentststus", "1");
        order.put("url", "https://" + host + "/crypto/" + orderId);
        account.cryptoOrders.add(0, order);
        return Backend.reply("Result", "0", "url", order.get("url"));
    }

    private String cryptoHistory(Backend.Account account, String password) {
        if (account == null || account.pin == null || !account.pin.equals(password)) {
            return Backend.reply("error", "Unknown account");
        }
        JsonObject json = new JsonObject();
        json.add("Result", Backend.array(account.cryptoOrders));
        return json.toString();
    }

    /** A recharge coupon that the backend holds adds its amount once: "0"; "1" unknown or used; "2" a wrong password. */
    private String coupon(Backend.Account account, Map<String, String> p) {
        if (account == null || account.pin == null || !account.pin.equals(p.get("password"))) {
            return Backend.reply("Result", "2");
        }
        String amount = backend.coupons.remove(p.getOrDefault("code", ""));
        if (amount == null) {
            return Backend.reply("Result", "1");
        }
        backend.credit(account.number, amount);
        record(account, amount, "Recharge coupon", "2");
        return Backend.reply("Result", "0", "Amount", amount);
    }

    /** The account's payment history; "1" while it has none. */
    private String history(Backend.Account account) {
        if (account == null || account.payments.isEmpty()) {
            return Backend.reply("Result", "1");
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "0");
        json.add("Payments", Backend.array(account.payments));
        return json.toString();
    }

    /** A row of the account's payment history, newest first; type 1 payment, 2 credit, 3 debit, 5 pending. */
    static void record(Backend.Account account, String amount, String description, String type) {
        Map<String, String> row = new HashMap<>();
        row.put("amount", amount);
        row.put("Date", now());
        row.put("description", description);
        row.put("type", type);
        account.payments.add(0, row);
    }

    private static long paid(Backend.Account account) {
        return account.payments.stream().filter(row -> row.get("type").equals("1")).count();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** 12 to 19 digits that pass the Luhn check. */
    static boolean validCardNumber(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    /** The brand that a card number's leading digits name, as the app's card icons know them. */
    static String brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        return two / 10 == 4 ? "Visa"
                : two >= 51 && two <= 55 || four >= 2221 && four <= 2720 ? "Mastercard"
                : two == 34 || two == 37 ? "American Express"
                : four == 6011 || two == 65 || four >= 6440 && four <= 6499 ? "Discover"
                : four >= 3528 && four <= 3589 ? "JCB"
                : four >= 3000 && four <= 3059 || two == 36 || two == 38 || two == 39 ? "Diners Club" : "Unknown";
    }

    /** Whether a card's month and year ("MM", "YYYY" or "YY") lie before this month; a bad value counts as expired. */
    private static boolean expired(String month, String year) {
        try {
            int y = Integer.parseInt(year);
            y = y < 100 ? 2000 + y : y;
            Calendar now = Calendar.getInstance();
            return y * 12 + Integer.parseInt(month) < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}
