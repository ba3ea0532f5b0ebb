/*
 * Supplies the playback service with the notification from PlayerNotification.getNotification,
 * built for this service with Activity.class.
 */
package com.android.bralavio.example;

import android.app.Activity;

import com.android.bralavio.service.PlaybackBaseService;
import com.android.bralavio.utils.PlayerNotification;

/** The app's playback service: the library's service with the app's notification. */
public class ExamplePlaybackService extends PlaybackBaseService {

    @Override
    public PlayerNotification getNotification() {
        return PlayerNotification.getNotification(this, Activity.class);
    }
}
