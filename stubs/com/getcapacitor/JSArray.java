// Stands in for Capacitor's bridge (com.getcapacitor), which is not served as a Maven artifact:
// a JSON array that turns into a list.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }

    @SuppressWarnings("unchecked")
    public <E> List<E> toList() throws JSONException {
        List<E> items = new ArrayList<>();
        for (int i = 0; i < length(); i += 1) {
            items.add((E) get(i));
        }
        return items;
    }
}
