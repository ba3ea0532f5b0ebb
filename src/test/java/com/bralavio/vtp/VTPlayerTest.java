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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VTPlayerTest {

    private final LoopbackServer server = new LoopbackServer();
    private final CountDownLatch rest = new CountDownLatch(1);
    private final VTPlayer player = new VTPlayer();
    private final List<String> events = new CopyOnWriteArrayList<String>();

    public VTPlayerTest() throws Exception {
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnCompletionListener(mp -> events.add("completed"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what));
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
        rest.countDown();
        player.release();
        server.close();
    }

    private void prepare(String path) throws Exception {
        player.setDataSource(server.url(path));
        player.prepareAsync();
        idleUntil(() -> events.contains("prepared"));
    }

    @Test
    public void aWavStreamPlaysWithItsMetadataUntilTheEngineEndsIt() throws Exception {
        final byte[] wave = wav(1, 8000, 64 * 1024);
        server.handle("/jazz.wav", exchange -> {
            exchange.getResponseHeaders().set("icy-genre", "Jazz");
            LoopbackServer.send(exchange, 200, "audio/x-wav", wave);
        });
        prepare("/jazz.wav");
        ReflectionHelpers.callInstanceMethod(player, "libcallback_takeMetadataRawString",
                ClassParameter.from(String.class, "StreamTitle=' Song A';StreamUrl='';"));
        player.start();
        VTPlayer.SeekRange range = player.getSeekRange();
        assertEquals(0, range.mStartPos);
        assertEquals(0, range.mEndPos);
        assertFalse(player.next());
        assertFalse(player.previous());

        idleUntil(() -> events.contains("completed"));
        assertEquals(MediaPlayerSM.ST_IDLE, player.getState());
        assertEquals(Arrays.asList(VTPlayer.VTP_METADATA_GENRE + "=Jazz", "prepared",
                VTPlayer.VTP_METADATA_STREAM_TITLE + "=Song A", VTPlayer.VTP_METADATA_STREAM_URL + "=",
                VTPlayer.VTP_METADATA_TITLE + "=Song A", "completed"), events);
    }

    @Test
    public void recordingWritesTheRelayedBytesToTheFile() throws Exception {
        byte[] wave = wav(2, 22050, 600 * 1024);
        byte[] noise = new byte[600 * 1024];
        new Random(7).nextBytes(noise);
        System.arraycopy(noise, 0, wave, 44, noise.length);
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
        player.pause();
        rest.countDown();
        // the file ends as the stream does once the relay has passed the rest
        idleUntil(() -> file.length() >= wave.length - 300 * 1024 && Arrays.equals(
                read(file), Arrays.copyOfRange(wave, wave.length - (int) file.length(), wave.length)));
        assertTrue(player.stopRecording());
        idleUntil(() -> !recorded.isEmpty());
        assertEquals(Arrays.asList(file.getPath()), recorded);
        assertFalse(player.isRecordingGoingOn());
        byte[] bytes = read(file);
        assertArrayEquals(Arrays.copyOfRange(wave, wave.length - bytes.length, wave.length), bytes);
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
