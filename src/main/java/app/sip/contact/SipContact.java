/*
 * Holds one SIP contact (an account, a stored SIP URI and a display name) and derives a linphone
 * Address from them on demand. The username and display-name getters parse the stored URI, while
 * the effective URI and equality use the account-formatted address. The view is transient, so it
 * is dropped on serialization.
 */
package app.sip.contact;

import android.view.View;

import java.io.Serializable;

import org.linphone.core.Address;
import org.linphone.core.Factory;

public class SipContact implements Serializable {

    private Account2 account;
    private String sipUri;
    private String displayName;
    private transient View view;
    private boolean selected = false;
    private boolean favorite = false;
    private boolean outgoing;








    public SipContact(Account2 account, String sipUri, String displayName, boolean outgoing) {
        init(account, sipUri, displayName, outgoing);
    }




    /**
     * Both constructors call this, and the five-argument one then sets favorite, which otherwise
     * stays false.
     */
    private void init(Account2 account, String sipUri, String displayName, boolean outgoing) {
        this.account = account;
        this.sipUri = sipUri;
        this.displayName = displayName;
        this.outgoing = outgoing;
    }











    /**
     * The account formats the display name when it is non-empty, or else the raw URI. With no
     * account, or when formatting yields null, the raw URI is parsed instead, and any "user" URI
     * parameter is then removed.
     */
    public Address getAddress() {
        String address = null;
        if (account != null) address = account.formatAddress((displayName != null && !displayName.isEmpty()) ? displayName : sipUri);
        Address from = Factory.instance().createAddress((address != null) ? address :  sipUri);

        if (from != null && from.hasUriParam("user")) from.removeUriParam("user");

        return from;
    }

    public String getSipUri() {
        Address fresh = getAddress();
        // Rebuilt on every call, and falls back to the stored string when parsing fails or gives
        // no username.
        return (fresh != null && fresh.getUsername() != null) ? fresh.asStringUriOnly() : sipUri;
    }

    public String getDisplayName() {
        // The name comes from the stored URI, not from the displayName field.
        if (sipUri != null) {
            Address address = Factory.instance().createAddress(sipUri);
            if (address != null) return address.getDisplayName();
        }
        return null;
    }

    public String getUsername() {
        if (sipUri != null) {
            Address address = Factory.instance().createAddress(sipUri);
            if (address != null) return address.getUsername();
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof SipContact))
            return false;

        SipContact rhs = (SipContact) obj;

        // Equality uses only the derived URIs, so display names and favorite flags are ignored.
        return rhs.getSipUri().equals(getSipUri());
    }

    public SipContact(Account2 account, String sipUri, String displayName, boolean outgoing, boolean favorite) {
        init(account, sipUri, displayName, outgoing);
        this.favorite = favorite;

    }
    public Account2 getAccount() {
        return account;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setView(View view) {
        this.view = view;
    }
}
