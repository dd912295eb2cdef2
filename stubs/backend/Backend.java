/*
 * The state and the answers of the backend stand-in (see BackendServer). Each method answers
 * with the keys that the app reads, computed from the request and from what the backend holds:
 * accounts by number, the codes it sent, balances and the devices that reported in. Payments
 * are never completed here; only a test's own call may credit a balance.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    /** One customer, keyed by the full number without "+". */
    public static class Account {
        public final String number;
        /** The SIP password, which the app keeps as uPassword. */
        public String pin;
        /** The password of the web login, set at registration. */
        public String webPassword = "";
        public String email = "";
        public String firstName = "";
        public String lastName = "";
        public boolean verified;
        /** Registered with a Google account, whose e-mail code stands in for the web password. */
        public boolean google;
        public boolean emailConfirmed;
        public BigDecimal balance = BigDecimal.ZERO;
        public String token = "0";
        public final Set<String> devices = ConcurrentHashMap.newKeySet();
        public final Set<String> events = ConcurrentHashMap.newKeySet();
        /** The attribution ids that the app reported (adjust): adid, and gps_adid or oaid. */
        public final Map<String, String> attribution = new ConcurrentHashMap<>();
        /** The problem reports: rating, issue and its text, one map each. */
        public final List<Map<String, String>> feedback = java.util.Collections.synchronizedList(new ArrayList<>());
        /** The notices that the account read, as "notiid apoint". */
        public final List<String> noticesRead = java.util.Collections.synchronizedList(new ArrayList<>());
        /** A credit transfer that waits for its one-time code: the receiver and the amount. */
        String[] pendingTransfer;
        /** The new e-mail address that waits for its code. */
        String pendingEmail;
        /** The caller IDs of the account (its own number first) and the one that calls show. */
        public final List<String> callerIds = java.util.Collections.synchronizedList(new ArrayList<>());
        public volatile String activeCallerId;
        /** The vouchers that the account redeemed. */
        public final Set<String> vouchersUsed = ConcurrentHashMap.newKeySet();
        /** A caller ID that waits for its code. */
        String pendingCallerId;
        /** The tests that the account takes part in (calls, sms), each "1" or "0". */
        public final Map<String, String> testers = new ConcurrentHashMap<>();
        /** The text messages sent from the account, as "to: text". */
        public final List<String> texts = java.util.Collections.synchronizedList(new ArrayList<>());
        /** The ways and amounts that topupcheckv2 offers the account (see Payments.TOPUP). */
        public final Map<String, String> topup = new ConcurrentHashMap<>(Payments.TOPUP);
        /** The stored cards, and the billing details that the account gave last. */
        public final List<Payments.Card> cards = java.util.Collections.synchronizedList(new ArrayList<>());
        public final Map<String, String> billing = new ConcurrentHashMap<>();
        /** The payment history (amount, Date, description, type) and the crypto orders, newest first. */
        public final List<Map<String, String>> payments = java.util.Collections.synchronizedList(new ArrayList<>());
        public final List<Map<String, String>> cryptoOrders = java.util.Collections.synchronizedList(new ArrayList<>());

        public Account(String number) {
            this.number = number;
        }
    }

    /** A country that the backend knows: ISO code, name, dial code, currency, US dollar rate. */
    static final String[][] COUNTRIES = {
            {"GB", "United Kingdom", "44", "GBP", "0.79"},
            {"US", "United States", "1", "USD", "1"},
            {"IN", "India", "91", "INR", "83.20"},
            {"PK", "Pakistan", "92", "PKR", "278.50"},
            {"NG", "Nigeria", "234", "NGN", "1500"},
    };
    /** Currencies that the rate screens offer besides the countries' own, with their US dollar rate. */
    static final String[][] OTHER_CURRENCIES = {{"EUR", "0.92"}};

    private static final SecureRandom random = new SecureRandom();

    private final String host;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The sign-in screen's popup: imageurl, popupmessage and buttonAction, or null for none. */
    public volatile Map<String, String> signInPopup;
    /** The notice that the operators posted for the popup, or null for none. */
    public volatile Map<String, String> notice;
    /**
     * The dialer's onboarding banner that the operators set for new accounts: its Result (2, 3 or
     * 10) with the fields of that result, or null for none (Result 1: ask again a day later).
     */
    public volatile Map<String, String> onboard;
    /** The credit offers: countdown, owned, discount, validtill, Credit, Voucher, and dvalid as a comma list. */
    public final List<Map<String, String>> offers = java.util.Collections.synchronizedList(new ArrayList<>());
    /** The newest app version code and rate-table version, as the update check reads them. */
    public volatile String appVersion = "5094";
    public volatile String rateVersion = "4.7";
    /** The rate-table changes that lead to each version, as prefix, rate, type, tab, ISO2, Description. */
    public final Map<String, List<Map<String, String>>> rateChanges = new ConcurrentHashMap<>();
    /** The SIP domain and proxy that init gives (null: this host), and the hours until the app asks again. */
    public volatile String sipDomain;
    public volatile String recheckHours = "24";
    /** The media encryption that init gives: "0" (none), zrtp, srtp or dtls. */
    public volatile String encryption = "0";
    /** The numbers that the A/B test gives its second layout (ab answers Result "1"). */
    public final Set<String> abTestGroup = ConcurrentHashMap.newKeySet();
    /** The support desk's presence, as support.cfc status gives it: Online, Away or Offline. */
    public volatile String supportPresence = "Online";
    /** Answers every request with the IP-blocked reply while set. */
    public volatile boolean blocked;
    /** What the app posted to support.cfc user: each chat message with its ticket, subject and attachment. */
    public final List<Map<String, String>> supportPosts = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * How checksms (sms=1) tells the app to bring a code: verification ("0" by the backend, "1" or
     * "2" by a Firebase phone sign-in), sendcall and callno (a flash call while sendcall is "0" and
     * callno is not), whatsappsupport and smsno (the resend choices), and sendotp (the WhatsApp
     * number that sends codes on request, or "0").
     */
    public final Map<String, String> codeModes = new ConcurrentHashMap<>(Map.of("verification", "0", "sendcall", "1",
            "callno", "0", "whatsappsupport", "1", "smsno", "2", "sendotp", "0"));
    /**
     * What checksms (sms=1) answers a number without a verified account: "no" (the code screen,
     * the code sent at once when it goes by SMS) or "2" (the account details first, where the user
     * picks how the code comes).
     */
    public volatile String newNumberAnswer = "no";
    /** The ways that checksms offers a number without a verified account to bring its code: "sms", "whatsapp" or both. */
    public final List<String> newNumberOptions = new java.util.concurrent.CopyOnWriteArrayList<>(List.of("sms"));
    /**
     * The voucher codes that the backend knows, each with its Type ("discount" or "credit"), its
     * Amount (a percentage or dollars) and, for a discount, discountexp. Each account redeems a
     * code once; a credit voucher adds its amount to the balance.
     */
    public final Map<String, Map<String, String>> vouchers = new ConcurrentHashMap<>();
    /** The recharge coupons that the backend holds, each code with the dollars it adds once. */
    public final Map<String, String> coupons = new ConcurrentHashMap<>();
    /** Whether the operators offer caller IDs (cli) and rewards for inviting friends (referral), and the reward. */
    public volatile boolean callerIdOffered = true;
    public volatile boolean referralOffered = true;
    public volatile String referralAmount = "1.00";
    /** The methods asked of the backend, in order. */
    public final List<String> asked = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * The last code sent to each number (or e-mail address), by SMS, WhatsApp, call or mail; after
     * a Firebase phone sign-in, the Firebase user id of the number.
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The numbers that were told to verify through a Firebase phone sign-in (vsms). */
    private final Set<String> firebaseNumbers = ConcurrentHashMap.newKeySet();

    private final Payments payments;

    Backend(String host) {
        this.host = host;
        payments = new Payments(this, host);
    }

    /** The last verification code that the backend sent to a number or an e-mail address. */
    public String lastCode(String to) {
        return codes.get(to);
    }

    /** Adds credit to an account, as a completed payment would; only tests call it. */
    public void credit(String number, String amount) {
        Account account = accounts.get(number);
        account.balance = account.balance.add(new BigDecimal(amount));
    }

    String lanvolia(Map<String, String> p) {
        String method = p.getOrDefault("method", "");
        asked.add(method);
        if (blocked) {
            return reply("blocked", "1");
        }
        switch (method) {
            case "iptocountrydir":
                return ipToCountry();
            case "init":
                return init(p);
            case "checksms":
                return p.getOrDefault("sms", "").equals("2") ? checkCode(p) : lookUp(p);
            case "RESENDSMS":
                return reply("result", sendCode(p.get("username_lanvolia"), "SMS"));
            case "vsms":
                return firebaseCode(p.get("username"));
            case "whatsappverify":
                return reply("result", sendCode(p.get("username"), "WhatsApp"));
            case "fbverify":
                return firebaseVerify(p.get("username"), p.getOrDefault("token", ""));
            case "flashcall":
                return flashCall(p.get("username"));
            case "login":
                return login(p);
            case "Loginconfirm":
                return loginConfirm(p);
            case "loginconfirm":
                return webLogin(p);
            case "registerflash":
                return register(p);
            case "emailstatus":
                return emailStatus(p);
            case "emailotp":
                return emailOtp(p);
            case "googleauth2":
                return googleAuth(p);
            case "changephone":
                return changePhone(p);
            case "phonecountry":
            case "homecountry":
                return country(p.get("username"));
            case "finance":
                return finance(p.get("to"));
            case "Devices_update":
                return deviceUpdate(p);
            case "androidtoken":
                return token(p);
            case "adjust":
                return adjust(p);
            case "feedback":
                return feedback(p);
            case "ab":
                return reply("Result", abTestGroup.contains(p.getOrDefault("username", "")) ? "1" : "0");
            case "supportv2":
                return reply("Result", supportPresence.equalsIgnoreCase("online") ? "0"
                        : supportPresence.equalsIgnoreCase("away") ? "2" : "1");
            case "cli":
                return reply("Result", callerIdOffered ? "0" : "1");
            case "referral":
                return referral(p.getOrDefault("username", ""));
            case "testers":
                return testers(p);
            case "viewcli":
                return viewCli(p);
            case "setcli":
                return setCli(p);
            case "addcli":
                return addCli(p);
            case "changecli_complete":
                return confirmCli(p);
            case "accountinfo":
                return accountInfo(p.getOrDefault("username", ""));
            case "updatename":
                return updateName(p);
            case "apply_vouchersv2":
                return applyVoucher(p);
            case "Devices":
                return devices(p);
            case "events":
                return events(p);
            case "CHECKLOGIN":
                return checkLogin(p);
            case "balance":
                return balance(p.get("username"));
            case "popup":
                return popup();
            case "mycreditsv3":
                return offers(p);
            case "onboard":
                return onboard(p.getOrDefault("username", ""));
            case "avertion":
                return reply("result", appVersion, "rate", rateVersion);
            case "provisioning":
                return provisioning(p);
            case "ratechanges":
                return rateChanges(p.getOrDefault("version", "0"));
            case "pclist":
                return contacts(p.getOrDefault("number", ""));
            case "sendsms":
                return sendText(p);
            case "notistatus":
                return noticeRead(p);
            case "webpassword":
                return webPassword(p);
            case "transfer":
                return transfer(p);
            case "change_email":
                return changeEmail(p);
            case "change_email_complete":
                return changeEmailComplete(p);
            default:
                String answer = payments.answer(method, p);
                return answer != null ? answer : reply("error", "unknown method " + method);
        }
    }

    String support(Map<String, String> p) {
        switch (p.getOrDefault("method", "")) {
            case "status":
                return reply("Result", supportPresence);
            case "user":
                supportPosts.add(Map.copyOf(p));
                return reply("Result", "0");
            default:
                return reply("error", "unknown method " + p.get("method"));
        }
    }

    private boolean known(String number) {
        return number != null && accounts.containsKey(number);
    }

    private static boolean validNumber(String number) {
        return number != null && number.matches("[1-9][0-9]{7,14}") && countryOf(number) != null;
    }

    /** Makes a six-digit code for the number and sends it; the code stands until the next one. */
    private String sendCode(String to, String channel) {
        if (to == null || to.isEmpty()) {
            return "1";
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(to, code);
        System.out.println("backend: " + channel + " to " + to + ": " + code + " is your Lanvolia code");
        return "0";
    }

    /** The country that a caller's address maps to; on loopback, the setting backend.country. */
    private static String[] callerCountry() {
        String iso = System.getProperty("backend.country", "GB");
        for (String[] country : COUNTRIES) {
            if (country[0].equals(iso)) {
                return country;
            }
        }
        return COUNTRIES[0];
    }

    /** The country of a full number, by the longest dial code that starts it; null if none does. */
    static String[] countryOf(String number) {
        String[] best = null;
        for (String[] country : COUNTRIES) {
            if (number != null && number.startsWith(country[2]) && (best == null || country[2].length() > best[2].length())) {
                best = country;
            }
        }
        return best;
    }

    private String ipToCountry() {
        String[] country = callerCountry();
        Map<String, String> popup = signInPopup == null ? Map.of() : signInPopup;
        return reply("country", country[0], "name", country[1], "prefix", country[2], "support", "0",
                "webservice", host, "imageurl", popup.getOrDefault("imageurl", ""),
                "popupmessage", popup.getOrDefault("popupmessage", "0"),
                "buttonAction", popup.getOrDefault("buttonAction", "0"), "currency", country[3]);
    }

    /** The SIP settings of an account; "defaultuser" gets them too, for a device with no account yet. */
    private String init(Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        Account account = accounts.get(username);
        if (account == null && !username.equals("defaultuser")) {
            return reply("Result", "1");
        }
        String sipHost = sipDomain != null ? sipDomain : host.substring(0, host.indexOf(':'));
        return reply("Result", "0", "CB", "4", "C", "2", "domain", sipHost, "proxy", sipHost, "stun", "0", "en", encryption,
                "ch", "0", "rt", recheckHours, "ds", "1", "webservice", host, "activecli", account == null ? "0"
                : account.activeCallerId == null ? account.number : account.activeCallerId);
    }

    /** How a number may get its code: SMS and WhatsApp for a known account, newNumberOptions for another; the rest as codeModes says. */
    private void addOptions(JsonObject json, boolean known) {
        JsonArray options = new JsonArray();
        (known ? List.of("sms", "whatsapp") : newNumberOptions).forEach(options::add);
        json.add("options", options);
        codeModes.forEach(json::addProperty);
        json.addProperty("recaptcha", "0");
    }

    /** A code goes by SMS unless a Firebase phone sign-in or a call is to bring it. */
    private boolean codeBySms() {
        return codeModes.get("verification").equals("0")
                && !(codeModes.get("sendcall").equals("0") && !codeModes.get("callno").equals("0"));
    }

    /**
     * A number entered at sign-in: "1" when it is not a phone number, "0" with the password when
     * this device already holds the account, "yes" for an account to sign in to by code, and
     * "no" for a new number, to which the sign-up code is sent at once.
     */
    private String lookUp(Map<String, String> p) {
        String number = p.get("username_lanvolia");
        if (!validNumber(number)) {
            return reply("result", "1");
        }
        Account account = accounts.get(number);
        if (account != null && account.verified && account.devices.contains(p.getOrDefault("imei", ""))) {
            return reply("result", "0", "password", account.pin);
        }
        JsonObject json = new JsonObject();
        boolean verified = account != null && account.verified;
        json.addProperty("result", verified ? "yes" : newNumberAnswer);
        addOptions(json, verified);
        if (!verified && newNumberAnswer.equals("no") && codeBySms()) {
            sendCode(number, "SMS");
        }
        return json.toString();
    }

    /** A sign-up code: the right one creates (or confirms) the account and gives its SIP password. */
    private String checkCode(Map<String, String> p) {
        String number = p.get("username_lanvolia");
        String code = p.get("smscode_lanvolia");
        if (number == null || code == null || !code.equals(codes.get(number))) {
            return reply("result", "1", "pin", "0");
        }
        codes.remove(number);
        Account account = accounts.computeIfAbsent(number, Account::new);
        account.verified = true;
        if (account.pin == null) {
            account.pin = newPin();
        }
        return reply("result", "0", "pin", account.pin);
    }

    private static String newPin() {
        return String.format("%08d", random.nextInt(100000000));
    }

    /** A call whose caller number ends with the four-digit code. */
    private String flashCall(String number) {
        if (!validNumber(number)) {
            return reply("result", "1");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(number, code);
        System.out.println("backend: call to " + number + " from +44700000" + code);
        return reply("result", "0");
    }

    /**
     * A code to an account's number, also one not verified yet: type "1" sends the SMS ("0"),
     * "3" sends it again ("0"), "2" calls with it ("1", a call follows). "2" refuses an unknown number.
     */
    private String login(Map<String, String> p) {
        String number = p.get("username");
        if (!known(number)) {
            return reply("result", "2");
        }
        boolean call = p.getOrDefault("type", "1").equals("2");
        sendCode(number, call ? "call" : "SMS");
        return reply("result", call ? "1" : "0");
    }

    private String loginConfirm(Map<String, String> p) {
        String number = p.get("username");
        Account account = accounts.get(number);
        String code = p.get("smscode");
        if (account == null || code == null || !code.equals(codes.get(number))) {
            return reply("result", "1", "pin", "0", "uname", "0");
        }
        codes.remove(number);
        return reply("result", "0", "pin", account.pin, "uname", account.number);
    }

    /** Sign-in with the web password (or a confirmed Google e-mail): "0" with the SIP password, "2" while the number is unverified. */
    private String webLogin(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        boolean byMail = account != null && account.google && account.emailConfirmed;
        if (account == null || !(byMail || account.webPassword.equals(p.get("password")))) {
            return reply("result", "1", "pin", "0");
        }
        return reply("result", account.verified ? "0" : "2", "pin", account.verified ? account.pin : "0");
    }

    /** Registration with a Google profile: "0" for each field that is fine, "1" invalid, "2" taken. */
    private String register(Map<String, String> p) {
        String number = p.get("fullphone");
        String email = p.getOrDefault("email_lanvolia", "");
        String password = p.getOrDefault("password_lanvolia", "");
        String phone = !validNumber(number) ? "1" : known(number) ? "2" : "0";
        String mail = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "1"
                : accounts.values().stream().anyMatch(a -> a.email.equalsIgnoreCase(email)) ? "2" : "0";
        String pass = password.length() >= 6 ? "0" : "1";
        if (phone.equals("0") && mail.equals("0") && pass.equals("0")) {
            Account account = new Account(number);
            account.webPassword = password;
            account.email = email;
            account.firstName = p.getOrDefault("firstname", "");
            account.lastName = p.getOrDefault("lastname", "");
            account.google = "1".equals(p.get("googleauth"));
            accounts.put(number, account);
        }
        return reply("password", pass, "phone", phone, "email", mail);
    }

    /** Sends the e-mail code of a registered, unverified account. */
    private String emailStatus(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        if (account == null || !account.email.equalsIgnoreCase(p.getOrDefault("email", ""))) {
            return reply("Result", "1", "account", "0");
        }
        sendCode(account.email, "mail");
        return reply("Result", "0", "account", "1");
    }

    private String emailOtp(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        String otp = p.get("otp");
        if (account == null || otp == null || !otp.equals(codes.get(account.email))) {
            return reply("Result", "1");
        }
        codes.remove(account.email);
        account.emailConfirmed = true;
        return reply("Result", "0");
    }

    /** Google sign-in: a known e-mail signs in ("0"), an unknown one registers ("1"). */
    private String googleAuth(Map<String, String> p) {
        if (p.getOrDefault("token", "").isEmpty()) {
            return reply("Result", "2");
        }
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(p.getOrDefault("email", ""))) {
                return reply("Result", "0", "username", account.number, "Pin", account.verified ? account.pin : "0",
                        "loginpin", account.webPassword);
            }
        }
        return reply("Result", "1");
    }

    private String changePhone(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        String newNumber = p.get("newnumber");
        if (account == null || !account.webPassword.equals(p.get("password")) && !account.devices.contains(p.getOrDefault("uuid", ""))) {
            return reply("result", "1");
        }
        if (!validNumber(newNumber) || known(newNumber)) {
            return reply("result", "2");
        }
        accounts.remove(account.number);
        Account moved = new Account(newNumber);
        moved.pin = account.pin;
        moved.webPassword = account.webPassword;
        moved.email = account.email;
        moved.balance = account.balance;
        accounts.put(newNumber, moved);
        return reply("result", "0");
    }

    private String country(String number) {
        String[] country = countryOf(number);
        if (country == null) {
            return reply("Result", "1");
        }
        return reply("Result", "0", "Country", country[1], "ISO", country[0], "Code", country[2], "Currency_Code", country[3]);
    }

    /** How many units of the currency one US dollar buys. */
    private String finance(String currency) {
        for (String[] country : COUNTRIES) {
            if (country[3].equals(currency)) {
                return reply("Result", country[4]);
            }
        }
        for (String[] other : OTHER_CURRENCIES) {
            if (other[0].equals(currency)) {
                return reply("Result", other[1]);
            }
        }
        return reply("error", "unknown currency");
    }

    /** The device that an account registered from; later look-ups from it sign in at once. */
    private String devices(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        if (account == null) {
            return reply("result", "1");
        }
        account.devices.add(p.getOrDefault("imei", ""));
        return reply("result", "0");
    }

    private String deviceUpdate(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        if (account == null) {
            return reply("Result", "1");
        }
        account.devices.add(p.getOrDefault("imei", ""));
        return reply("Result", "0");
    }

    /** Keeps the push token of an account whose password matches. */
    private String token(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        if (account == null || account.pin == null || !account.pin.equals(p.get("password"))) {
            return reply("Result", "1");
        }
        String token = p.getOrDefault("token", "0");
        account.token = token.equals("0") ? p.getOrDefault("token_ones", "0") : token;
        return reply("Result", "0");
    }

    /** The offers as a "Result" array, to an account that gives its SIP password; "1" to any other. */
    private String offers(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null || !account.pin.equals(p.get("password"))) {
            return reply("Result", "1");
        }
        JsonArray list = new JsonArray();
        for (Map<String, String> offer : offers) {
            JsonObject json = new JsonObject();
            offer.forEach((key, value) -> {
                if (key.equals("dvalid")) {
                    JsonArray methods = new JsonArray();
                    for (String method : value.split(",")) {
                        methods.add(method);
                    }
                    json.add(key, methods);
                } else {
                    json.addProperty(key, value);
                }
            });
            list.add(json);
        }
        JsonObject json = new JsonObject();
        json.add("Result", list);
        return json.toString();
    }

    /** The onboarding banner to a known account; "1" when there is none, or to an unknown account. */
    private String onboard(String number) {
        Map<String, String> banner = onboard;
        if (banner == null || !known(number)) {
            return reply("Result", "1");
        }
        JsonObject json = new JsonObject();
        banner.forEach(json::addProperty);
        return json.toString();
    }

    /** "2" with the posted notice, "1" when there is none. */
    private String popup() {
        Map<String, String> posted = notice;
        if (posted == null) {
            return reply("Result", "1");
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "2");
        posted.forEach(json::addProperty);
        return json.toString();
    }

    /** The first call, first open and second open are each reported once. */
    private String events(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        String event = p.getOrDefault("event", "");
        if (account == null) {
            return reply("Result", "2");
        }
        if (!account.events.add(event)) {
            return reply("Result", "1");
        }
        // No payment is ever completed here, so a payment that the app reports is a first failure.
        String name = event.equals("firstcall") ? "first_call" : event.equals("payment") ? "payment_first_fail" : event;
        return reply("Result", "0", "ADJUST", name + "_lanvolia", "FIREBASE", name + "_lanvolia");
    }

    /** "1" when the account is gone or its password changed, so the app signs out. */
    private String checkLogin(Map<String, String> p) {
        Account account = accounts.get(p.get("username_lanvolia"));
        boolean ok = account != null && account.pin != null && account.pin.equals(p.get("password_lanvolia"));
        return reply("result", ok ? "0" : "1", "resetdata", "0");
    }

    private String balance(String number) {
        Account account = accounts.get(number);
        if (account == null) {
            return reply("result", "1");
        }
        return reply("result", "0", "balance", account.balance.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                "ADJUST", "0", "FIREBASE", "0");
    }

    /** A valid number may verify through a Firebase phone sign-in ("0"); fbverify then checks it. */
    private String firebaseCode(String number) {
        if (!validNumber(number)) {
            return reply("Result", "1");
        }
        firebaseNumbers.add(number);
        return reply("Result", "0");
    }

    /**
     * Checks a Firebase ID token against the number: its user must be the Firebase phone user of
     * "+number" (the Auth stand-in names a phone user by a hash of the number). The user id then
     * stands as the number's code, which checksms and Loginconfirm take.
     */
    private String firebaseVerify(String number, String token) {
        String uid = number == null ? "" : java.util.UUID.nameUUIDFromBytes(("+" + number).getBytes()).toString()
                .replace("-", "").substring(0, 28);
        if (!firebaseNumbers.contains(number) || !token.startsWith(uid + ".")) {
            return reply("result", "1");
        }
        codes.put(number, uid);
        return reply("result", "0");
    }

    /** Keeps the attribution ids of an account that gives its SIP password. */
    private String adjust(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null || account.pin == null || !account.pin.equals(p.get("password"))) {
            return reply("Result", "1");
        }
        for (String key : new String[] {"adid", "gps_adid", "oaid"}) {
            if (p.containsKey(key)) {
                account.attribution.put(key, p.get(key));
            }
        }
        return reply("Result", "0");
    }

    /** A call-quality report from "+number": its rating, issue and text are kept with the account. */
    private String feedback(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("number", "").replace("+", ""));
        if (account == null) {
            return reply("Result", "1");
        }
        account.feedback.add(Map.of("rating", p.getOrDefault("rating", ""), "issue", p.getOrDefault("issue", ""),
                "issue_detail", p.getOrDefault("issue_detail", "")));
        return reply("Result", "0");
    }

    /** Marks a notice read for an account, with where it was read (apoint). */
    private String noticeRead(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null) {
            return reply("Result", "1");
        }
        account.noticesRead.add(p.getOrDefault("notiid", "") + " " + p.getOrDefault("apoint", ""));
        return reply("Result", "0");
    }

    /** The password of the web login, to an account that gives its SIP password; made on first ask. */
    private String webPassword(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null || account.pin == null || !account.pin.equals(p.get("password"))) {
            return reply("result", "1");
        }
        if (account.webPassword.isEmpty()) {
            account.webPassword = newPin();
        }
        return reply("result", "0", "password", account.webPassword);
    }

    /**
     * Moves credit to another account. The first request (confirm "no") checks it and sends a
     * one-time code to the sender ("10"); the second (confirm "yes") with that code moves the
     * amount of the first, and a wrong code sends a new one ("10" again). Refusals: "1" to the
     * sender's own number, "2" a wrong web password, "3" an unknown receiver, "4" too little
     * credit, "5" an amount that is not one.
     */
    private String transfer(Map<String, String> p) {
        Account sender = accounts.get(p.getOrDefault("username", ""));
        String to = p.getOrDefault("mobile", "");
        if (sender == null || sender.webPassword.isEmpty() || !sender.webPassword.equals(p.get("password"))) {
            return reply("result", "2");
        }
        if (to.equals(sender.number)) {
            return reply("result", "1");
        }
        if (!known(to)) {
            return reply("result", "3");
        }
        if (!"yes".equals(p.get("confirm"))) {
            BigDecimal amount;
            try {
                amount = new BigDecimal(p.getOrDefault("amount", "").replaceAll("[^0-9.]", ""));
            } catch (NumberFormatException e) {
                return reply("result", "5");
            }
            if (sender.balance.compareTo(amount) < 0) {
                return reply("result", "4");
            }
            sender.pendingTransfer = new String[] {to, amount.toPlainString()};
            sendCode("transfer:" + sender.number, "push");
            return reply("result", "10");
        }
        String[] pending = sender.pendingTransfer;
        if (pending == null || !pending[0].equals(to) || !p.getOrDefault("otp", "").equals(codes.get("transfer:" + sender.number))) {
            sendCode("transfer:" + sender.number, "push");
            return reply("result", "10");
        }
        BigDecimal amount = new BigDecimal(pending[1]);
        if (sender.balance.compareTo(amount) < 0) {
            return reply("result", "4");
        }
        codes.remove("transfer:" + sender.number);
        sender.pendingTransfer = null;
        sender.balance = sender.balance.subtract(amount);
        credit(to, pending[1]);
        Payments.record(sender, pending[1], "Credit transfer to +" + to, "3");
        Payments.record(accounts.get(to), pending[1], "Credit transfer from +" + sender.number, "2");
        return reply("result", "0");
    }

    /** Sends a code for a new e-mail address of an account whose current one is given. */
    private String changeEmail(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        String email = p.getOrDefault("newemail", "");
        if (account == null || !account.email.equalsIgnoreCase(p.getOrDefault("currentemail", ""))
                || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return reply("result", "1");
        }
        account.pendingEmail = email;
        sendCode("email:" + account.number, "push");
        return reply("result", "0");
    }

    /** The right code makes the new e-mail address the account's. */
    private String changeEmailComplete(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null || account.pendingEmail == null || !account.pendingEmail.equalsIgnoreCase(p.getOrDefault("newemail", ""))
                || !p.getOrDefault("code", "").equals(codes.get("email:" + account.number))) {
            return reply("result", "1");
        }
        codes.remove("email:" + account.number);
        account.email = account.pendingEmail;
        account.pendingEmail = null;
        return reply("result", "0");
    }

    private static boolean pinOf(Account account, String password) {
        return account != null && account.pin != null && account.pin.equals(password);
    }

    /** The account's caller IDs: its own number, then those it proved, with the active one. */
    private static List<String> callerIdsOf(Account account) {
        if (account.callerIds.isEmpty()) {
            account.callerIds.add(account.number);
        }
        return account.callerIds;
    }

    /** The referral code of an account and the credit that a friend's sign-up gives; "1" while not offered. */
    private String referral(String number) {
        Account account = accounts.get(number);
        if (account == null || !referralOffered) {
            return reply("Result", "1");
        }
        return reply("Result", "0", "refcode", "LV" + Integer.toString(Math.abs(number.hashCode()) % 1000000, 36).toUpperCase(),
                "amount", referralAmount);
    }

    /** Takes an account into the call or SMS tests ("1") or out of them ("0"). */
    private String testers(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null) {
            return reply("Result", "1");
        }
        for (String test : new String[] {"calls", "sms"}) {
            if (p.containsKey(test)) {
                account.testers.put(test, p.get(test));
            }
        }
        return reply("Result", "0");
    }

    private String viewCli(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (!pinOf(account, p.get("password"))) {
            return reply("error", "Unknown account");
        }
        JsonArray list = new JsonArray();
        for (String cli : callerIdsOf(account)) {
            JsonObject row = new JsonObject();
            row.addProperty("cli", cli);
            row.addProperty("Active", cli.equals(account.activeCallerId == null ? account.number : account.activeCallerId) ? "1" : "0");
            list.add(row);
        }
        JsonObject json = new JsonObject();
        json.add("Result", list);
        return json.toString();
    }

    private String setCli(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (!pinOf(account, p.get("password"))) {
            return reply("error", "Unknown account");
        }
        if (!callerIdsOf(account).contains(p.getOrDefault("cli", ""))) {
            return reply("error", "This number is not one of your caller IDs");
        }
        account.activeCallerId = p.get("cli");
        return reply("result", "0");
    }

    /** A new caller ID for an account that gives its SIP password: a code goes to that number. */
    private String addCli(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("current_username_lanvolia", ""));
        String cli = p.getOrDefault("fullphone", "");
        if (!pinOf(account, p.get("code"))) {
            return reply("error", "Unknown account");
        }
        if (!validNumber(cli) || callerIdsOf(account).contains(cli)) {
            return reply("error", "This number can not be added");
        }
        account.pendingCallerId = cli;
        sendCode(cli, "SMS");
        return reply("result", "0");
    }

    /** The code sent to a new caller ID proves it: "0" adds it, "1" for a wrong code. */
    private String confirmCli(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("current_username_lanvolia", ""));
        String cli = p.getOrDefault("fullphone", "");
        if (account == null || !cli.equals(account.pendingCallerId)) {
            return reply("error", "No caller ID waits for a code");
        }
        if (!p.getOrDefault("code", "").equals(codes.get(cli))) {
            return reply("result", "1");
        }
        codes.remove(cli);
        account.pendingCallerId = null;
        callerIdsOf(account).add(cli);
        return reply("result", "0");
    }

    /** "0" with the voucher's Type and Amount; "1" when the account used it already; "2" for an unknown code. */
    private String applyVoucher(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (!pinOf(account, p.get("password"))) {
            return reply("error", "Unknown account");
        }
        String code = p.getOrDefault("voucher", "").trim();
        Map<String, String> voucher = vouchers.get(code);
        if (voucher == null) {
            return reply("Result", "2");
        }
        if (!account.vouchersUsed.add(code)) {
            return reply("Result", "1");
        }
        if (voucher.get("Type").equals("credit")) {
            credit(account.number, voucher.get("Amount"));
            Payments.record(account, voucher.get("Amount"), "Voucher " + code, "2");
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "0");
        voucher.forEach(json::addProperty);
        return json.toString();
    }

    private String accountInfo(String number) {
        Account account = accounts.get(number);
        if (account == null) {
            return reply("Result", "1");
        }
        return reply("Result", "0", "firstname", account.firstName, "lastname", account.lastName, "email", account.email,
                "device", "Android", "lastloginisp", "tempnetwork", "appver", "5094", "os", "Android", "platform", "Android");
    }

    private String updateName(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null) {
            return reply("Result", "1");
        }
        account.firstName = p.getOrDefault("fname", "");
        account.lastName = p.getOrDefault("lname", "");
        return reply("Result", "0");
    }

    /** A text message from an account that gives its SIP password, to a valid number. */
    private String sendText(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username_lanvolia", ""));
        if (account == null || account.pin == null || !account.pin.equals(p.get("password_lanvolia"))) {
            return reply("message", "Unknown account");
        }
        String to = p.getOrDefault("to_lanvolia", "");
        if (!validNumber(to)) {
            return reply("message", "Invalid number");
        }
        account.texts.add(to + ": " + p.getOrDefault("text_lanvolia", ""));
        return reply("message", "Message sent");
    }

    /**
     * The remote configuration document at /provisioning/<number>.xml, in the SDK's XML form: the
     * account's identity, proxy and credentials. Null for an unknown number.
     */
    String provisioningDocument(String path) {
        Account account = accounts.get(path.replaceFirst("^.*/", "").replaceFirst("\\.xml$", ""));
        if (account == null) {
            return null;
        }
        String sipHost = sipDomain != null ? sipDomain : host.substring(0, host.indexOf(':'));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config xmlns=\"http://www.linphone.org/xsds/lpconfig.xsd\">\n"
                + "<section name=\"proxy_0\">\n<entry name=\"reg_identity\">sip:" + account.number + "@" + sipHost + "</entry>\n"
                + "<entry name=\"reg_proxy\">&lt;sip:" + sipHost + ";transport=tls&gt;</entry>\n"
                + "<entry name=\"reg_sendregister\">1</entry>\n</section>\n"
                + "<section name=\"auth_info_0\">\n<entry name=\"username\">" + account.number + "</entry>\n"
                + "<entry name=\"passwd\">" + account.pin + "</entry>\n<entry name=\"domain\">" + sipHost + "</entry>\n"
                + "</section>\n</config>\n";
    }

    /** The remote configuration address of an account, for its number and SIP password. */
    private String provisioning(Map<String, String> p) {
        Account account = accounts.get(p.get("username"));
        if (account == null || account.pin == null || !account.pin.equals(p.get("password"))) {
            return reply("Result", "1");
        }
        return reply("Result", "0", "url", "https://" + host + "/provisioning/" + account.number + ".xml");
    }

    /** The changes from a version to the next one, "1" once the app holds the newest. */
    private String rateChanges(String version) {
        BigDecimal next = new BigDecimal(version).add(new BigDecimal("0.1"));
        if (next.compareTo(new BigDecimal(rateVersion)) > 0) {
            return reply("Result", "1");
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "0");
        json.add("rates", array(rateChanges.getOrDefault(next.toPlainString(), List.of())));
        return json.toString();
    }

    /** Which of the numbers belong to accounts here. */
    private String contacts(String numbers) {
        JsonArray users = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (String number : numbers.split(",")) {
            String digits = number.replaceAll("\\D", "");
            if (known(digits) && !seen.contains(digits)) {
                seen.add(digits);
                JsonObject user = new JsonObject();
                user.addProperty("num", digits);
                users.add(user);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("Result", "0");
        json.add("users", users);
        return json.toString();
    }

    static String reply(String... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return json.toString();
    }

    /** Rows of fields as a JSON array of objects. */
    static JsonArray array(List<Map<String, String>> rows) {
        JsonArray list = new JsonArray();
        for (Map<String, String> row : rows) {
            JsonObject json = new JsonObject();
            row.forEach(json::addProperty);
            list.add(json);
        }
        return list;
    }
}
