/*
 * Drives VTPlayer end to end against a LoopbackServer and logs every prepared, completion, error
 * and string-metadata callback as a string in events, so a test can wait on it with idleUntil and
 * then assert on the whole list. Each served stream sends its first part at once and holds the
 * rest on the latch rest. The checks therefore run while the player is mid-stream, and counting
 * the latch down lets the stream finish. JUnit builds a fresh instance, with its own player and
 * server, for every test.
 */
package com.bralavio.vtp;

import static com.android.bralavio.LoopbackServer.idleUntil;
import static com.android.bralavio.LoopbackServer.wav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.bralavio.LoopbackServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import android.media.AudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VTPlayerTest {

    private final LoopbackServer server = new LoopbackServer();
    /**
     * Stays at 1 so that a handler which has sent the first part of its body blocks until the test
     * counts it down.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private final VTPlayer player = new VTPlayer();
    /**
     * Callbacks may add to this list while the test polls it, and the title check iterates it; a
     * CopyOnWriteArrayList iterates a snapshot instead of throwing
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    public VTPlayerTest() throws Exception {
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnCompletionListener(mp -> events.add("completed"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        // Only string metadata is logged, as "type=value", which is how the genre and title checks
        // find it; int and binary metadata are dropped.
        player.setOnMetaDataListener(new VTPlayer.OnMetaDataListener() {
            @Override
            public void onIntMetadata(VTPlayer mp, int metaType, int value) {
            }

            @Override
            public void onStringMetadata(VTPlayer mp, int metaType, String value) {
                events.add(metaType + "=" + value);
            }

            @Override
            public void onBinaryMetadata(VTPlayer mp, int metaType, byte[] data) {
            }
        });
    }

    @After
    public void tearDown() {
        // The latch is released first, so a handler still in rest.await() finishes and returns
        // even when a test failed before counting down; the player is released before the server
        // closes.
        rest.countDown();
        player.release();
        server.close();
    }

    /**
     * A route for path must be registered first; the method returns only after the prepared event,
     * so callers can start the player at once.
     */
    private void prepare(String path) throws Exception {
        player.setDataSource(server.url(path));
        player.prepareAsync();
        idleUntil(() -> events.contains("prepared"));
    }

    @Test
    public void aWavStreamPlaysWithItsInStreamTitlesRecordedWithoutThemUntilTheEngineEndsIt()
            throws Exception {
        // Bytes from offset 44 on are replaced with seeded noise. Unlike silence, the closing tail
        // comparison then cannot match at a wrong offset, and seed 7 keeps runs repeatable.
        final byte[] wave = wav(1, 8000, 600 * 1024);
        byte[] noise = new byte[wave.length - 44];
        new Random(7).nextBytes(noise);
        System.arraycopy(noise, 0, wave, 44, noise.length);
        // 300 × 1024 = 307200 audio bytes lie between metadata blocks; the same count is sent
        // before the handler waits.
        final int metaint = 300 * 1024;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] titles = {"Artist A - Song A", "Artist B - Song B"};
        // Each chunk of up to metaint audio bytes is written, and a block follows only a full
        // chunk. A block follows at = 0 and at = 307200 only if at + 307200 ≤ wave.length, so the
        // two-title check needs at least 614400 bytes of wave.
        for (int at = 0; at < wave.length; at += metaint) {
            body.write(wave, at, Math.min(metaint, wave.length - at));
            if (at + metaint <= wave.length) {
                byte[] text = ("StreamTitle='" + titles[at / metaint] + "';StreamUrl='';")
                        .getBytes(StandardCharsets.UTF_8);
                // The length byte counts 16-byte units, rounded up. The first text is 45 bytes, so
                // (45 + 15) / 16 = 3, and the next line pads it with three zero bytes to 48.
                body.write((text.length + 15) / 16);
                body.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
            }
        }
        server.handle("/jazz.wav", exchange -> {
            // as a radio server, the metadata goes in the body only for a client that asks for it
            boolean asked = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            byte[] served = asked ? body.toByteArray() : wave;
            exchange.getResponseHeaders().set("icy-genre", "Jazz");
            if (asked) {
                exchange.getResponseHeaders().set("icy-metaint", String.valueOf(metaint));
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, served.length);
            // Only the first metaint bytes go out before the wait. With metadata that is exactly
            // the first audio chunk, so even the first title arrives only after rest is released.
            exchange.getResponseBody().write(served, 0, metaint);
            exchange.getResponseBody().flush();
            try {
                rest.await();
            } catch (InterruptedException e) {
                return;
            }
            exchange.getResponseBody().write(served, metaint, served.length - metaint);
        });
        prepare("/jazz.wav");
        player.start();
        File file = File.createTempFile("record", ".wav");
        // Recording begins after start(), so the file may lack the earliest audio; the final
        // assertions allow for that.
        assertTrue(player.startRecording(file.getPath(), false));
        // As in WavePlayerTest, where two channels at 8000 Hz give 32000 with block align 4, the
        // bitrate is the rate times the block align: 8000 × 2 = 16000 for one channel.
        idleUntil(() -> player.getCurrentBitrate() == 16000);
        VTPlayer.SeekRange range = player.getSeekRange();
        assertEquals(0, range.mStartPos);
        assertEquals(0, range.mEndPos);
        assertFalse(player.next());
        assertFalse(player.previous());
        // The WavePlayer in the private field mShadow is taken while the stream is live, so its
        // state can be checked after the engine ends the stream.
        WavePlayer shadow = ReflectionHelpers.getField(player, "mShadow");
        // Lets the handler send both title blocks and the remaining audio.
        rest.countDown();

        idleUntil(() -> events.contains("completed"));
        assertEquals(MediaPlayerSM.ST_IDLE, player.getState());
        // the engine ended the stream: the player it played on is released
        assertEquals(MediaPlayerSM.ST_END, shadow.getState());
        assertTrue(events.contains(VTPlayer.VTP_METADATA_GENRE + "=Jazz"));
        // Title events are kept in arrival order, so the list must hold exactly the two titles, in
        // stream order, each once.
        List<String> streamTitles = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith(VTPlayer.VTP_METADATA_STREAM_TITLE + "=")) {
                streamTitles.add(event);
            }
        }
        assertEquals(Arrays.asList(VTPlayer.VTP_METADATA_STREAM_TITLE + "=" + titles[0],
                VTPlayer.VTP_METADATA_STREAM_TITLE + "=" + titles[1]), streamTitles);
        // The file must hold at least the audio after the first chunk and equal the last
        // recorded.length bytes of wave. Any metadata block written into it would break that
        // match.
        byte[] recorded = read(file);
        assertTrue(recorded.length >= wave.length - metaint);
        assertArrayEquals(Arrays.copyOfRange(wave, wave.length - recorded.length, wave.length), recorded);
    }

    @Test
    public void aRelayThePlayerRefusesReachesTheClientAsAnError() throws Exception {
        // The 1024 zero bytes served as audio/mpeg are refused; the test waits for that exact
        // error string and then checks that prepared never came.
        server.answer("/talk.mp3", 200, "audio/mpeg", new byte[1024]);
        player.setDataSource(server.url("/talk.mp3"));
        player.prepareAsync();
        idleUntil(() -> events.contains("error 1027 258"));
        assertFalse(events.contains("prepared"));
    }

    @Test
    public void recordingWritesTheRelayedBytesToTheFile() throws Exception {
        // Two channels at 22050 Hz, with 600 KiB of seeded noise from offset 44, so the recorded
        // tail can match at only one offset.
        byte[] wave = wav(2, 22050, 600 * 1024);
        byte[] noise = new byte[600 * 1024];
        new Random(7).nextBytes(noise);
        System.arraycopy(noise, 0, wave, 44, noise.length);
        // Given the split and the latch, the part after 300 KiB waits on rest, as in the
        // hand-built handler of the first test.
        server.stream("/live.wav", "audio/x-wav", wave, 300 * 1024, rest);
        final List<String> recorded = new CopyOnWriteArrayList<String>();
        player.setOnStreamRecInfoListener(new VTPlayer.OnStreamRecInfoListener() {
            @Override
            public void onRecordingError(VTPlayer mp, int what, int extra) {
            }

            @Override
            public void onRecordingCompleted(VTPlayer mp, String outputFilePath) {
                recorded.add(outputFilePath);
            }
        });
        prepare("/live.wav");
        player.start();
        File file = File.createTempFile("record", ".wav");
        assertTrue(player.startRecording(file.getPath(), false));
        assertTrue(player.isRecordingGoingOn());
        LoopbackServer.awaitTrackPlaying(ReflectionHelpers.getField(player, "mShadow"));
        // The pause comes once the track plays; the file must still fill to the stream's end while
        // paused.
        player.pause();
        rest.countDown();
        // the file ends as the stream does once the relay has passed the rest
        idleUntil(() -> file.length() >= wave.length - 300 * 1024 && Arrays.equals(
                read(file), Arrays.copyOfRange(wave, wave.length - (int) file.length(), wave.length)));
        // stopRecording answers at once, and the completion callback follows later, so the test
        // waits for it before checking the path list.
        assertTrue(player.stopRecording());
        idleUntil(() -> !recorded.isEmpty());
        assertEquals(Arrays.asList(file.getPath()), recorded);
        assertFalse(player.isRecordingGoingOn());
        byte[] bytes = read(file);
        assertArrayEquals(Arrays.copyOfRange(wave, wave.length - bytes.length, wave.length), bytes);
    }

    @Test
    public void aSeekOnAStreamIsReportedFailedAndTheStreamPlaysOn() throws Exception {
        server.stream("/live.wav", "audio/x-wav", wav(1, 8000, 600 * 1024), 300 * 1024, rest);
        // Only onSeekFailed is logged; the other timeshift callbacks do nothing, and
        // noAvailableSpaceForCache answers 0.
        player.setOnTimeshiftListener(new VTPlayer.OnTimeshiftListener() {
            @Override
            public void onSeekFailed(VTPlayer mp, int what, int extra) {
                events.add("seek failed " + what + " " + extra);
            }

            @Override
            public void onBlock(VTPlayer mp) {
            }

            @Override
            public void onUnblock(VTPlayer mp) {
            }

            @Override
            public int noAvailableSpaceForCache(VTPlayer mp, int availableSpace) {
                return 0;
            }
        });
        prepare("/live.wav");
        player.start();
        WavePlayer shadow = ReflectionHelpers.getField(player, "mShadow");
        LoopbackServer.awaitTrackPlaying(shadow);
        player.seekTo(3000);
        idleUntil(() -> events.contains("seek failed "
                + VTPlayer.OnTimeshiftListener.TIMESHIFT_ERROR_SEEK_INVALID_POSITION + " 0"));
        // The failed seek leaves the shadow player playing.
        assertTrue(shadow.isPlaying());
        // the pause made a new track: the rest of the stream is written to it
        final AudioTrack track = ReflectionHelpers.getField(shadow, "mWaveTrack");
        final AtomicBoolean written = new AtomicBoolean();
        // compareAndSet acts only while the flag is false. A write to another track sets false
        // again, and the first write to track sets it true for good, so the flag tells whether any
        // write reached track.
        ShadowAudioTrack.addAudioDataListener((to, data, format) -> written.compareAndSet(false, to == track));
        rest.countDown();
        idleUntil(written::get);
    }

    /**
     * Read failures become an AssertionError, which is unchecked, so read can be called inside the
     * recording test's wait lambda.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
