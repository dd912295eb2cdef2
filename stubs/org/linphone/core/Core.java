/* Stand-in for org.linphone.core.Core (see Factory). */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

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
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loading;

    Core(String configPath) {
        this.configPath = configPath;
        load();
    }

    public Config getConfig() {
        return config;
    }

    public void start() {
        refreshRegisters();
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
