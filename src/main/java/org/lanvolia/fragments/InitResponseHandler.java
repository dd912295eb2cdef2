package org.lanvolia.fragments;

import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.linphone.core.Core;
import org.linphone.core.MediaEncryption;
import org.linphone.core.NatPolicy;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.settings_new.AccountConfigurator;

/**
 * UI-thread handler that applies the server's init response to the account, time, encryption, STUN
 * and codec settings.
 */
class InitResponseHandler implements Runnable {
    final InitRequestThread requestThread;

    InitResponseHandler(InitRequestThread initRequestThread) {
        this.requestThread = initRequestThread;
    }

    @Override
    public void run() {
        try {
            // A null response means the request failed or returned nothing; that is reported as an
            // empty response.
            if (this.requestThread.urlListener.listener.statusFragment.extraValue != null) {
                JSONObject initJson = new JSONObject(this.requestThread.urlListener.listener.statusFragment.extraValue);
                // Only Result "0" is applied; any other value leaves all settings unchanged.
                if (initJson.getString("Result").equals("0")) {
                    // Every key below must be present; a missing key throws and lands in the
                    // blocked-IP check in the catch.
                    String cbVal = initJson.getString("CB");
                    String cValue = initJson.getString("C");
                    String realm = initJson.getString("domain");
                    String proxy = initJson.getString("proxy");
                    String stun = initJson.getString("stun");
                    String enVal = initJson.getString("en");
                    String chVal = initJson.getString("ch");
                    String rtVal = initJson.getString("rt");
                    String dsVal = initJson.getString("ds");
                    String webserviceUrl = initJson.getString("webservice");
                    LinphoneActivity.instance().savePreference("SaveUserDetails", "apiDomainName", webserviceUrl);
                    InitRequestThread initRequestThread = this.requestThread;
                    initRequestThread.urlListener.listener.statusFragment.emptyCounter = 1;
                    InitUrlListener initUrlListener = initRequestThread.urlListener;
                    // Startup tasks run before the time, account and media settings below are
                    // written.
                    initUrlListener.listener.statusFragment.runStartupTasks(initUrlListener.state);
                    // Server time is shifted by the "rt" hour offset
                    Date date = new Date(Calendar.getInstance().getTime().getTime() + (((long) Integer.parseInt(rtVal)) * 3600000));
                    String hourTime = new SimpleDateFormat("HH").format(date);
                    String minuteTime = new SimpleDateFormat("mm").format(date);
                    String dateTime = new SimpleDateFormat("yyyy-MMM-dd").format(date);
                    // Seconds since midnight without the seconds part, e.g. 14:30 gives 14·3600 +
                    // 30·60 = 52200.
                    int secondsOfDay = (Integer.parseInt(hourTime) * 60 * 60) + (Integer.parseInt(minuteTime) * 60);
                    SharedPreferences.Editor edit = this.requestThread.urlListener.listener.statusFragment.getActivity().getSharedPreferences("getDateAndTime", 0).edit();
                    edit.putString("timeSaved", String.valueOf(secondsOfDay));
                    edit.putString("dateSaved", dateTime);
                    edit.putString("defaultOrInit", dsVal);
                    edit.apply();
                    StatusFragment statusFragment = this.requestThread.urlListener.listener.statusFragment;
                    // Re-create the SIP account when the server's domain or proxy differs from the stored one
                    if (statusFragment.spareCounter == 0 && (!realm.equals(statusFragment.accountManager.getAccountDomain(0)) || !("<sip:" + proxy + ";transport=tls>").equals(this.requestThread.urlListener.listener.statusFragment.getProxyField("proxy")))) {
                        SharedPreferences sharedPreferences = this.requestThread.urlListener.listener.statusFragment.getActivity().getSharedPreferences("SaveUserDetails", 0);
                        String uPassword = sharedPreferences.getString("uPassword", "N/A");
                        String uName = sharedPreferences.getString("mNumber", "N/A");
                        // connectedOnce is cleared before the old account is removed, so the new
                        // account is treated as not yet connected.
                        this.requestThread.urlListener.listener.statusFragment.connectedOnce = "no";
                        this.requestThread.urlListener.listener.statusFragment.removeAccount();
                        TransportType transportType = TransportType.Tls;
                        AccountConfigurator accountConfigurator = new AccountConfigurator();
                        accountConfigurator.setContext(this.requestThread.urlListener.listener.statusFragment.getActivity());
                        // The stored mobile number fills the username, user id and display fields.
                        // Missing prefs pass the literal "N/A".
                        accountConfigurator.configureAccount(uName, uName, uPassword, uName, null, realm, proxy, transportType, stun);
                    }
                    // "CB" maps 1–6 to bitrate limits 10, 15, 20, 36, 64 and 128. Any other value
                    // leaves the limit unchanged.
                    if (cbVal.equals("1")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setCodecBitrateLimit(10);
                    } else if (cbVal.equals("2")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setCodecBitrateLimit(15);
                    } else if (cbVal.equals("3")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setCodecBitrateLimit(20);
                    } else if (cbVal.equals("4")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setCodecBitrateLimit(36);
                    } else if (cbVal.equals("5")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setCodecBitrateLimit(64);
                    } else if (cbVal.equals("6")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setCodecBitrateLimit(128);
                    }
                    // Unrecognised "en" values leave the current media encryption unchanged.
                    if (enVal.equals("0")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setMediaEncryption(MediaEncryption.None);
                    } else if (enVal.equals("zrtp")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setMediaEncryption(MediaEncryption.ZRTP);
                    } else if (enVal.equals("srtp")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setMediaEncryption(MediaEncryption.SRTP);
                    } else if (enVal.equals("dtls")) {
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setMediaEncryption(MediaEncryption.DTLS);
                    }
                    // A "stun" value of "0" clears STUN. Any other value points STUN at the SIP
                    // domain, not at the "stun" string.
                    if (stun.equals("0")) {
                        Core core = CoreHolder.getCore();
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setStunServer("");
                        // This takes the first proxy config and throws if none exists. A new NAT
                        // policy replaces the old one each time.
                        ProxyConfig proxyConfig = core.getProxyConfigList()[0];
                        proxyConfig.getNatPolicy();
                        NatPolicy natPolicy = core.createNatPolicy();
                        proxyConfig.setNatPolicy(natPolicy);
                        natPolicy.setStunServer("");
                    } else {
                        Core core = CoreHolder.getCore();
                        this.requestThread.urlListener.listener.statusFragment.accountManager.setStunServer(realm);
                        ProxyConfig proxyConfig = core.getProxyConfigList()[0];
                        proxyConfig.getNatPolicy();
                        NatPolicy natPolicy = core.createNatPolicy();
                        proxyConfig.setNatPolicy(natPolicy);
                        natPolicy.setStunServer(realm);
                    }
                    Core core = CoreHolder.getCore();
                    // The "C" code selects which codec flag is enabled
                    if (cValue.equals("9")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("1")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("2")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("3")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("4")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("5")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("11")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("12")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("13")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("14")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("15")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("16")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, chVal);
                    } else if (cValue.equals("17")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, chVal);
                    } else if (cValue.equals("18")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, chVal);
                    } else if (cValue.equals("19")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, chVal);
                    } else if (cValue.equals("20")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, chVal);
                    } else if (cValue.equals("21")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, chVal);
                    } else if (cValue.equals("22")) {
                        this.requestThread.urlListener.listener.statusFragment.applyCodecSettings(core, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, chVal);
                    }
                }
            } else if (LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().showNetworkUnreachableDialog("Init 02");
            }
        } catch (Exception e) {
            // Reached on any parse or apply failure. The same body is re-read to check whether it
            // signals a blocked IP.
            if (this.requestThread.urlListener.listener.statusFragment.extraValue != null) {
                try {
                    if (new JSONObject(this.requestThread.urlListener.listener.statusFragment.extraValue).getString("blocked").equals("1") && LinphoneActivity.isInstantiated()) {
                        LinphoneActivity.instance().showBlockedIpDialog("Init 02");
                    }
                } catch (Exception e1) {
                    if (this.requestThread.urlListener.listener.statusFragment.getActivity() != null) {
                        Toast.makeText(this.requestThread.urlListener.listener.statusFragment.getActivity(), "IP Blocked service temporarily down", 0).show();
                    }
                }
            }
        }
    }
}
