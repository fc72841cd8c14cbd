/*
 * Drives MainActivity under Robolectric by calling the JsHandler it registered on the WebView, as
 * the injected script would, and by asking it for a fresh options menu after each change. Menus
 * built from page JSON and from a local JDK HttpServer answering the menu path are both checked
 * against the same flattened titles. Page loading, progress hiding and the cancelled-app exit are
 * checked too. Config is static and rewritten through parseConfig, so helpers that change it must
 * run before the code that reads it.
 */
package com.sydavia.autocarcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A subPage, a hidden entry whose subPage shows, an untitled entry skipped with its subPage,
     * a module entry and an entry whose url the bundled config hides. */
    private static final String PAGES = "[{\"title\": \"Home\", \"url\": \"/home\","
            + " \"subPages\": [{\"title\": \"Parts\", \"url\": \"/parts\"}]},"
            + " {\"title\": \"Hidden\", \"hide\": true, \"subPages\": [{\"title\": \"Codes\", \"url\": \"/codes\"}]},"
            + " {\"url\": \"/untitled\", \"subPages\": [{\"title\": \"Lost\", \"url\": \"/lost\"}]},"
            + " {\"title\": \"Module\", \"url\": \"/module\", \"moduleId\": \"7\"},"
            + " {\"title\": \"Admin\", \"url\": \"https://www.example.com/admin\"},"
            + " {\"title\": \"Contact\", \"url\": \"/contact\"}]";
    /**
     * PAGES flattens to this: Parts follows its parent, Hidden is dropped but its subPage Codes
     * shows, and the untitled entry goes with its subPage. Module and the hidden Admin url are
     * left out, so item 3 is Contact.
     */
    private static final List<String> TITLES = Arrays.asList("Home", "Parts", "Codes", "Contact");

    private MainActivity activity;
    private ShadowWebView webView;
    private JsHandler bridge;

    @Before
    public void start() {
        // setup runs the lifecycle from create to resume, so onCreate's init and first loadUrl are
        // already done.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        bridge = (JsHandler) webView.getJavascriptInterface("JsHandler");
    }

    /**
     * A new menu on each call stands in for the rebuild that invalidateOptionsMenu asks for; null
     * means no pages had parsed yet.
     */
    private SubMenu siteMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.size() == 0 ? null : menu.getItem(0).getSubMenu();
    }

    private static List<String> titles(SubMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private SubMenu menuFromApi(int port) throws Exception {
        JSONObject config = new JSONObject(
                PreferenceManager.getDefaultSharedPreferences(activity).getString("config", ""));
        // Points the saved config's base url at the local server, so getMenuViaApi requests it
        // there.
        config.getJSONObject("Configuration").getJSONObject("SharedData")
                .put("WebsiteUrl", "http://127.0.0.1:" + port);
        Config.parseConfig(config.toString(), activity);
        bridge.getMenuViaApi();
        // Polls up to 40 times at 50 ms, about two seconds, idling the main looper so the runnable
        // the activity posts to the UI thread can run.
        for (int i = 0; i < 40 && siteMenu() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return siteMenu();
    }

    @Test
    public void startLoadsTheSiteAndRunsTheScriptThatCallsTheBridge() {
        assertEquals("https://www.example.com", webView.getLastLoadedUrl());
        assertTrue(Config.script.contains("JsHandler.onHtmlProcessed()"));

        // The shadow WebView loads nothing, so the client's callback is fired by hand.
        webView.getWebViewClient().onPageFinished(activity.findViewById(R.id.webView), Config.url);
        assertEquals(Config.script, webView.getLastEvaluatedJavascript());

        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // This is called on the main thread here, so runOnUiThread hides the bar at once.
        bridge.onHtmlProcessed();
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void menuFromThePageFollowsParseJsonAndLoadsTheChosenPage() {
        assertNull(siteMenu());
        bridge.onMenuRetrieved("[{\"title\": \"News\", \"url\": \"/news\"}]");
        assertEquals(Arrays.asList("News"), titles(siteMenu()));
        bridge.onMenuRetrieved(PAGES);
        assertEquals(TITLES, titles(siteMenu()));

        // Unparsable JSON is logged and the previous menu stays.
        bridge.onMenuRetrieved("[{not json");
        SubMenu menu = siteMenu();
        assertEquals(TITLES, titles(menu));
        // Item 3 is Contact, so its relative url is loaded as given.
        activity.onOptionsItemSelected(menu.getItem(3));
        assertEquals("/contact", webView.getLastLoadedUrl());
    }

    @Test
    public void menuFromTheApiIsBuiltFromTheSitesAnswerAndNotWhenItIsDown() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(activity.getString(R.string.menu_path), exchange -> {
            byte[] body = PAGES.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            assertEquals(TITLES, titles(menuFromApi(port)));
        } finally {
            server.stop(0);
        }

        // A new activity has no pages; with the server stopped the request fails and is only
        // logged, and the poll gives up with no menu.
        start();
        assertNull(menuFromApi(port));
    }

    @Test
    public void cancelledAppStartsNoSiteAndFinishes() throws Exception {
        JSONObject config = new JSONObject(
                PreferenceManager.getDefaultSharedPreferences(activity).getString("config", ""));
        // Saving this Status makes the next init set app_cancelled.
        Config.parseConfig(config.put("Status", "3").toString(), activity);

        MainActivity cancelled = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(cancelled.isFinishing());
        // onCreate returned before setContentView, so no WebView exists.
        assertNull(cancelled.findViewById(R.id.webView));
    }
}
