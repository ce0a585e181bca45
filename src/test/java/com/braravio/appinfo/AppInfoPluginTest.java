/*
 * Checks that `LingoAppInfo.get` returns the `buildVersion` set under the plug-in's own config
 * key, and null otherwise.
 */
package com.braravio.appinfo;

import static org.junit.Assert.assertEquals;

import com.braravio.ExampleHost;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoPluginTest {
    private static List<String> get(String config) throws Exception {
        return new ExampleHost().start(new File("example"), new JSONObject(config)).run("LingoAppInfo.get {}");
    }

    @Test
    public void getReportsTheConfiguredBuildVersionOrNull() throws Exception {
        assertEquals(List.of("LingoAppInfo.get resolve {\"buildVersion\":\"2.0 (20)\"}"),
            get("{\"plugins\":{\"LingoAppInfo\":{\"buildVersion\":\"2.0 (20)\"}}}"));
        // A `buildVersion` under another plug-in's key is not picked up, so the result is null.
        assertEquals(List.of("LingoAppInfo.get resolve {\"buildVersion\":null}"),
            get("{\"plugins\":{\"LingoAudio\":{\"buildVersion\":\"2.0\"}}}"));
    }
}
