package encoding;

import android.util.Base64;

/**
 * Base64, as the payment request's ciphertext travels.
 */
public class TextCodec {
    private static final TextCodec instance = new TextCodec();

    public static TextCodec getInstance() {
        return instance;
    }

    public byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
