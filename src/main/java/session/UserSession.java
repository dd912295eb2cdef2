package session;

import org.linphone.core.Config;
import org.linphone.core.Core;
import org.lanvolia.CoreHolder;

/**
 * The app's settings over the SIP core: what it stores lives in the core's config file, so it
 * survives a core restart like the accounts do.
 */
public class UserSession {
    private static UserSession instance;

    private UserSession() {}

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    private Config getConfig() {
        Core core = CoreHolder.getCore();
        return core == null ? null : core.getConfig();
    }

    /** True until a remote provisioning has been done; with no core there is none yet. */
    public boolean isFirstRemoteProvisioning() {
        Config config = getConfig();
        return config == null || config.getBool("app", "first_remote_provisioning", true);
    }
}
