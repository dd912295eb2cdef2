package app.signup;

import java.security.SecureRandom;

/**
 * Makes random passwords from the character groups that its builder allows.
 */
public class CallRate {
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final String PUNCTUATION = "!@#$%&*()_+-=[]|,./?><";
    private static final SecureRandom random = new SecureRandom();

    private final String alphabet;

    private CallRate(String alphabet) {
        this.alphabet = alphabet;
    }

    /** A password of the given length, each character drawn at random from the allowed ones. */
    public String generate(int length) {
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return password.toString();
    }

    public static class Builder {
        private boolean lower, upper, digits, punctuation;

        public Builder useLower(boolean use) {
            lower = use;
            return this;
        }

        public Builder useUpper(boolean use) {
            upper = use;
            return this;
        }

        public Builder useDigits(boolean use) {
            digits = use;
            return this;
        }

        public Builder usePunctuation(boolean use) {
            punctuation = use;
            return this;
        }

        public CallRate build() {
            String alphabet = (lower ? LOWER : "") + (upper ? UPPER : "") + (digits ? DIGITS : "")
                    + (punctuation ? PUNCTUATION : "");
            return new CallRate(alphabet.isEmpty() ? LOWER : alphabet);
        }
    }
}
