/* Stand-in for org.linphone.core.Content (see Factory): the body of a SIP message. */
package org.linphone.core;

public class Content {
    final String type;
    final String subtype;
    final String text;

    Content(String type, String subtype, String text) {
        this.type = type;
        this.subtype = subtype;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public int getSize() {
        return text.length();
    }

    public String getStringBuffer() {
        return text;
    }
}
