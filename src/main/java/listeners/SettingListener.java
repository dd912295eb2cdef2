package listeners;

/**
 * Receives what the user does in a settings row widget.
 */
public interface SettingListener {
    void onClicked();

    void onItemSelected(int position, String label, String value);

    void onChecked(boolean isChecked);

    void onTextChanged(String newValue);
}
