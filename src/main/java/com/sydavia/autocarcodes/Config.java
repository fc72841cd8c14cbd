/*
 * Loads the app's configuration JSON into public static fields that the rest of the app reads, so
 * init must run before any of them are used. On first launch the JSON comes from the bundled
 * config.json asset. parseConfig then saves it under the "config" preference, so later launches
 * read the saved copy instead. After the config, init picks the page script: a saved "script" JSON
 * parsed by parseScript, or the bundled string resources. Every failure is only logged, so fields
 * set before a failing step keep their values and later ones stay unset.
 */
package com.sydavia.autocarcodes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config {

    private static final String TAG = "Config";

    public static HashMap<String, String> guids;
    public static String appId;
    public static String address;
    public static String email;
    public static String phone;
    public static String date;
    public static String lat;
    public static String lon;
    public static String url;
    public static String script;
    public static String script_version;
    public static String flurry_key;
    public static String externalIdProvider;
    public static ArrayList<String> targets;
    public static boolean hide_toolbar;
    public static boolean hide_toolbarMenu;
    public static boolean hide_siteMenu;
    public static boolean app_cancelled;
    public static String gcm_token;

    public static List<String> hiddenMenus = new ArrayList<>();
    public static Map<String, String> menuLinks = new HashMap<>();

    public static void init(Context context) {

        try {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // parseConfig only adds to guids, so this map must exist before parseConfig runs; if
            // guids is null, the put calls throw, the error is logged and the config is not saved.
            guids = new HashMap<>();
            String config;
            // load config when it is not saved in the shared preference
            if (!preferences.contains("config")) {
                StringBuilder buf = new StringBuilder();
                InputStream file = context.getAssets().open("config.json");
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(file, "UTF-8"));
                String str;

                // readLine drops line breaks, so the lines are joined with nothing between them;
                // JSON whitespace between tokens is unaffected.
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                in.close();
                config = buf.toString();
            } else {
                config = preferences.getString("config", "");
            }

            // A successful parse saves this string, so an asset config is read from the asset only
            // once.
            parseConfig(config, context);

            String script = preferences.getString("script", "");
            // An empty or missing saved script means no downloaded script was ever stored, so the
            // bundled script and version are used.
            if (script.isEmpty()) {
                Config.script = context.getString(R.string.script_processHtml);
                Config.script_version = context.getString(R.string.script_version);
            } else {
                parseScript(script, context);
            }

        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public static void parseConfig(String config, Context context) {
        try {
            JSONObject configJson = new JSONObject(config);

            // getString throws when a key is missing, and one try covers the whole method, so a
            // missing required key stops parsing there and the config is not saved.
            Config.appId = configJson.getString("ApplicationId");
            // Status is compared as text, so "3" or the number 3 cancels the app and any other
            // value does not.
            app_cancelled = configJson.getString("Status").equals("3");
            Config.externalIdProvider = configJson.getString("ExternalIdProvider");

            JSONObject configurationJson = configJson.getJSONObject("Configuration");

            Config.date = configurationJson.getString("ModifiedOn");

            JSONObject sharedDataJson = configurationJson.getJSONObject("SharedData");

            Config.url = sharedDataJson.getString("WebsiteUrl");
            Config.flurry_key = sharedDataJson.getString("FlurryApiKeyAndroid");

            JSONArray modules = configurationJson.getJSONArray("Modules");

            for (int i = 0; i < modules.length(); i++) {

                // Each module entry holds a "Module" object whose ModuleName selects the case, and
                // a sibling UniqueIdentifier used as its guid; unknown names are ignored.
                JSONObject moduleJson = modules.getJSONObject(i).getJSONObject("Module");

                String guid = modules.getJSONObject(i).getString("UniqueIdentifier");

                switch (moduleJson.getString("ModuleName")) {

                    case "contactus":

                        // Only the first ModuleContent entry and its first place are read.
                        JSONObject contactusJson = modules.getJSONObject(i)
                                .getJSONArray("ModuleContent").getJSONObject(0)
                                .getJSONArray("Places").getJSONObject(0);

                        Config.address = contactusJson.getString("Address");
                        Config.email = contactusJson.getString("Email");
                        Config.phone = contactusJson.getString("Phone");

                        // The contact module's one guid is stored under both the call key and the
                        // email key.
                        guids.put(context.getString(R.string.flurry_code_call), guid);
                        guids.put(context.getString(R.string.flurry_code_email), guid);

                        break;


                    case "directions":

                        JSONObject directionsJson = modules.getJSONObject(i)
                                .getJSONArray("ModuleContent").getJSONObject(0);

                        Config.lat = directionsJson.getString("Latitude");
                        Config.lon = directionsJson.getString("Longitude");

                        guids.put(context.getString(R.string.flurry_code_direction), guid);

                        break;


                    case "targetedalerts":

                        // A new list is made for each targetedalerts module, so with two such
                        // modules only the last one's categories remain.
                        targets = new ArrayList<>();

                        JSONArray categories = modules.getJSONObject(i).
                                getJSONArray("ModuleContent").getJSONObject(0)
                                .getJSONArray("Categories");

                        for (int a = 0; a < categories.length(); a++) {
                            targets.add(categories.getString(a));
                        }

                        break;
                }
            }

            // optBoolean gives false when a key is absent, except HideSiteMenu, which defaults to
            // true.
            hide_toolbar = configurationJson.getJSONObject("Menu").optBoolean("HideToolbar");
            hide_toolbarMenu = configurationJson.getJSONObject("Menu").optBoolean("HideToolbarMenu");
            hide_siteMenu = configurationJson.getJSONObject("Menu").optBoolean("HideSiteMenu", true);

            JSONArray menuItems = configurationJson.getJSONObject("Menu").getJSONArray("MenuItems");

            for (int i = 0; i < menuItems.length(); i++) {

                JSONObject item = menuItems.getJSONObject(i);

                // Every menu item needs a boolean "hide", or getBoolean throws and parsing stops.
                // Hidden items are recorded by url. A visible item is recorded only when its url
                // is non-empty, as title to url, and a repeated title keeps the last url.
                if (item.getBoolean("hide")) {
                    hiddenMenus.add(item.getString("url"));
                } else {
                    if (!item.optString("url").isEmpty()) {
                        menuLinks.put(item.getString("title"), item.getString("url"));
                    }
                }

            }

            //save config
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, and this line is reached only after all the parsing
            // above has succeeded.
            preferences.edit().putString("config", config).commit();

        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public static void parseScript(String scriptJson, Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {

            JSONObject json = new JSONObject(scriptJson);
            // The script JSON must hold both "version" and "script"; either key missing sends
            // control to the fallback below.
            Config.script_version = json.getString("version");
            Config.script = json.getString("script");
            // Turns each backslash-quote pair into a plain quote, so it\'s becomes it's. The raw
            // JSON, not this edited text, is what gets saved.
            Config.script = Config.script.replace("\\'", "'");

            //save script
            preferences.edit().putString("script", scriptJson).commit();

        } catch (Exception e) {
            Log.w(TAG, e.toString());
            // remove the stored script if it can't be read, and fall back to the bundled one
            preferences.edit().remove("script_version").remove("script").commit();
            Config.script = context.getString(R.string.script_processHtml);
            Config.script_version = context.getString(R.string.script_version);
        }
    }
}
