/*
 * Stand-in for the Linphone SIP SDK (org.linphone.core, 4.x API), which no registry serves. It is
 * not a SIP stack and sends no packet: it keeps the accounts, settings and call logs that the app
 * gives it, in a config file as the SDK does, and moves registrations and calls through their
 * states with the listener callbacks on the main looper.
 */
package org.linphone.core;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Factory {
    private static final Factory instance = new Factory();

    public static Factory instance() {
        return instance;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core(configPath);
    }

    public Address createAddress(String address) {
        return Address.parse(address);
    }

    /** Every country that has a calling code, sorted by name (from libphonenumber's data). */
    public DialPlan[] getDialPlans() {
        PhoneNumberUtil numbers = PhoneNumberUtil.getInstance();
        List<DialPlan> plans = new ArrayList<>();
        for (String iso : numbers.getSupportedRegions()) {
            plans.add(new DialPlan(new Locale("", iso).getDisplayCountry(Locale.ENGLISH), iso,
                    String.valueOf(numbers.getCountryCodeForRegion(iso))));
        }
        plans.sort((a, b) -> a.country.compareTo(b.country));
        return plans.toArray(new DialPlan[0]);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
