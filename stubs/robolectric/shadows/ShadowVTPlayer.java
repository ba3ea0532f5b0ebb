/*
 * Stand-in for VTPlayer's native streaming engine (the vtplayerwrap library), which no package
 * registry serves: a Robolectric shadow that gives VTPlayer's native methods a plain working
 * engine. It opens the source URL over HTTP, asking for in-stream metadata, relays the body through
 * a local server on 127.0.0.1 as the engine's proxy does, and hands the source's icy-* headers and
 * the metadata blocks inside the body (after every icy-metaint audio bytes) over as raw metadata.
 * It records the audio it relays on request, reports a relay the player refuses as an error, and
 * answers the bitrate the player last gave it. It has no timeshift, playlists or reporting server:
 * a seek on a stream is reported failed, as by an engine with nothing buffered to seek in.
 */
package shadows;

import com.bralavio.vtp.NativeException;
import com.bralavio.vtp.VTPlayer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(value = VTPlayer.class, isInAndroidSdk = false)
public class ShadowVTPlayer extends ShadowMediaPlayer {

    private static final int ERR_OK = 0;
    private static final int ERR_FAILED = 1;
    private static final int MINIMAL_TIMESHIFT_BUFFER_SIZE = 1024 * 1024;

    @RealObject
    private VTPlayer mPlayer;

    private String mDataSource;
    /** The bitrate that VTPlayer last gave, or null while none is known. */
    private volatile Integer mBitrate;
    /** Raised by every start and stop, so an engine thread of an older session stays silent. */
    private volatile int mSession;
    private HttpURLConnection mSource;
    private AtomicBoolean mSourceTaken;
    private HttpServer mRelay;
    private ExecutorService mRelayThreads;

    private final Object mRecordLock = new Object();
    private OutputStream mRecord;
    private String mRecordPath;

    @Implementation
    protected int _initInstance() {
        return ERR_OK;
    }

    @Implementation
    protected int _finalizeInstance() {
        return ERR_OK;
    }

    @Implementation
    public int _setDataSource(String path) {
        mDataSource = path;
        mBitrate = null;
        return path.startsWith("http://") ? ERR_OK : ERR_FAILED;
    }

    @Implementation
    public String _getDataSource() {
        return mDataSource;
    }

    @Implementation
    protected int _prepareAndStart() {
        final int session = ++mSession;
        final String source = mDataSource;
        new Thread("vtp engine") {
            @Override
            public void run() {
                openAndRelay(session, source);
            }
        }.start();
        return ERR_OK;
    }

    private void openAndRelay(int session, String source) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                callBack(session, "libcallback_onError", ERR_FAILED, status);
                return;
            }
            final String contentType = connection.getContentType();
            final InputStream body = connection.getInputStream();
            final int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
            StringBuilder icy = new StringBuilder();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                String name = header.getKey() == null ? "" : header.getKey().toLowerCase(Locale.ROOT);
                if (name.startsWith("icy-")) {
                    icy.append(name).append(": ").append(header.getValue().get(0)).append("\r\n");
                }
            }
            HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            final AtomicBoolean taken = new AtomicBoolean();
            relay.createContext("/", exchange -> {
                if (taken.compareAndSet(false, true)) {
                    try {
                        relay(session, exchange, contentType, body, metaint);
                    } finally {
                        connection.disconnect();
                    }
                }
            });
            synchronized (this) {
                if (session != mSession) {
                    connection.disconnect();
                    return;
                }
                closeRelay();
                mSourceTaken = taken;
                mSource = connection;
                mRelay = relay;
                mRelayThreads = Executors.newCachedThreadPool();
                relay.setExecutor(mRelayThreads);
                relay.start();
            }
            if (icy.length() > 0) {
                callBack(session, "libcallback_takeMetadataRawString", icy.toString());
            }
            Object answer = callBack(session, "libcallback_initiatePlayback",
                    relay.getAddress().getPort(), contentType, 0);
            if (answer != null && (Integer) answer != ERR_OK) {
                callBack(session, "libcallback_onError", answer, 0);
            }
        } catch (IOException e) {
            callBack(session, "libcallback_onError", ERR_FAILED, 0);
        }
    }

    /**
     * Relays the audio of body. With metaint above 0, every metaint audio bytes are followed by a
     * length byte L and L * 16 bytes of zero-padded metadata text, which is handed over instead.
     */
    private void relay(int session, HttpExchange exchange, String contentType, InputStream body,
            int metaint) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[8192];
        int audioLeft = metaint;
        int read;
        while ((read = body.read(buffer, 0, metaint > 0 ? Math.min(audioLeft, buffer.length)
                : buffer.length)) != -1) {
            out.write(buffer, 0, read);
            synchronized (mRecordLock) {
                if (mRecord != null) {
                    mRecord.write(buffer, 0, read);
                }
            }
            audioLeft -= read;
            if (metaint > 0 && audioLeft == 0) {
                byte[] text = body.readNBytes(Math.max(body.read(), 0) * 16);
                int length = text.length;
                while (length > 0 && text[length - 1] == 0) {
                    length--;
                }
                if (length > 0) {
                    callBack(session, "libcallback_takeMetadataRawString",
                            new String(text, 0, length, StandardCharsets.UTF_8));
                }
                audioLeft = metaint;
            }
        }
        out.close();
    }

    /**
     * Stops the relay. A relay thread still reading the source lets it go itself, at its next
     * write to the closed client: closing it from here would wait for that read.
     */
    private synchronized void closeRelay() {
        if (mRelay != null) {
            if (mSourceTaken.compareAndSet(false, true)) {
                mSource.disconnect();
            }
            mRelayThreads.shutdownNow();
            mRelay.stop(0);
            mRelay = null;
        }
    }

    private Object callBack(int session, String method, Object... args) {
        if (session != mSession) {
            return null;
        }
        ClassParameter<?>[] parameters = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = args[i] instanceof Integer ? int.class : String.class;
            parameters[i] = new ClassParameter<Object>((Class<Object>) type, args[i]);
        }
        return ReflectionHelpers.callInstanceMethod(mPlayer, method, parameters);
    }

    @Implementation
    protected int _stopPlayback() {
        mSession++;
        closeRelay();
        return ERR_OK;
    }

    /** The shadow player has played the whole relayed body: the engine ends the stream. */
    @Implementation
    protected int _playbackCompleted() {
        int session = ++mSession;
        closeRelay();
        callBack(session, "libcallback_stopPlayback");
        return ERR_OK;
    }

    @Implementation
    protected int _playbackStarted() {
        return ERR_OK;
    }

    @Implementation
    protected int _playbackPaused() {
        return ERR_OK;
    }

    @Implementation
    protected boolean _playbackResumed() {
        return true;
    }

    @Implementation
    protected int _onClientPrepared(int reconnectFlag) {
        return ERR_OK;
    }

    @Implementation
    protected int _onBitrateInfo(int bitrate) {
        mBitrate = bitrate;
        return ERR_OK;
    }

    @Implementation
    protected int _onWaveInfo(int blockAlign) {
        return ERR_OK;
    }

    @Implementation
    protected int _setRecordOnStartMode(int doRecFlag, String outputFilePath,
            int selectExtensionAutomatically) {
        return doRecFlag == 0 ? ERR_OK : _startRecording(outputFilePath, selectExtensionAutomatically);
    }

    @Implementation
    protected int _startRecording(String outputFilePath, int selectExtensionAutomatically) {
        synchronized (mRecordLock) {
            try {
                mRecord = new FileOutputStream(outputFilePath);
                mRecordPath = outputFilePath;
                return ERR_OK;
            } catch (IOException e) {
                return ERR_FAILED;
            }
        }
    }

    @Implementation
    protected int _isRecordingGoingOn() {
        synchronized (mRecordLock) {
            return mRecord != null ? 1 : 0;
        }
    }

    @Implementation
    protected int _stopRecording() {
        synchronized (mRecordLock) {
            if (mRecord == null) {
                return ERR_FAILED;
            }
            try {
                mRecord.close();
            } catch (IOException e) {
                return ERR_FAILED;
            } finally {
                mRecord = null;
            }
        }
        callBack(mSession, "libcallback_streamRecordingCompleted", mRecordPath);
        return ERR_OK;
    }

    @Implementation
    protected VTPlayer.SeekRange _getTimeshiftLimits() throws NativeException {
        throw new NativeException("no timeshift");
    }

    @Implementation
    protected int _getCurrentBitrate() throws NativeException {
        Integer bitrate = mBitrate;
        if (bitrate == null) {
            throw new NativeException("no bitrate information");
        }
        return bitrate;
    }

    @Implementation
    protected boolean _isSeekSupported() {
        return false;
    }

    /** With no timeshift buffer, every seek on a stream fails, and the engine says so. */
    @Implementation
    protected int _seekTo(int msec) {
        callBack(mSession, "libcallback_seekFailed",
                VTPlayer.OnTimeshiftListener.TIMESHIFT_ERROR_SEEK_INVALID_POSITION, 0);
        return ERR_FAILED;
    }

    @Implementation
    protected int _nextEntry() {
        return ERR_FAILED;
    }

    @Implementation
    protected int _previousEntry() {
        return ERR_FAILED;
    }

    @Implementation
    protected String _getErrorName(int error) {
        return String.valueOf(error);
    }

    @Implementation
    protected String _getModeName(int mode) {
        return String.valueOf(mode);
    }

    @Implementation
    protected static int _initReporting(String uniqueId, String serverUrl) {
        return ERR_OK;
    }

    @Implementation
    protected static int _sendStartSessionReport(String url) {
        return ERR_OK;
    }

    @Implementation
    protected static int _sendEndSessionReport(String url) {
        return ERR_OK;
    }

    @Implementation
    protected static int _getMinimalTimeshiftBufferSize() {
        return MINIMAL_TIMESHIFT_BUFFER_SIZE;
    }
}
