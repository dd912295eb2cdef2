/* Stand-in for org.linphone.core.CallParams (see Factory). */
package org.linphone.core;

public class CallParams {
    final MediaEncryption mediaEncryption;

    CallParams(MediaEncryption mediaEncryption) {
        this.mediaEncryption = mediaEncryption;
    }

    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }
}
