/*
 * Plays a station end to end under Robolectric. createService builds the service and registers its
 * binder for bindService, and connect binds an ExampleServiceBinder with a state listener. run
 * drives start, pause, play and stop, waiting on the main looper for each state the listener
 * records. PlaybackServiceTest reuses createService and connect.
 */
package com.android.bralavio.example;

import static com.android.bralavio.LoopbackServer.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.android.bralavio.LoopbackServer;
import com.android.bralavio.data.Station;
import com.android.bralavio.service.PlaybackBaseService.State;
import com.android.bralavio.service.PlaybackBaseServiceBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

/**
 * The README's example: a station streamed from a WAV served on 127.0.0.1, played through the
 * service and its binder, printing each state the binder's listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {

    /** Creates the service; bindService then hands its binder to the connection, as the system does. */
    public static ExamplePlaybackService createService() {
        ExamplePlaybackService service =
                Robolectric.buildService(ExamplePlaybackService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Must happen before doBindService, or the connection gets no binder for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExamplePlaybackService.class), service.onBind(null));
        return service;
    }

    /** A binder connected to the service, with the listener given. */
    public static ExampleServiceBinder connect(
            PlaybackBaseServiceBinder.OnStateChangedListener listener) {
        ExampleServiceBinder binder = new ExampleServiceBinder(RuntimeEnvironment.getApplication(),
                new PlaybackBaseServiceBinder.PlaybackServiceBinderCallback() {
                    @Override
                    public void onStationReceived() {
                    }

                    @Override
                    public void onPlaybackServiceConnected() {
                        System.out.println("connected");
                    }
                });
        // The listener is added before binding, so it also hears the first state, stopped, that
        // connecting reports.
        binder.addOnStateChangedListener(listener);
        binder.doBindService();
        return binder;
    }

    @Test
    public void run() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            CountDownLatch end = new CountDownLatch(1);
            // Two channels at 22050 Hz with 600 KB of data, about 7 s at 614400 / 88200 bytes a
            // second. Half is sent at once and the rest waits for end, so the stream stays open
            // during the test.
            byte[] wave = LoopbackServer.wav(2, 22050, 600 * 1024);
            server.stream("/station.wav", "audio/x-wav", wave, 300 * 1024, end);
            ExamplePlaybackService service = createService();
            // A one-element array lets the lambda record the latest state.
            final State[] last = {null};
            ExampleServiceBinder binder = connect(state -> {
                System.out.println("state: " + state);
                last[0] = state;
            });
            idleUntil(() -> last[0] == State.stopped);

            Station station = new Station();
            station.setName("Example FM");
            station.setStationUrl(server.url("/station.wav"));
            binder.setStation(station);
            binder.start();
            idleUntil(() -> last[0] == State.playing);
            // a listener pauses once the sound has started
            LoopbackServer.awaitTrackPlaying(ReflectionHelpers.getField(service.getPlayer(), "mShadow"));
            binder.pause();
            idleUntil(() -> last[0] == State.paused);
            binder.play();
            idleUntil(() -> last[0] == State.playing);
            binder.stop();
            idleUntil(() -> last[0] == State.stopped);
            // Releases the held-back half of the stream before unbinding; the try block then
            // closes the server.
            end.countDown();
            binder.doUnbindService();
        }
    }
}
