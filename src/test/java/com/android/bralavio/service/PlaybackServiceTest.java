/*
 * Drives ExamplePlaybackService through ExampleServiceBinder under Robolectric and checks what
 * clients, the status bar, the server and audio focus see. Each test gets a fresh service and
 * LoopbackServer from the field initializers. connect() binds a binder whose listener appends
 * every state to states, and play() sets a station and waits until it plays. tearDown destroys the
 * service, releases the held-back half of every stream and closes the server.
 */
package com.android.bralavio.service;

import static com.android.bralavio.LoopbackServer.idleUntil;
import static com.android.bralavio.LoopbackServer.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Messenger;

import com.android.bralavio.LoopbackServer;
import com.android.bralavio.data.Station;
import com.android.bralavio.example.ExamplePlaybackService;
import com.android.bralavio.example.ExampleServiceBinder;
import com.android.bralavio.example.PlaybackExample;
import com.android.bralavio.service.PlaybackBaseService.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LoopbackServer server = new LoopbackServer();
    /**
     * Holds back the second half of every stream served by serveStation until tearDown, so
     * stations stay live during a test.
     */
    private final CountDownLatch streamEnd = new CountDownLatch(1);
    /**
     * Every state the binder's listener has received, in order, starting with the stopped that
     * connecting reports.
     */
    private final List<State> states = new CopyOnWriteArrayList<State>();
    private final ExamplePlaybackService service = PlaybackExample.createService();
    private ExampleServiceBinder binder;

    /**
     * Declares Exception because the LoopbackServer field initializer can throw IOException.
     */
    public PlaybackServiceTest() throws Exception {
    }

    @After
    public void tearDown() {
        service.onDestroy();
        streamEnd.countDown();
        server.close();
    }

    private void connect() {
        binder = PlaybackExample.connect(states::add);
        // Waits for the first state, stopped, so later steps start from a connected binder.
        idleUntil(() -> states.contains(State.stopped));
    }

    /** A live WAV stream that stays open until the test ends. */
    private void serveStation(String path) {
        // 2 channels at 22050 Hz and 600 KB of data, with the first 300 KB sent at once.
        server.stream(path, "audio/x-wav", wav(2, 22050, 600 * 1024), 300 * 1024, streamEnd);
    }

    private void play(String url) {
        Station station = new Station();
        station.setName("Radio One");
        station.setStationUrl(url);
        binder.setStation(station);
        binder.start();
        // The service can report playing before the sound starts, so for HTTP stations this also
        // waits for the track to play, which a later pause needs.
        idleUntil(() -> service.getCurrentState() == State.playing);
        if (url.startsWith("http")) {
            LoopbackServer.awaitTrackPlaying(ReflectionHelpers.getField(service.getPlayer(), "mShadow"));
        }
    }

    private float trackVolume() {
        Object shadow = ReflectionHelpers.getField(service.getPlayer(), "mShadow");
        Object track = ReflectionHelpers.getField(shadow, "mWaveTrack");
        // Follows player, mShadow, mWaveTrack and mLeftVolume by reflection; only the left volume
        // is checked.
        return (Float) ReflectionHelpers.getField(track, "mLeftVolume");
    }

    @Test
    public void connectingRegistersTheClientAndTheStationRoundTrips() {
        connect();
        // One connected binder means one registered client.
        assertEquals(1, ((PlaybackBaseService) service).mClients.size());
        // Every field gets a distinct value, so a dropped or swapped field shows in the joined
        // comparison below.
        Station station = new Station();
        station.setBookmark("b");
        station.setDescription("d");
        station.setFormat("jazz");
        station.setLocation("l");
        station.setName("n");
        station.setStationId("42");
        station.setStationLocation("sl");
        station.setStationLogo("logo");
        station.setStationUrl("http://stream");
        station.setWebsiteUrl("http://web");
        station.setSchedule(true);
        station.setHasPodcast(true);
        station.setPodcastsUrl("http://podcasts");
        station.setSponsored(true);
        station.setPlayerLogo("pl");
        station.setTwitterUrl("tw");
        station.setFacebookUrl("fb");
        station.setIsShowEpisode(true);
        station.setMoreFromNetworkUrl("http://more");
        binder.setStation(station);
        final AtomicInteger received = new AtomicInteger();
        // A second binder, bound after the station was set, receives that station from the
        // service, counted by onStationReceived.
        ExampleServiceBinder fresh = new ExampleServiceBinder(context,
                new PlaybackBaseServiceBinder.PlaybackServiceBinderCallback() {
                    @Override
                    public void onStationReceived() {
                        received.incrementAndGet();
                    }

                    @Override
                    public void onPlaybackServiceConnected() {
                    }
                });
        fresh.doBindService();
        idleUntil(() -> received.get() > 0);
        assertEquals(station.toString(), fresh.getStation().toString());
        Station back = fresh.getStation();
        // Compares each string field in order; the four flags are checked together below.
        assertEquals("b|d|jazz|l|n|42|sl|logo|http://stream|http://web|http://podcasts|pl|tw|fb|http://more",
                String.join("|", back.getBookmark(), back.getDescription(), back.getFormat(),
                        back.getLocation(), back.getName(), back.getStationId(),
                        back.getStationLocation(), back.getStationLogo(), back.getStationUrl(),
                        back.getWebsiteUrl(), back.getPodcastsUrl(), back.getPlayerLogo(),
                        back.getTwitterUrl(), back.getFacebookUrl(), back.getMoreFromNetworkUrl()));
        assertTrue(back.hasSchedule() && back.hasPodcast() && back.isSponsored() && back.isShowEpisode());
        fresh.doUnbindService();
        // Unbinding the second binder removes its client and leaves the first.
        idleUntil(() -> ((PlaybackBaseService) service).mClients.size() == 1);
    }

    @Test
    public void startPausePlayAndStopShowEachStateInTheStatusBar() {
        serveStation("/station.wav");
        connect();
        // a client that died without unregistering is dropped, and the others still hear each state
        Messenger dead = new Messenger((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transact":
                            throw new DeadObjectException();
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                }));
        ((PlaybackBaseService) service).mClients.add(0, dead);
        play(server.url("/station.wav"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The playback notification is posted under id 1.
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Playing", shown.tickerText);
        assertEquals("Playing", shadowOf(shown).getContentTitle());
        assertEquals("Radio One", shadowOf(shown).getContentText());

        binder.pause();
        idleUntil(() -> states.contains(State.paused));
        assertEquals("Paused", shadowOf(manager).getNotification(1).tickerText);
        binder.play();
        // Waits for a playing that comes after the paused, not the earlier one.
        idleUntil(() -> states.lastIndexOf(State.playing) > states.indexOf(State.paused));
        binder.stop();
        idleUntil(() -> states.get(states.size() - 1) == State.stopped);
        // Stopping removes the notification.
        assertEquals(0, shadowOf(manager).size());
        // The stopped from connecting, then buffering and playing from start, then paused, playing
        // again and stopped.
        assertEquals(List.of(State.stopped, State.buffering, State.playing, State.paused,
                State.playing, State.stopped), states);
        // The dead client was dropped after its failed send, while the live listener still got
        // every state.
        assertFalse(((PlaybackBaseService) service).mClients.contains(dead));
        // a second stop leaves the stopped player alone
        binder.stop();
        // The second stop is still reported, as a seventh state, but the log holds no message
        // beginning with call of 'stop'.
        idleUntil(() -> states.size() == 7);
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("call of 'stop'")));
    }

    @Test
    public void aFailingSourceEndsInUnableToPlayAndPlayRetries() throws Exception {
        final AtomicInteger tries = new AtomicInteger();
        final byte[] wave = wav(1, 8000, 300 * 1024);
        // The increment happens in the first condition, so both conditions see the same count. The
        // first request gets 404 with no body, and later ones get 200 with the whole WAV.
        server.handle("/station.wav", exchange -> LoopbackServer.send(exchange,
                tries.incrementAndGet() == 1 ? 404 : 200, "audio/x-wav",
                tries.get() == 1 ? new byte[0] : wave));
        connect();
        Station station = new Station();
        station.setStationUrl(server.url("/station.wav"));
        binder.setStation(station);
        binder.start();
        idleUntil(() -> states.contains(State.unableToPlay));
        // the player that failed while preparing is released, not stopped
        assertNull(service.getPlayer());
        binder.pause();
        // Pause then play from unableToPlay starts a new attempt, which makes the second request.
        binder.play();
        idleUntil(() -> states.contains(State.playing));
        assertEquals(2, tries.get());
        // stopped, then buffering and unableToPlay from the 404, then buffering and playing from
        // the retry.
        assertEquals(List.of(State.stopped, State.buffering, State.unableToPlay, State.buffering,
                State.playing), states);

        // a retry whose source fails at once stays unable to play
        File local = File.createTempFile("station", ".mp3");
        // Setting this file as the shadow player's data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(local.getPath()), new IOException("unreadable"));
        binder.stop();
        station.setStationUrl("file://" + local.getPath());
        binder.setStation(station);
        binder.start();
        // Waits until the last reported state is unableToPlay.
        idleUntil(() -> states.get(states.size() - 1) == State.unableToPlay);
        final int before = states.size();
        binder.play();
        // The retry reports two more states and still ends unable to play.
        idleUntil(() -> states.size() == before + 2);
        assertEquals(State.unableToPlay, service.getCurrentState());
    }

    @Test
    public void theStreamUrlCarriesQualityConnectionAndTheStoredMac() throws Exception {
        serveStation("/station.wav");
        // Stream quality 2, stored under the same key in a preferences file of that name.
        context.getSharedPreferences("com.mlsdev.android.bralavio.car.ui.SettingsStreamQuality.key", 0)
                .edit().putInt("com.mlsdev.android.bralavio.car.ui.SettingsStreamQuality.key", 2).commit();
        // The stored MAC value, under the key &mac= in UrlBuilderPrefs.
        context.getSharedPreferences("UrlBuilderPrefs", 0).edit().putString("&mac=", "C0FFEE").commit();
        // Reports a connected Wi-Fi network as the active one.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connect();
        play(server.url("/station.wav?ex45v=&id=7"));
        // The request shows the rewritten URL. ex45v= got the stored C0FFEE, and &Q=2 from the
        // quality and &C=W from Wi-Fi were appended after id=7.
        assertEquals("/station.wav?ex45v=C0FFEE&id=7&Q=2&C=W", server.requests.get(0));

        File local = File.createTempFile("station", ".mp3");
        // An empty file; the media info registered next gives it a 60000 ms duration, so the
        // shadow player can prepare it.
        new FileOutputStream(local).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        binder.stop();
        idleUntil(() -> service.getCurrentState() == State.stopped);
        play("file://" + local.getPath());
        assertTrue(service.getPlayer().isPlaying());
        // Playing a file made no HTTP request, so the count is still the one from the stream.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void audioFocusPausesResumesDucksAndStops() {
        serveStation("/station.wav");
        connect();
        play(server.url("/station.wav"));
        // The listener from the service's last audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        // A transient loss pauses.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.paused, service.getCurrentState());
        // Gaining focus resumes at full volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.playing, service.getCurrentState());
        assertEquals(1.0f, trackVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the track volume to 0.1.
        assertEquals(0.1f, trackVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss stops playback.
        assertEquals(State.stopped, service.getCurrentState());
    }
}
