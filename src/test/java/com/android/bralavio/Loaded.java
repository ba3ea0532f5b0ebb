/*
 * Test callback that stores each page, first flag and JSON object a loading task delivers, and
 * each failure. They go into copy-on-write lists that the test reads while answers arrive. first()
 * drives the main looper until any answer lands, and useServer points the app's directory
 * preferences at a LoopbackServer.
 */
package com.android.bralavio;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.bralavio.async.LoadingAndParsingTask;
import com.android.bralavio.data.BaseModel;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what a LoadingAndParsingTask hands its callback. */
public class Loaded implements LoadingAndParsingTask.LoadingParsingCallback {

    public final List<List<BaseModel>> pages = new CopyOnWriteArrayList<List<BaseModel>>();
    public final List<Boolean> firsts = new CopyOnWriteArrayList<Boolean>();
    public final List<JSONObject> json = new CopyOnWriteArrayList<JSONObject>();
    public final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();

    @Override
    public void onLoaded(List<BaseModel> list, String currentList, boolean isFirst,
            JSONObject jsonObject, Bundle bundle) {
        // currentList and bundle are not kept; the three lists grow together, one entry per page.
        pages.add(list);
        firsts.add(isFirst);
        json.add(jsonObject);
    }

    @Override
    public void onFailed(Throwable t, String currentList, boolean isFirst, Bundle bundle) {
        errors.add(t);
    }

    /** Runs the main looper until the first answer and returns its models. */
    public List<BaseModel> first() {
        LoopbackServer.idleUntil(() -> !pages.isEmpty() || !errors.isEmpty());
        // Null when a failure arrived before any page; later pages stay in pages.
        return pages.isEmpty() ? null : pages.get(0);
    }

    /** Points the directory requests at the server, as the app's settings do. */
    public static void useServer(Context context, LoopbackServer server) {
        // commit() writes synchronously, so a request started next already sees both URLs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("BASE", server.url("/main/"))
                .putString("BASE_BACKUP", server.url("/backup/")).commit();
    }
}
