// Stands in for Capacitor's bridge (com.getcapacitor), which is not served as a Maven artifact:
// it registers plug-in classes on an activity, runs the page's calls on the @PluginMethod of that
// name, forwards the activity's lifecycle and keeps saved calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Bridge {
    private final Activity activity;
    private final JSONObject config;
    private final String serverBasePath;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<PluginCall> savedCalls = new HashSet<>();

    /** config is the app's capacitor.config.json; serverBasePath its web root. */
    public Bridge(Activity activity, JSONObject config, String serverBasePath) {
        this.activity = activity;
        this.config = config;
        this.serverBasePath = serverBasePath;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getServerBasePath() {
        return serverBasePath;
    }

    PluginConfig getConfig(String pluginName) {
        JSONObject all = config.optJSONObject("plugins");
        return new PluginConfig(all == null ? null : all.optJSONObject(pluginName));
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /**
     * Runs the plug-in method right away on the calling thread, so a call resolves or rejects
     * before this returns; Capacitor's Bridge instead posts each plug-in call to its own
     * background handler thread.
     */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException();
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
        } catch (IllegalAccessException | InvocationTargetException error) {
            throw new IllegalStateException(error.getCause());
        }
    }

    public void saveCall(PluginCall call) {
        savedCalls.add(call);
    }

    public void releaseCall(PluginCall call) {
        savedCalls.remove(call);
    }

    public void onPause() {
        plugins.values().forEach(Plugin::handleOnPause);
    }

    public void onResume() {
        plugins.values().forEach(Plugin::handleOnResume);
    }

    public void onDestroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
    }
}
