/*
 * Checks Config against the app's default SharedPreferences under Robolectric: the first init
 * parses the bundled config into static fields and saves it under "config", and a later init reads
 * the saved copy instead. It also shows that parseConfig keeps the saved config when a required
 * section is gone, and that parseScript unescapes a script, saves the raw JSON and falls back to
 * the bundled script on bad input.
 */
package com.sydavia.autocarcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Robolectric gives each test a fresh application, so these preferences start empty and each
     * test's first init is a first run.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void initReadsTheBundledConfigOnFirstRunThenTheSavedOne() throws Exception {
        Config.init(context);

        assertEquals("app-1", Config.appId);
        assertEquals("https://www.example.com", Config.url);
        assertEquals("1 Main Street", Config.address);
        assertEquals("info@example.com", Config.email);
        assertEquals("555-0100", Config.phone);
        assertEquals("51.5", Config.lat);
        assertEquals("-0.1", Config.lon);
        assertEquals(Arrays.asList("news", "offers"), Config.targets);
        // The call and email codes share one guid, while directions has its own.
        assertEquals("guid-contact", Config.guids.get(context.getString(R.string.flurry_code_call)));
        assertEquals("guid-contact", Config.guids.get(context.getString(R.string.flurry_code_email)));
        assertEquals("guid-directions", Config.guids.get(context.getString(R.string.flurry_code_direction)));
        assertTrue(Config.hiddenMenus.contains("https://www.example.com/admin"));
        assertEquals("https://www.example.com/", Config.menuLinks.get("Home"));
        assertEquals(context.getString(R.string.script_processHtml), Config.script);
        assertEquals(context.getString(R.string.script_version), Config.script_version);

        // Changing the saved copy and initialising again shows that the second init reads
        // preferences, not the bundled file.
        JSONObject saved = new JSONObject(preferences.getString("config", ""));
        saved.put("ApplicationId", "app-2");
        preferences.edit().putString("config", saved.toString()).commit();
        Config.init(context);
        assertEquals("app-2", Config.appId);
    }

    @Test
    public void parseConfigWithARequiredKeyMissingSavesNothing() throws Exception {
        Config.init(context);
        String saved = preferences.getString("config", "");
        JSONObject broken = new JSONObject(saved);
        // Without Modules the whole document is rejected, so the saved string must stay identical.
        broken.getJSONObject("Configuration").remove("Modules");

        Config.parseConfig(broken.toString(), context);
        assertEquals(saved, preferences.getString("config", ""));
    }

    @Test
    public void parseScriptUnescapesAndSavesOrFallsBackToTheBundledScript() {
        // The JSON text alert(\\'hi\\') parses to alert(\'hi\'), and parseScript must drop the
        // leftover backslashes.
        String json = "{\"version\": \"2\", \"script\": \"alert(\\\\'hi\\\\')\"}";
        Config.parseScript(json, context);
        assertEquals("alert('hi')", Config.script);
        assertEquals("2", Config.script_version);
        assertEquals(json, preferences.getString("script", ""));

        // Bad input resets both fields to the bundled values and removes the saved key rather than
        // keeping the previous script.
        Config.parseScript("{not json", context);
        assertEquals(context.getString(R.string.script_processHtml), Config.script);
        assertEquals(context.getString(R.string.script_version), Config.script_version);
        assertFalse(preferences.contains("script"));
    }
}
