package exit;

/**
 * What a screen does when the user leaves it (onExit), or when leaving is called off (onCancel).
 */
public interface ExitCallback {
    void onExit();

    void onCancel();
}
