package app.styles;

import android.content.Context;

import org.lanvolia.LinphoneActivity;

/**
 * Opens the profile page when the backend reports that the account has no name yet.
 */
public class ProfileLoader {
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void load() {
        if (context != null && LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().displayProfile();
        }
    }
}
