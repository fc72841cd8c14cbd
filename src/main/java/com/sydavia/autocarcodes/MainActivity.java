/*
 * Shows the configured site in a WebView, injects Config.script after each page load and exposes
 * jsHandler to it as a bridge whose Listener callbacks land here. Menu JSON from the page, or
 * fetched by getMenuViaApi through WebService, is parsed into pages; invalidateOptionsMenu then
 * rebuilds the site submenu, where parseJson fills jsHandler.jsonObjects so that a tapped item's
 * id leads back to its url.
 */
package com.sydavia.autocarcodes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONArray;

/**
 * Launcher activity: shows the site in a WebView, runs Config.script once a page has loaded and
 * builds the site menu from the pages the bridge hands on.
 */
public class MainActivity extends Activity implements JsHandler.Listener {

    private static final String TAG = "MainActivity";

    /** The site menu's own id; page entries are numbered from zero. */
    private static final int SITE_MENU = -1;

    private WebView webView;
    private View progressBar;
    private JsHandler jsHandler;
    /**
     * Stays null until an array parses, so no site menu shows; a failed parse leaves it unchanged.
     */
    private JSONArray pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Config.init(this);
        // A cancelled app closes before the layout and WebView are created.
        if (Config.app_cancelled) {
            Toast.makeText(this, R.string.app_cancelled, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        jsHandler = new JsHandler(this);
        webView.addJavascriptInterface(jsHandler, "JsHandler");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, so each navigation injects the script again.
                view.evaluateJavascript(Config.script, null);
            }
        });
        webView.loadUrl(Config.url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (pages != null) {
            // Ids from parseJson index jsonObjects, so the stale entries must go before the
            // rebuild.
            jsHandler.jsonObjects.clear();
            MenuItem site = menu.addSubMenu(Menu.NONE, SITE_MENU, 0, R.string.site_menu).getItem();
            site.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            jsHandler.parseJson(site, pages, 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.hasSubMenu()) {
            return super.onOptionsItemSelected(item);
        }
        webView.loadUrl(jsHandler.jsonObjects.get(item.getItemId()).optString("url"));
        return true;
    }

    @Override
    public void onHtmlProcessed() {
        // Bridge callers may be off the UI thread, so view work is posted to it.
        runOnUiThread(() -> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void onMenuRetrieved(String json) {
        runOnUiThread(() -> {
            try {
                pages = new JSONArray(json);
                invalidateOptionsMenu();
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        });
    }

    @Override
    public void getMenuViaApi() {
        // A failed request is only logged, which leaves the menu as it was.
        WebService.get(Config.url + getString(R.string.menu_path), WebService.RequestCode.MENU, jsHandler);
    }
}
