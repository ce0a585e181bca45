// Stands in for Capacitor's bridge (com.getcapacitor), which is not served as a Maven artifact:
// one plug-in's section (plugins.<name>) of the app's capacitor.config.json.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {
    private final JSONObject config;

    PluginConfig(JSONObject config) {
        this.config = config == null ? new JSONObject() : config;
    }

    public String getString(String key, String defaultValue) {
        return config.isNull(key) ? defaultValue : config.optString(key);
    }
}
