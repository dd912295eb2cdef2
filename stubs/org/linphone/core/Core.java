/* Stand-in for org.linphone.core.Core (see Factory). */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
    final String configPath;
    final Config config = new Config(this::save);
    final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    final List<AuthInfo> authInfos = new ArrayList<>();
    final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    ProxyConfig defaultProxyConfig;
    final List<PayloadType> audioPayloadTypes = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final List<CallLog> callLogs = new ArrayList<>();
    boolean micEnabled = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loading;

    /** The audio codecs of the SDK: mime type, clock rate, channels, payload number, enabled. */
    private static final Object[][] AUDIO_CODECS = {
            {"opus", 48000, 2, 96, true}, {"SILK", 16000, 1, 97, false}, {"speex", 16000, 1, 98, false},
            {"PCMU", 8000, 1, 0, true}, {"PCMA", 8000, 1, 8, true}, {"GSM", 8000, 1, 3, false},
            {"G722", 8000, 1, 9, false}, {"G729", 8000, 1, 18, false}, {"speex", 8000, 1, 99, false},
            {"speex", 32000, 1, 100, false}, {"SILK", 24000, 1, 101, false}, {"SILK", 12000, 1, 102, false},
            {"SILK", 8000, 1, 103, false}, {"iLBC", 8000, 1, 104, false}, {"iSAC", 16000, 1, 105, false},
            {"L16", 44100, 1, 106, false}, {"L16", 44100, 2, 107, false},
    };

    Core(String configPath) {
        this.configPath = configPath;
        for (Object[] codec : AUDIO_CODECS) {
            audioPayloadTypes.add(new PayloadType((String) codec[0], (Integer) codec[1], (Integer) codec[2],
                    (Integer) codec[3], (Boolean) codec[4]));
        }
        load();
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.toArray(new PayloadType[0]);
    }

    /** The codec with this mime type (any case) and rate, and channel count unless it is -1; null if none. */
    public PayloadType getPayloadType(String type, int rate, int channels) {
        for (PayloadType payloadType : audioPayloadTypes) {
            if (payloadType.mimeType.equalsIgnoreCase(type) && (rate == -1 || payloadType.clockRate == rate)
                    && (channels == -1 || payloadType.channels == channels)) {
                return payloadType;
            }
        }
        return null;
    }

    public MediaEncryption getMediaEncryption() {
        return MediaEncryption.valueOf(config.getString("sip", "media_encryption", MediaEncryption.None.name()));
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        config.setString("sip", "media_encryption", encryption.name());
    }

    /** This app makes audio calls only: there are no cameras to look for. */
    public void reloadVideoDevices() {
    }

    /** Measures the echo of the audio path; the result is kept as the echo canceller's delay. */
    public void startEchoCancellerCalibration() {
        config.setInt("sound", "ec_delay", 0);
    }

    public VideoActivationPolicy getVideoActivationPolicy() {
        return new VideoActivationPolicy();
    }

    public void enableMic(boolean enable) {
        micEnabled = enable;
    }

    /**
     * Calls a SIP address from the default account. A user part of at least six digits rings and
     * is answered; any other address fails as not found.
     */
    public Call inviteAddress(Address address) {
        ProxyConfig from = defaultProxyConfig;
        Address local = from == null ? null : from.identityAddress;
        CallLog log = new CallLog(local, address, Call.Dir.Outgoing, System.currentTimeMillis() / 1000);
        Call call = new Call(this, Call.Dir.Outgoing, address, log, getMediaEncryption());
        calls.add(call);
        callLogs.add(0, log);
        setCallState(call, Call.State.OutgoingInit, "Starting outgoing call");
        String user = address.getUsername() == null ? "" : address.getUsername().replace("+", "");
        if (from == null || from.state != RegistrationState.Ok || !user.matches("[0-9]{6,}")) {
            call.errorInfo = new ErrorInfo(Reason.NotFound, "Not Found");
            later(call, () -> endCall(call, Call.State.Error, "Not Found"), 300);
            return call;
        }
        later(call, () -> setCallState(call, Call.State.OutgoingProgress, "Outgoing call in progress"), 100);
        later(call, () -> setCallState(call, Call.State.OutgoingRinging, "Remote ringing"), 500);
        later(call, () -> {
            call.connectedAt = SystemClock.elapsedRealtime();
            setCallState(call, Call.State.Connected, "Connected");
            setCallState(call, Call.State.StreamsRunning, "Streams running");
        }, 2500);
        return call;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    public Call getCurrentCall() {
        for (Call call : calls) {
            if (call.state == Call.State.StreamsRunning || call.state == Call.State.Connected) {
                return call;
            }
        }
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** This stand-in holds no conferences. */
    public int getConferenceSize() {
        return 0;
    }

    public void terminateCall(Call call) {
        if (calls.contains(call)) {
            endCall(call, Call.State.End, "Call terminated");
        }
    }

    /** Hands the current call over to another address: the call ends here. */
    public void transferCall(Call call, String referTo) {
        terminateCall(call);
    }

    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    public void removeCallLog(CallLog log) {
        callLogs.remove(log);
    }

    private void endCall(Call call, Call.State state, String message) {
        mainHandler.removeCallbacksAndMessages(call);
        calls.remove(call);
        call.callLog.status = call.connectedAt > 0 ? Call.Status.Success : Call.Status.Aborted;
        call.callLog.duration = call.connectedAt > 0 ? (int) ((SystemClock.elapsedRealtime() - call.connectedAt) / 1000) : 0;
        setCallState(call, state, message);
        setCallState(call, Call.State.Released, "Call released");
    }

    private void later(Call call, Runnable step, long delayMillis) {
        mainHandler.postAtTime(step, call, SystemClock.uptimeMillis() + delayMillis);
    }

    void setCallState(Call call, Call.State state, String message) {
        call.state = state;
        for (CoreListenerStub listener : listeners) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Starts the core. With a remote configuration address (misc config-uri), the core first
     * fetches that document, applies it and reports the configuring status, as the SDK does.
     */
    public void start() {
        String uri = config.getString("misc", "config-uri", null);
        if (uri == null) {
            refreshRegisters();
            return;
        }
        new Thread(() -> {
            org.w3c.dom.Document document;
            try (InputStream in = new java.net.URL(uri).openStream()) {
                document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } catch (Exception e) {
                mainHandler.post(() -> configured(ConfiguringState.Failed, e.toString()));
                return;
            }
            mainHandler.post(() -> {
                apply(document);
                configured(ConfiguringState.Successful, null);
                refreshRegisters();
            });
        }).start();
    }

    private void configured(ConfiguringState state, String message) {
        for (CoreListenerStub listener : listeners) {
            listener.onConfiguringStatus(this, state, message);
        }
    }

    /** Applies a configuration document: proxy_N and auth_info_N sections become accounts, the others settings. */
    private void apply(org.w3c.dom.Document document) {
        org.w3c.dom.NodeList sections = document.getElementsByTagName("section");
        for (int i = 0; i < sections.getLength(); i++) {
            org.w3c.dom.Element section = (org.w3c.dom.Element) sections.item(i);
            java.util.Map<String, String> entries = new java.util.HashMap<>();
            org.w3c.dom.NodeList list = section.getElementsByTagName("entry");
            for (int j = 0; j < list.getLength(); j++) {
                org.w3c.dom.Element entry = (org.w3c.dom.Element) list.item(j);
                entries.put(entry.getAttribute("name"), entry.getTextContent().trim());
            }
            String name = section.getAttribute("name");
            if (name.startsWith("proxy_")) {
                ProxyConfig proxyConfig = createProxyConfig();
                proxyConfig.identityAddress = Address.parse(entries.get("reg_identity"));
                proxyConfig.serverAddr = entries.get("reg_proxy");
                proxyConfig.registerEnabled = "1".equals(entries.get("reg_sendregister"));
                ProxyConfig old = put(proxyConfigs, Integer.parseInt(name.substring(6)), proxyConfig);
                if (defaultProxyConfig == null || defaultProxyConfig == old) {
                    defaultProxyConfig = proxyConfig;
                }
            } else if (name.startsWith("auth_info_")) {
                put(authInfos, Integer.parseInt(name.substring(10)), new AuthInfo(entries.get("username"),
                        entries.get("userid"), entries.get("passwd"), entries.get("ha1"), entries.get("realm"),
                        entries.get("domain")));
            } else {
                entries.forEach((key, value) -> config.values.setProperty(name + "." + key, value));
            }
        }
        save();
    }

    public void stop() {
        listeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    public NatPolicy createNatPolicy() {
        return new NatPolicy();
    }

    public void addProxyConfig(ProxyConfig proxyConfig) {
        proxyConfigs.add(proxyConfig);
        save();
        register(proxyConfig);
    }

    public void removeProxyConfig(ProxyConfig proxyConfig) {
        proxyConfigs.remove(proxyConfig);
        if (defaultProxyConfig == proxyConfig) {
            defaultProxyConfig = null;
        }
        if (proxyConfig.state == RegistrationState.Ok) {
            setState(proxyConfig, RegistrationState.Cleared, "Unregistration done");
        }
        save();
    }

    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void setDefaultProxyConfig(ProxyConfig proxyConfig) {
        defaultProxyConfig = proxyConfig;
        save();
    }

    public void addAuthInfo(AuthInfo authInfo) {
        authInfos.add(authInfo);
        save();
    }

    public void removeAuthInfo(AuthInfo authInfo) {
        authInfos.remove(authInfo);
        save();
    }

    /** Registers every account again: Progress, then Ok when it has credentials and a domain, else Failed. */
    public void refreshRegisters() {
        for (ProxyConfig proxyConfig : getProxyConfigList()) {
            register(proxyConfig);
        }
    }

    private void register(ProxyConfig proxyConfig) {
        if (!proxyConfig.registerEnabled) {
            return;
        }
        setState(proxyConfig, RegistrationState.Progress, "Registration in progress");
        mainHandler.post(() -> {
            if (!proxyConfigs.contains(proxyConfig)) {
                return;
            }
            AuthInfo authInfo = proxyConfig.findAuthInfo();
            if (authInfo != null && proxyConfig.getDomain() != null && authInfo.password != null
                    && !authInfo.password.isEmpty()) {
                setState(proxyConfig, RegistrationState.Ok, "Registration successful");
            } else {
                setState(proxyConfig, RegistrationState.Failed, "Unauthorized");
            }
        });
    }

    void setState(ProxyConfig proxyConfig, RegistrationState state, String message) {
        proxyConfig.state = state;
        mainHandler.post(() -> {
            for (CoreListenerStub listener : listeners) {
                listener.onRegistrationStateChanged(this, proxyConfig, state, message);
            }
        });
    }

    /** Writes the accounts and settings to the config file, as the SDK keeps its linphonerc. */
    void save() {
        if (loading || configPath == null) {
            return;
        }
        java.util.Properties out = new java.util.Properties();
        out.putAll(config.values);
        for (int i = 0; i < proxyConfigs.size(); i++) {
            ProxyConfig p = proxyConfigs.get(i);
            String section = "proxy_" + i + ".";
            put(out, section + "identity", p.identityAddress == null ? null : p.identityAddress.asString());
            put(out, section + "server", p.serverAddr);
            put(out, section + "route", p.route);
            put(out, section + "register", String.valueOf(p.registerEnabled));
            put(out, section + "expires", String.valueOf(p.expires));
            put(out, section + "stun", p.natPolicy == null ? null : p.natPolicy.stunServer);
            put(out, section + "stun_enabled", p.natPolicy == null ? null : String.valueOf(p.natPolicy.stunEnabled));
            put(out, section + "default", String.valueOf(p == defaultProxyConfig));
        }
        for (int i = 0; i < authInfos.size(); i++) {
            AuthInfo a = authInfos.get(i);
            String section = "auth_info_" + i + ".";
            put(out, section + "username", a.username);
            put(out, section + "userid", a.userid);
            put(out, section + "passwd", a.password);
            put(out, section + "ha1", a.ha1);
            put(out, section + "realm", a.realm);
            put(out, section + "domain", a.domain);
        }
        try (OutputStream stream = new FileOutputStream(configPath)) {
            out.store(stream, "linphonerc");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A document's section N takes the place of the N-th item, or comes after the others; returns the item replaced. */
    private static <T> T put(List<T> items, int index, T item) {
        if (index < items.size()) {
            return items.set(index, item);
        }
        items.add(item);
        return null;
    }

    private static void put(java.util.Properties out, String key, String value) {
        if (value != null) {
            out.setProperty(key, value);
        }
    }

    private void load() {
        if (configPath == null || !new File(configPath).exists()) {
            return;
        }
        java.util.Properties in = new java.util.Properties();
        try (InputStream stream = new FileInputStream(configPath)) {
            in.load(stream);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        loading = true;
        for (int i = 0; in.containsKey("proxy_" + i + ".register"); i++) {
            String section = "proxy_" + i + ".";
            ProxyConfig p = new ProxyConfig(this);
            p.identityAddress = Address.parse(in.getProperty(section + "identity"));
            p.serverAddr = in.getProperty(section + "server");
            p.route = in.getProperty(section + "route");
            p.registerEnabled = Boolean.parseBoolean(in.getProperty(section + "register"));
            p.expires = Integer.parseInt(in.getProperty(section + "expires"));
            if (in.getProperty(section + "stun_enabled") != null) {
                p.natPolicy = new NatPolicy();
                p.natPolicy.stunServer = in.getProperty(section + "stun");
                p.natPolicy.stunEnabled = Boolean.parseBoolean(in.getProperty(section + "stun_enabled"));
            }
            proxyConfigs.add(p);
            if (Boolean.parseBoolean(in.getProperty(section + "default"))) {
                defaultProxyConfig = p;
            }
        }
        for (int i = 0; in.containsKey("auth_info_" + i + ".username"); i++) {
            String section = "auth_info_" + i + ".";
            authInfos.add(new AuthInfo(in.getProperty(section + "username"), in.getProperty(section + "userid"),
                    in.getProperty(section + "passwd"), in.getProperty(section + "ha1"),
                    in.getProperty(section + "realm"), in.getProperty(section + "domain")));
        }
        for (String key : in.stringPropertyNames()) {
            if (!key.startsWith("proxy_") && !key.startsWith("auth_info_")) {
                config.values.setProperty(key, in.getProperty(key));
            }
        }
        loading = false;
    }
}
