package com.android.bralavio.async;

import android.os.AsyncTask;

import com.android.bralavio.utils.DebugLog;
import com.android.bralavio.utils.UrlConnectionService;

import java.io.IOException;

/**
 * This class offer AsyncTask implementation performing token loading in background.
 */
public class TokenLoadingTask extends AsyncTask<String, Object, String> {

    private static final String TAG = "Token Loading";

    private TokenLoadingCallback callback;

    private String[] urls;

    private Exception error;

    /**
     * Simple constructor.
     *
     * @param callback  Callback object for AsyncTask computation completion
     */
    public TokenLoadingTask(TokenLoadingCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        urls = params;
        // The first URL is primary, and the second URL is used only if the first throws
        // IOException.
        return doQuery(urls[0]);
    }

    private String doQuery(String url) {
        String result = null;
        try {
            result = connectAndGetToken(url);
        } catch (IOException e) {
            if (urls.length > 1) {
                try {
                    result = connectAndGetToken(urls[1]);
                } catch (IOException e2) {
                    setError(e2);
                }
            } else {
                setError(e);
            }
        }
        return result;
    }

    private String connectAndGetToken(String url) throws IOException {
        DebugLog.v(TAG, "Loading from URL:" + url);
        String result = UrlConnectionService.getStringResponse(url);
        // The token is the text between the first '>' and the last '<'. For example, "<t>abc</t>"
        // gives "abc". An answer without them fails like an unreachable URL.
        int start = result.indexOf(">") + 1;
        int end = result.lastIndexOf("<");
        if (end < start) {
            throw new IOException("No token in the answer from " + url);
        }
        return result.substring(start, end);
    }

    private void setError(Exception e) {
        DebugLog.v(TAG, "Error", e);
        e.printStackTrace();
        error = e;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result with no recorded error still goes to onLoaded, as null.
        if (result == null && error != null) {
            callback.onFailed(error);
        } else {
            callback.onLoaded(result);
        }
    }

    /**
     * Callback for {@link TokenLoadingTask}
     */
    public interface TokenLoadingCallback {
        /**
         * Called when async data loading and parsing are finished
         *
         * @param token Token loaded from this task
         */
        void onLoaded(String token);

        /**
         * Called when an error occurs
         *
         * @param t the cause of error
         */
        void onFailed(Throwable t);
    }
}
