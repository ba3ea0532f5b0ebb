/*
 * Serves canned or scripted HTTP answers on a free loopback port for the tests. Every handler
 * registered through handle() records the request URI first and closes the exchange afterwards,
 * and answer(), stream() and the default 404 are built on it. The static helpers build a silent
 * WAV, drive Robolectric's main looper until a condition holds and wait for a player's AudioTrack
 * to play. close() interrupts waiting handlers and stops the server.
 */
package com.android.bralavio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** A JDK HTTP server on 127.0.0.1 that answers what a test gives it and records each request. */
public class LoopbackServer implements AutoCloseable {

    /**
     * Path and query of every request in arrival order, including those answered only by the 404
     * fallback.
     */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final HttpServer mServer;

    /** Handlers run here, so one that waits keeps neither the others nor close() waiting. */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back; backlog 0 takes the
        // system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(mExecutor);
        mServer.start();
        // HttpServer picks the context with the longest matching prefix, so this one catches every
        // path no other context claims and answers it with 404 and no body.
        answer("/", 404, "text/plain", new byte[0]);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Answers every request under path; the handler sees the request after it is recorded. */
    public void handle(String path, final HttpHandler handler) {
        mServer.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                try {
                    handler.handle(exchange);
                } finally {
                    // Closing in finally ends the exchange even when the handler throws, so the
                    // client isn't left waiting.
                    exchange.close();
                }
            }
        });
    }

    public void answer(String path, final int status, final String contentType, final byte[] body) {
        handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, status, contentType, body);
            }
        });
    }

    public void answer(String path, String contentType, String body) {
        answer(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Answers path with firstPart bytes of body at once and the rest once rest is counted down, so
     * the stream stays open in between.
     */
    public void stream(String path, final String contentType, final byte[] body, final int firstPart,
            final CountDownLatch rest) {
        handle(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // Length 0 makes the response chunked, so the client keeps reading until the
                // stream closes.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, firstPart);
                // Pushes the first part to the client now, so it isn't left buffered while the
                // handler waits.
                out.flush();
                try {
                    rest.await();
                } catch (InterruptedException e) {
                    // close() interrupts this wait through shutdownNow; the rest is then never
                    // written, and handle() closes the exchange.
                    return;
                }
                out.write(body, firstPart, body.length - firstPart);
                out.close();
            }
        });
    }

    /** The last request whose URI contains part, or null. */
    public String lastRequestWith(String part) {
        String found = null;
        for (String request : requests) {
            if (request.contains(part)) {
                found = request;
            }
        }
        return found;
    }

    /** A 16-bit LPCM WAV: the 44-byte header, then dataBytes of silence. */
    public static byte[] wav(int channels, int sampleRate, int dataBytes) {
        // allocate zero-fills, so the data section after the header is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 more header bytes plus the
        // data.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) channels).putInt(sampleRate);
        // Byte rate is sampleRate × channels × 2 and block align is channels × 2. For 2 channels
        // at 22050 Hz that is 88200 bytes a second and 4 bytes a frame.
        b.putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper before checking, so callbacks posted from
            // background threads get delivered; the 10 ms sleep gives those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the WAV player's track plays, as it does by the time a listener
     * can pause it: the playing thread starts the track on its own.
     */
    public static void awaitTrackPlaying(final Object wavePlayer) {
        // Reads the private field mWaveTrack by reflection, so wavePlayer must hold an AudioTrack
        // under that name.
        idleUntil(() -> ((AudioTrack) ReflectionHelpers.getField(wavePlayer, "mWaveTrack"))
                .getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    @Override
    public void close() {
        // Interrupting first releases handlers blocked on a latch, and stop(0) closes without
        // waiting for open exchanges.
        mExecutor.shutdownNow();
        mServer.stop(0);
    }
}
