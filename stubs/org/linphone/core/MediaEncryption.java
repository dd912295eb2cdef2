/* Stand-in for org.linphone.core.MediaEncryption (see Factory). */
package org.linphone.core;

public enum MediaEncryption {
    None, SRTP, ZRTP, DTLS
}
