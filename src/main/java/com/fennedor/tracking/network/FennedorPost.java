/*
 * Base for the record senders: a subclass gives the path and builds the JSON, and run serialises
 * it as UTF-8 and POSTs it to fennedorServerUrl followed by that path.
 */
package com.fennedor.tracking.network;

import com.fennedor.tracking.FennedorProperties;
import com.fennedor.tracking.utils.FennedorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON record to <fennedorServerUrl><path>. A failure is logged, not thrown.
 */
abstract class FennedorPost implements Runnable {

    private final String path;

    FennedorPost(String path) {
        this.path = path;
    }

    abstract JSONObject record() throws JSONException;

    @Override
    public void run() {
        try {
            // The record is built before any connection opens, so a JSONException ends the send
            // without a request.
            byte[] body = record().toString().getBytes("UTF-8");
            // Plain concatenation, so the server URL must end in a slash: a base ending in / and
            // the path event give .../event; an unset property yields nullevent, which new URL
            // rejects.
            URL url = new URL(FennedorProperties.getInstance().getString("fennedorServerUrl") + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // getResponseCode waits for the server's answer; any status, error or not, is only
            // logged.
            FennedorLogger.logInfo("FennedorPost " + url + " status : " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            FennedorLogger.logError("FennedorPost " + path + " failed : " + e.getLocalizedMessage());
        }
    }
}
