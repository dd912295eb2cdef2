package session;

import org.linphone.core.AuthInfo;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.MediaEncryption;
import org.linphone.core.ProxyConfig;
import org.lanvolia.CoreHolder;

/**
 * The app's settings over the SIP core: what it stores lives in the core's config file, so it
 * survives a core restart like the accounts do. Accounts are counted from 0, in the order the
 * core lists them.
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

    private Core core() {
        return CoreHolder.getCore();
    }

    private Config getConfig() {
        Core core = core();
        return core == null ? null : core.getConfig();
    }

    private void set(String section, String key, String value) {
        Config config = getConfig();
        if (config != null) {
            config.setString(section, key, value);
        }
    }

    private boolean getBool(String section, String key, boolean defaultValue) {
        Config config = getConfig();
        return config == null ? defaultValue : config.getBool(section, key, defaultValue);
    }

    private ProxyConfig account(int n) {
        Core core = core();
        if (core == null || n < 0 || n >= core.getProxyConfigList().length) {
            return null;
        }
        return core.getProxyConfigList()[n];
    }

    /** The user name of account n, from its credentials; null when there is no such account. */
    public String getAccountUsername(int n) {
        ProxyConfig account = account(n);
        if (account == null) {
            return null;
        }
        AuthInfo authInfo = account.findAuthInfo();
        return authInfo != null ? authInfo.getUsername() : account.getIdentityAddress().getUsername();
    }

    public String getAccountDomain(int n) {
        ProxyConfig account = account(n);
        return account == null ? null : account.getDomain();
    }

    public void setCodecBitrateLimit(int kbps) {
        set("audio", "codec_bitrate_limit", String.valueOf(kbps));
    }

    public MediaEncryption getMediaEncryption() {
        Core core = core();
        return core == null ? MediaEncryption.None : core.getMediaEncryption();
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        Core core = core();
        if (core != null) {
            core.setMediaEncryption(encryption);
        }
    }

    /** The STUN server for new calls; an empty name turns STUN off. */
    public void setStunServer(String server) {
        set("net", "stun_server", server);
    }

    public void setEchoCancellationEnabled(boolean enable) {
        set("sound", "echocancellation", String.valueOf(enable));
    }

    public void setSoundEnabled(boolean enable) {
        set("app", "sound_enabled", String.valueOf(enable));
    }

    public void setSoundCheckPending(boolean pending) {
        set("app", "sound_check_pending", String.valueOf(pending));
    }

    public void setSoundChecked(boolean checked) {
        set("app", "sound_checked", String.valueOf(checked));
    }

    public void setPushNotificationEnabled(boolean enable) {
        set("app", "push_notification", String.valueOf(enable));
    }

    public void setDebugEnabled(boolean enable) {
        set("app", "debug", String.valueOf(enable));
    }

    public void setVideoEnabled(boolean enable) {
        set("video", "enabled", String.valueOf(enable));
    }

    public boolean isVideoCallEnabled() {
        return getBool("video", "enabled", false);
    }

    public boolean isVideoPreviewEnabled() {
        return isVideoCallEnabled() && getBool("video", "show_local", false);
    }

    public void setAdaptiveRateControl(boolean enable) {
        set("net", "adaptive_rate_control", String.valueOf(enable));
    }

    public void setDisplayName(String displayName) {
        set("sip", "display_name", displayName);
    }

    public void setUserAgent(String userAgent) {
        set("sip", "user_agent", userAgent);
    }

    /** How long, in seconds, a registration lasts before it is renewed. */
    public void setExpire(int seconds) {
        set("sip", "default_expires", String.valueOf(seconds));
    }

    public void setState(int state) {
        set("app", "profile_state", String.valueOf(state));
    }

    public boolean isDarkMode() {
        return getBool("app", "dark_mode", false);
    }

    /** Whether the phone's own line is free, so that a SIP call may use the microphone. */
    public void setPhoneNotInCall(boolean phoneNotInCall) {
        set("app", "phone_not_in_call", String.valueOf(phoneNotInCall));
    }

    public boolean isPhoneNotInCall() {
        return getBool("app", "phone_not_in_call", true);
    }

    public boolean canRedialLastCall() {
        return getBool("app", "redial_last_call", true);
    }

    /** True until a remote provisioning has been done; with no core there is none yet. */
    public boolean isFirstRemoteProvisioning() {
        return getBool("app", "first_remote_provisioning", true);
    }

    public void setRemoteProvisioningUrl(String url) {
        set("misc", "config-uri", url);
        set("app", "first_remote_provisioning", "false");
    }

    /** Whether a provisioned configuration asks for the remote provisioning login screen. */
    public boolean isProvisioningLoginViewEnabled() {
        return getBool("app", "show_remote_provisioning_login", false);
    }

    public String getRemoteProvisioningUrl() {
        Config config = getConfig();
        return config == null ? null : config.getString("misc", "config-uri", null);
    }

    public void setProvisioningLoginDone() {
        set("app", "show_remote_provisioning_login", "false");
    }

    public void disableProvisioningLogin() {
        set("app", "show_remote_provisioning_login", "false");
    }
}
