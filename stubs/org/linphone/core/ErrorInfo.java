/* Stand-in for org.linphone.core.ErrorInfo (see Factory): why a call ended. */
package org.linphone.core;

public class ErrorInfo {
    final Reason reason;
    final String phrase;

    ErrorInfo(Reason reason, String phrase) {
        this.reason = reason;
        this.phrase = phrase;
    }

    public Reason getReason() {
        return reason;
    }

    public String getPhrase() {
        return phrase;
    }
}
