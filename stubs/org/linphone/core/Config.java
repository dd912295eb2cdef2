/* Stand-in for org.linphone.core.Config (see Factory): sections of keys, saved with the core. */
package org.linphone.core;

import java.util.Properties;

public class Config {
    final Properties values = new Properties();
    private final Runnable onChange;

    Config(Runnable onChange) {
        this.onChange = onChange;
    }

    public String getString(String section, String key, String defaultValue) {
        return values.getProperty(section + "." + key, defaultValue);
    }

    public void setString(String section, String key, String value) {
        if (value == null) {
            values.remove(section + "." + key);
        } else {
            values.setProperty(section + "." + key, value);
        }
        onChange.run();
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        return Boolean.parseBoolean(getString(section, key, String.valueOf(defaultValue)));
    }

    public void setBool(String section, String key, boolean value) {
        setString(section, key, String.valueOf(value));
    }

    public int getInt(String section, String key, int defaultValue) {
        return Integer.parseInt(getString(section, key, String.valueOf(defaultValue)));
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }
}
