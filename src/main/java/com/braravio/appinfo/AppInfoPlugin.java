/*
 * Exposes one call that reads the buildVersion entry from this plugin's Capacitor config and
 * resolves it to JavaScript, sending JSON null when the entry is absent.
 */
package com.braravio.appinfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "LingoAppInfo")
public class AppInfoPlugin extends Plugin {
    @PluginMethod
    public void get(PluginCall call) {
        JSObject result = new JSObject();
        String buildVersion = getConfig().getString("buildVersion", null);
        result.put("buildVersion", buildVersion == null ? JSONObject.NULL : buildVersion);
        call.resolve(result);
    }
}
