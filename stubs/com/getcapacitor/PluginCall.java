// Stands in for Capacitor's bridge (com.getcapacitor), which is not served as a Maven artifact:
// one call from the page, with its JSON and the way back for its results.
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONException;

public class PluginCall {
    private final JSObject data;
    private final Consumer<String> page;

    /** The page receives each result as "resolve JSON" or "reject message code". */
    public PluginCall(JSObject data, Consumer<String> page) {
        this.data = data;
        this.page = page;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        try {
            return value instanceof org.json.JSONArray ? new JSArray(value.toString()) : defaultValue;
        } catch (JSONException error) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        page.accept("resolve " + result);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, Exception error) {
        reject(message, null, error);
    }

    public void reject(String message, String code, Exception error) {
        page.accept("reject " + message + (code == null ? "" : " " + code));
    }
}
