package com.sydavia.autocarcodes;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL off the main thread and hands the response body to a Listener on that thread; a failed
 * request is only logged and the listener is not called.
 */
public class WebService {

    public interface Listener {
        void onData(String data, RequestCode event);
    }

    public enum RequestCode {
        MENU
    }

    private static final String TAG = "WebService";

    public static void get(final String url, final RequestCode event, final Listener listener) {
        // Each call starts its own thread, because HttpURLConnection may not run on the main
        // thread.
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // A non-200 answer goes to the catch, so the listener is not called.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + " answered " + connection.getResponseCode());
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
                in.close();
                // The body is decoded as UTF-8 whatever the response says. onData runs on this
                // worker thread, so listeners must switch threads themselves.
                listener.onData(body.toString("UTF-8"), event);
            } catch (Exception e) {
                Log.w(TAG, e.toString());
            }
        }).start();
    }
}
