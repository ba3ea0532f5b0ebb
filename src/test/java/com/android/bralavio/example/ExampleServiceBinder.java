/*
 * Binds the base binder's connection to ExamplePlaybackService. BIND_AUTO_CREATE creates the
 * service if it isn't running, and the binder arrives through mConnection.
 */
package com.android.bralavio.example;

import android.content.Context;
import android.content.Intent;

import com.android.bralavio.service.PlaybackBaseServiceBinder;

/** The app's binder: binds the library's binder to the app's playback service. */
public class ExampleServiceBinder extends PlaybackBaseServiceBinder {

    public ExampleServiceBinder(Context context, PlaybackServiceBinderCallback callback) {
        super(context, callback);
    }

    @Override
    public void doBindService() {
        mContext.bindService(new Intent(mContext, ExamplePlaybackService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }
}
