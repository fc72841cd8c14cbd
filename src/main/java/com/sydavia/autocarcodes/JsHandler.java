/*
 * Connects JavaScript running in a WebView to a Listener. The three @JavascriptInterface methods
 * pass page calls straight on, and as a WebService.Listener it treats any response data as menu
 * JSON. parseJson turns a menu JSON tree into items of a MenuItem's submenu and records each added
 * entry in jsonObjects, in the order their ids are given.
 */
package com.sydavia.autocarcodes;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsHandler implements WebService.Listener {

    public interface Listener {
        void onMenuRetrieved(String json);

        void onHtmlProcessed();

        void getMenuViaApi();
    }

    private static final String TAG = "JsHandler";

    private Listener mListener;

    public JsHandler(Listener listener) {

        mListener = listener;

    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread, so listener
     * code that touches views must move to the UI thread.
     */
    @JavascriptInterface
    public void onHtmlProcessed() {

        mListener.onHtmlProcessed();

    }

    @JavascriptInterface
    public void onMenuRetrieved(String json) {

        mListener.onMenuRetrieved(json);

    }

    @JavascriptInterface
    public void getMenuViaApi() {

        mListener.getMenuViaApi();

    }

    /**
     * Entries are appended in the same order as ids are assigned, so when parsing starts at id 0
     * with an empty list, item id n matches jsonObjects.get(n).
     */
    public List<JSONObject> jsonObjects = new ArrayList<>();

    /**
     * Walks the tree depth first and returns the next unused id. Example: start 0 with [A titled,
     * with subPages [B titled], C untitled] gives A id 0, B id 1, skips C, and returns 2.
     */
    public int parseJson(MenuItem item, JSONArray jsonArray, int i) {
        try {
            for (int a = 0; a < jsonArray.length(); a++) {
                JSONObject curObj = jsonArray.getJSONObject(a);
                // Entries with a non-empty moduleId are skipped together with their subpages.
                if (curObj.optString("moduleId").isEmpty()) {
                    String url = curObj.optString("url");

                    if (Config.hiddenMenus.contains(url) || curObj.optBoolean("hide")) {
                        // hidden items aren't added, but their subpages still are
                    } else {
                        String title = curObj.optString("title");
                        // untitled items are skipped together with their subpages
                        if (title.isEmpty()) {
                            continue;
                        }
                        // The id and the order are both i, so items show in traversal order. The
                        // item must already have a submenu.
                        item.getSubMenu().add(Menu.NONE, i, i, title);
                        jsonObjects.add(curObj);
                        i++;
                    }

                    if (curObj.optJSONArray("subPages") != null) {
                        i = parseJson(item, curObj.optJSONArray("subPages"), i);
                    }

                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // An exception ends only this level of the walk; the id count reached so far is still
        // returned to the caller.
        return i;
    }

    @Override
    public void onData(String data, WebService.RequestCode event) {

        // Every request code is handled the same way, as menu JSON.
        mListener.onMenuRetrieved(data);

    }

}
