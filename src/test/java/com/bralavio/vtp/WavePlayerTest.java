/*
 * Tests WavePlayer directly against a LoopbackServer, logging prepared, completion and error
 * callbacks as strings in events. A test points the shared player, built with true, at a server
 * route, prepares it and waits with idleUntil for the expected event. It then checks state,
 * bitrate, block align, volume or the error code pair. One test builds its own player with false,
 * and a blocking prepare is run on a second thread.
 */
package com.bralavio.vtp;

import static com.android.bralavio.LoopbackServer.idleUntil;
import static com.android.bralavio.LoopbackServer.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.bralavio.LoopbackServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WavePlayerTest {

    private final LoopbackServer server = new LoopbackServer();
    private final WavePlayer player = new WavePlayer(true);
    private final List<String> events = new ArrayList<String>();

    public WavePlayerTest() throws Exception {
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnCompletionListener(mp -> events.add("completed"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
    }

    @After
    public void tearDown() {
        player.release();
        server.close();
    }

    @Test
    public void playsPausesResumesAndCompletesAStream() throws Exception {
        final byte[] wave = wav(2, 8000, 300 * 1024);
        final CountDownLatch rest = new CountDownLatch(1);
        // The split falls after 44 + 256 × 1024 = 262188 bytes; the rest waits on the latch.
        server.stream("/live.wav", "audio/x-wav", wave, 44 + 256 * 1024, rest);
        player.setDataSource(server.url("/live.wav"));
        player.prepareAsync();
        idleUntil(() -> events.contains("prepared"));
        // Two channels give block align 4, and 8000 Hz × 4 = 32000.
        assertEquals(32000, player.getBitrate());
        assertEquals(4, player.getBlockAlign());

        player.start();
        assertTrue(player.isPlaying());
        // Volume is set while playing, before the pause, and the checks below find it on the track
        // used after the resume.
        player.setVolume(0.1f, 0.2f);
        LoopbackServer.awaitTrackPlaying(player);
        player.pause();
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());
        // pause() built a new track for the stream; the client's volume reaches it on resume
        Object track = ReflectionHelpers.getField(player, "mWaveTrack");
        assertEquals(0.1f, (Float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        assertEquals(0.2f, (Float) ReflectionHelpers.getField(track, "mRightVolume"), 0f);

        rest.countDown();
        idleUntil(() -> events.contains("completed"));
        assertFalse(player.isPlaying());
        // start() after completion is allowed: the stream is over, so it completes again
        player.start();
        // Three events: prepared plus two completions, with no error between, as the list check
        // confirms.
        idleUntil(() -> events.size() == 3);
        player.stop();
        assertEquals(MediaPlayerSM.ST_STOPPED, player.getState());
        assertEquals(Arrays.asList("prepared", "completed", "completed"), events);
    }

    @Test
    public void aFilePlayerPreparedOnItsOwnLooperResumesAfterAPause() throws Exception {
        final CountDownLatch rest = new CountDownLatch(1);
        server.stream("/file.wav", "audio/x-wav", wav(1, 8000, 300 * 1024), 44 + 256 * 1024, rest);
        // tearDown does not release this player, so the test releases it, after the latch lets the
        // server finish the stream.
        WavePlayer file = new WavePlayer(false);
        file.setDataSource(server.url("/file.wav"));
        // this thread's looper is the one the player posts to
        file.prepare();
        // prepare returns with the state already ST_PREPARED, unlike prepareAsync, which the other
        // tests wait on.
        assertEquals(MediaPlayerSM.ST_PREPARED, file.getState());
        file.start();
        LoopbackServer.awaitTrackPlaying(file);
        file.pause();
        assertFalse(file.isPlaying());
        file.start();
        assertTrue(file.isPlaying());
        rest.countDown();
        file.release();
    }

    @Test
    public void prepareBlocksUntilPrepared() throws Exception {
        server.answer("/short.wav", 200, "audio/x-wav", wav(1, 8000, 4096));
        player.setDataSource(server.url("/short.wav"));
        // prepare blocks, so it runs on its own thread; once that thread ends the state must be
        // ST_PREPARED, and any exception would show up in events.
        Thread caller = new Thread(() -> {
            try {
                player.prepare();
            } catch (Exception e) {
                events.add(e.toString());
            }
        });
        caller.start();
        idleUntil(() -> !caller.isAlive());
        assertEquals(MediaPlayerSM.ST_PREPARED, player.getState());
        // the prepared listener is then called on the player's looper
        idleUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("prepared"), events);
    }

    @Test
    public void preparationFailuresEndInTheErrorState() throws Exception {
        // Each route differs from a good file in one way. The 404 status comes back as the extra,
        // a 20-byte body gives 518 0, 100 zero bytes give 520 1, and three channels and a 1000 Hz
        // rate both give 520 2.
        server.answer("/missing.wav", 404, "text/plain", new byte[0]);
        assertPreparationFails("/missing.wav", "error 513 404");
        server.answer("/cut.wav", 200, "audio/x-wav", new byte[20]);
        assertPreparationFails("/cut.wav", "error 518 0");
        server.answer("/text.wav", 200, "audio/x-wav", new byte[100]);
        assertPreparationFails("/text.wav", "error 520 1");
        server.answer("/three.wav", 200, "audio/x-wav", wav(3, 8000, 4096));
        assertPreparationFails("/three.wav", "error 520 2");
        server.answer("/slow.wav", 200, "audio/x-wav", wav(1, 1000, 4096));
        assertPreparationFails("/slow.wav", "error 520 2");
    }

    /**
     * Resets the shared player and clears the log between cases, so each list holds just that
     * case's error.
     */
    private void assertPreparationFails(String path, String error) throws Exception {
        player.reset();
        events.clear();
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        player.setDataSource(server.url(path));
        player.prepareAsync();
        idleUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList(error), events);
        assertEquals(MediaPlayerSM.ST_ERROR, player.getState());
    }

    @Test
    public void aCallInAWrongStateReportsTheStateCheck() {
        // start with no data source fails the state check. The error, with extra 0, arrives
        // through the listener later, and the player is left in ST_ERROR.
        player.start();
        idleUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error " + MediaPlayerSM.MEDIA_ERROR_VTP_STATE_CHECK_FAILED + " 0"),
                events);
        assertEquals(MediaPlayerSM.ST_ERROR, player.getState());
    }
}
