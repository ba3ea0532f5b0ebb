/*
 * Fetches a URL with one HttpURLConnection GET and returns the whole body as a string.
 */
package com.android.bralavio.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helper for the directory and token requests.
 */
public class UrlConnectionService {

    /**
     * Loads the body of url as UTF-8 text. A failed request throws the connection's own
     * IOException, so callers can fall back to another URL.
     */
    public static String getStringResponse(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // HttpURLConnection throws here for an error status such as 404, which is the
            // IOException callers fall back on.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
