package com.android.bralavio.async;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.android.bralavio.data.BaseModel;
import com.android.bralavio.io.ResponseParser;
import com.android.bralavio.io.XMLToJSONParser;
import com.android.bralavio.utils.DebugLog;
import com.android.bralavio.utils.TaskManager;
import com.android.bralavio.utils.UrlConnectionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * This class offer AsyncTask implementation performing query and result parsing in background.
 */
public class LoadingAndParsingTask extends AsyncTask<String, Object, Object> {

    private static final String TAG = "L&P Task";

    private LoadingParsingCallback callback;

    private String[] urls;

    private String currentList;

    private List<BaseModel> list;

    private JSONObject mJSONObject = new JSONObject();

    private int page;

    private static final int ITEMS_COUNT_PER_PAGE = 50;

    private Exception error;

    private TaskManager mTaskManager;

    private String mId;

    private boolean mIsManageable;

    private Bundle mBundle = null;

    /**
     * Simple constructor.
     *
     * @param callback  Callback object for AsyncTask computation completion
     * @param curList   Current list identifier
     */
    public LoadingAndParsingTask(LoadingParsingCallback callback, String curList,
            boolean isManageable) {
        this(callback, curList, 1, isManageable);
    }

    /**
     * Simple constructor.
     *  @param callback  Callback object for AsyncTask computation completion
     * @param curList   Current list identifier
     * @param page      Page index
     */
    public LoadingAndParsingTask(LoadingParsingCallback callback, String curList, int page,
            boolean isManageable) {
        this(callback, curList, page, isManageable, null);
    }

    /**
     * Simple constructor.
     *  @param callback  Callback object for AsyncTask computation completion
     * @param curlist   Current list identifier
     * @param page      Page index
     * @param bundle    Extras passed back to the callback
     */
    public LoadingAndParsingTask(LoadingParsingCallback callback, String curlist, int page,
            boolean isManageable, Bundle bundle) {
        this.currentList = curlist;
        this.callback = callback;
        this.page = page;
        this.mIsManageable = isManageable;
        this.mBundle = bundle;
        if (isManageable) {
            // Managed tasks stay registered with TaskManager until onPostExecute removes them.
            mTaskManager = TaskManager.getInstance();
            mId = "task_id_" + System.currentTimeMillis();
            mTaskManager.addTask(mId, this);
        }
    }

    @Override
    protected List<BaseModel> doInBackground(String... params) {
        list = new ArrayList<BaseModel>();

        urls = params;
        // The first URL is the main one. A second URL, if given, is only tried after the first
        // fails.
        doQueryAndParseResult(urls[0], list);
        // Results come back through the list, mJSONObject and error fields, not through the return
        // value.
        return null;
    }

    private void doQueryAndParseResult(String url, List<BaseModel> result) {
        try {
            connectAndParse(url);
        } catch (Exception e) {
            Log.e(TAG, "doQueryAndParseResult, catch clause, error: " + e.toString());

            // Only the fallback's exception is kept when both URLs fail.
            if (urls.length > 1) {
                try {
                    connectAndParse(urls[1]);
                } catch (Exception e2) {
                    setError(e2);
                }
            } else {
                setError(e);
            }
        }
    }

    private void connectAndParse(String url) throws IOException, SAXException {
        Log.i("LoadingAndParsingTask", "connectAndParse url " + url);
        // Both parsers read the same response string. ResponseParser fills list and
        // XMLToJSONParser fills mJSONObject.
        ResponseParser responseParser = new ResponseParser(list);
        XMLToJSONParser xmlJsonParser = new XMLToJSONParser(mJSONObject);
        String urlWithPages = makeUrlWithPages(url);
        String result = UrlConnectionService.getStringResponse(urlWithPages);

        DebugLog.v("P", "Loading from URL:" + urlWithPages);
        DebugLog.v("Parsing", "Result: " + result);
        Xml.parse(result, responseParser);
        Xml.parse(result, xmlJsonParser);
    }

    private String makeUrlWithPages(String url) {
        StringBuilder pagesBuilder = new StringBuilder("startitems=");

        // Page n asks for items (n-1)*50+1 through n*50. For example, page 1 gives
        // "startitems=1&enditems=50&" and page 3 gives "startitems=101&enditems=150&".
        pagesBuilder.append((page - 1) * ITEMS_COUNT_PER_PAGE + 1).append("&enditems=")
                .append(page * ITEMS_COUNT_PER_PAGE).append("&");

        StringBuilder sb = new StringBuilder(url);

        int startPos;
        // The paging parameters go in just before the "mac=" parameter. Without a "mac=", the
        // URL gets no paging and only the cleanup below applies.
        startPos = url.indexOf("mac=");
        if (startPos != -1) {
            sb.insert(startPos, pagesBuilder.toString());
        }
        DebugLog.v("Url with Pages:", sb.toString());
        String returnUrl = sb.toString();
        // The insertion can leave "&&" or "?&" around the inserted text, so these are collapsed
        // here.
        returnUrl = returnUrl.replace("&&", "&");
        returnUrl = returnUrl.replace("?&", "?");
        return returnUrl;
    }

    private void setError(Exception e) {
        DebugLog.v(TAG, "Error", e);
        e.printStackTrace();
        error = e;
    }

    @Override
    protected void onPostExecute(Object result) {
        DebugLog.e(TAG, "onLoaded()");
        // Failure is reported only when nothing was parsed and an error was recorded. An empty
        // list with no error still goes to onLoaded.
        if (list.isEmpty() && error != null) {
            if (page == 1) {
                callback.onFailed(error, currentList, true, mBundle);
            } else {
                callback.onFailed(error, currentList, false, mBundle);
            }
        } else {
            // The total item count is read from the first parsed item. -1 means unknown and stops
            // further paging.
            int itemsCount = list.isEmpty() ? -1 : list.get(0).getItemCount();
            if (page == 1) {
                callback.onLoaded(list, currentList, true, mJSONObject, mBundle);
            } else {
                callback.onLoaded(list, currentList, false, mJSONObject, mBundle);
            }
            // The next page is chained as a new task with the same URLs and bundle. For example,
            // with 120 items, page 2 (100 < 120) starts page 3, and page 3 (150 >= 120) stops.
            if (itemsCount != -1 && page * ITEMS_COUNT_PER_PAGE < itemsCount) {
                try {
                    // If the executor rejects the task, the remaining pages are dropped without an
                    // error callback.
                    new LoadingAndParsingTask(callback, currentList, page + 1, mIsManageable,
                            mBundle).execute(urls);
                } catch (RejectedExecutionException r) {
                    // if too many LoadingAndParsingTasks are in the pool
                    // don't throw exception here
                }
            }
        }

        // The callback is released once delivered. setCallback can only redirect a task that has
        // not finished yet.
        this.callback = null;
        if (mId != null) {
            mTaskManager.removeTask(mId);
        }
    }

    /**
     * Sets new callback object for this task
     *
     * @param callback the callback object to set
     */
    public void setCallback(LoadingParsingCallback callback) {
        this.callback = callback;
    }

    /**
     * Callback for {@link LoadingAndParsingTask}
     */
    public interface LoadingParsingCallback {
        /**
         * Called when async data loading and parsing are finished
         *
         * @param list    model list parsed from this task
         * @param isFirst Indicates first page
         */
        void onLoaded(List<BaseModel> list, String currentList, boolean isFirst,
                JSONObject jsonObject, Bundle bundle);

        /**
         * Called when an error occurs
         *
         * @param t       the cause of error
         * @param isFirst Indicates first page
         */
        void onFailed(Throwable t, String currentList, boolean isFirst, Bundle bundle);

    }

}
