package callbacks;

/**
 * Receives the answer of a yes/no check.
 */
public interface BooleanCallback {
    void onResult(boolean value);
}
