// Stands in for Capacitor's bridge (com.getcapacitor), which is not served as a Maven artifact:
// the base of a plug-in, with its bridge, config, lifecycle hooks and event listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public PluginConfig getConfig() {
        return bridge.getConfig(getClass().getAnnotation(CapacitorPlugin.class).name());
    }

    protected void handleOnPause() {}

    protected void handleOnResume() {}

    protected void handleOnDestroy() {}

    /** Keeps the call as the listener of its eventName, and hands it the events retained so far. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String event = call.getString("eventName");
        listeners.computeIfAbsent(event, name -> new ArrayList<>()).add(call);
        List<JSObject> kept = retained.remove(event);
        if (kept != null) {
            kept.forEach(call::resolve);
        }
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null && !calls.isEmpty()) {
            calls.forEach(call -> call.resolve(data));
        } else if (retainUntilConsumed) {
            retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        }
    }
}
