/* Stand-in for org.linphone.core.DialPlan (see Factory): a country and its calling code. */
package org.linphone.core;

public class DialPlan {
    final String country;
    final String isoCountryCode;
    final String countryCallingCode;

    DialPlan(String country, String isoCountryCode, String countryCallingCode) {
        this.country = country;
        this.isoCountryCode = isoCountryCode;
        this.countryCallingCode = countryCallingCode;
    }

    public String getCountry() {
        return country;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getCountryCallingCode() {
        return countryCallingCode;
    }
}
