/*
 * The state and the answers of the backend stand-in (see BackendServer). Each method answers
 * with the keys that the app reads, computed from the request and from what the backend holds:
 * accounts by number, the codes it sent, balances and the devices that reported in. Payments
 * are never completed here; only a test's own call may credit a balance.
 */
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    /** One customer, keyed by the full number without "+". */
    public static class Account {
        public final String number;
        public String password;
        public String email = "";
        public String firstName = "";
        public String lastName = "";
        public BigDecimal balance = BigDecimal.ZERO;
        public String token = "0";
        public String device;

        Account(String number) {
            this.number = number;
        }
    }

    /** A country that the backend knows: ISO code, name, dial code, currency. */
    static final String[][] COUNTRIES = {
            {"GB", "United Kingdom", "44", "GBP"},
            {"US", "United States", "1", "USD"},
            {"IN", "India", "91", "INR"},
            {"PK", "Pakistan", "92", "PKR"},
            {"NG", "Nigeria", "234", "NGN"},
    };

    private final String host;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();

    Backend(String host) {
        this.host = host;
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

    String lanvolia(Map<String, String> p) {
        String method = p.getOrDefault("method", "");
        switch (method) {
            case "iptocountrydir":
                return ipToCountry();
            case "init":
                return init(p);
            default:
                return reply("error", "unknown method " + method);
        }
    }

    String support(Map<String, String> p) {
        return reply("error", "unknown method " + p.get("method"));
    }

    private String ipToCountry() {
        String[] country = callerCountry();
        return reply("country", country[0], "name", country[1], "prefix", country[2], "support", "0",
                "webservice", host, "imageurl", "", "popupmessage", "0", "buttonAction", "0",
                "currency", country[3]);
    }

    /** The SIP settings of an account; "defaultuser" gets them too, for a device with no account yet. */
    private String init(Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        Account account = accounts.get(username);
        if (account == null && !username.equals("defaultuser")) {
            return reply("Result", "1");
        }
        String sipHost = host.substring(0, host.indexOf(':'));
        return reply("Result", "0", "CB", "4", "C", "2", "domain", sipHost,
                "proxy", "<sip:" + sipHost + ";transport=tls>", "stun", "0", "en", "0", "ch", "0",
                "rt", "24", "ds", "1", "webservice", host, "activecli", account == null ? "0" : account.number);
    }

    static String reply(String... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return json.toString();
    }
}
