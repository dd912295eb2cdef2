/* Stand-in for org.linphone.core.AuthInfo (see Factory): the credentials of one account. */
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String userid;
    final String password;
    final String ha1;
    final String realm;
    final String domain;

    AuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }
}
