package app.account;

/**
 * The main screens that the bottom tab bar switches between.
 */
public enum FragmentType {
    DIALER, HISTORY_LIST, CHAT_LIST, NEW_SETTINGS
}
