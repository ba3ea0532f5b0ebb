package com.bralavio.vtp;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BralaVio player class
 */
public class VTPlayer extends MediaPlayerSM {

	static {
		// This is loaded when the class initializes. If the library is missing, the first use of
		// VTPlayer throws UnsatisfiedLinkError.
		System.loadLibrary("vtplayerwrap");
	}

	/**
	 * Native calls return 0 on success. Any other value is passed to _getErrorName when logged.
	 */
	private static final int ERR_OK = 0;

	/**
	 * internal VTPlayer error (shadow MediaPlayer failed to prepare)
	 */
	private static final int ERR_FAILED_TO_PREPARE = 257;

	/**
	 * internal VTPlayer error (something get wrong with shadow MediaPlayer)
	 */
	private static final int ERR_SHADOW_ERROR = 258;

	/**
	 * internal VTPlayer error (failed to reconnect to server)
	 */
	private static final int ERR_RECONNECT_ERROR = 259;

	/**
	 * These are the type codes handed to OnMetaDataListener. Raw metadata parsed in Java uses all
	 * of them except ALBUM, ARTIST, COMPOSER and ALBUM_ART.
	 */
	public static final int VTP_METADATA_TITLE = 0x01;
	public static final int VTP_METADATA_COPYRIGHT = 0x02;
	public static final int VTP_METADATA_ALBUM = 0x03;
	public static final int VTP_METADATA_ARTIST = 0x04;
	public static final int VTP_METADATA_AUTHOR = 0x05;
	public static final int VTP_METADATA_COMPOSER = 0x06;
	public static final int VTP_METADATA_GENRE = 0x07;
	public static final int VTP_METADATA_ALBUM_ART = 0x08;
	public static final int VTP_METADATA_RATING = 0x09;
	public static final int VTP_METADATA_DESCRIPTION = 0x0A;

	public static final int VTP_METADATA_STREAM_TITLE = 0x14;
	public static final int VTP_METADATA_STREAM_URL = 0x15;

	// play queue flags
	public static int PCF_NEXT_AVAILABLE = 2;
	/**
	 * The flags are bits combined in availFlags, so test each one with &. For example, 6 means
	 * both next and previous are available.
	 */
	public static int PCF_PREVIOUS_AVAILABLE = 4;

	/**
	 * SeekRange with additional data positions in the timeshift buffer.
	 */
	public static class SeekRangeEx extends SeekRange {
		public SeekRangeEx(int startPos, int endPos, int currentPos, long minDataPos, long maxDataPos, long curDataPos) {
			super(startPos, endPos, currentPos);
			mMinDataPos = minDataPos;
			mMaxDataPos = maxDataPos;
			mCurDataPos = curDataPos;
		}

		public long mMinDataPos;
		public long mMaxDataPos;
		public long mCurDataPos;
	}

	/**
	 * Private enum describing state of internal server/downloader after server
	 * prepares and before starting actual player
	 */
	private enum ReconnectFlag {
		/**
		 * The ordinals cross the native boundary both ways, through _onClientPrepared and
		 * libcallback_onNeedReconnect. Reordering these constants changes what the library's
		 * numbers mean.
		 */
		NONE, SEEK, RESUME
	}

	/**
	 * Minimal allowed timeshift buffer size.
	 * 
	 * @return Buffer size
	 */
	public static int getMinimalBufferSize() {
		return _getMinimalTimeshiftBufferSize();
	}

	/**
	 * VTPlayer class constructor with timeshift parameters
	 * 
	 * @param context
	 *            Application context
	 * @param enableTimeshift
	 *            Is need to allow timeshifting
	 * @param bufferSize
	 *            Timeshift buffer size
	 * @param cacheDir
	 *            Cache dir where interlan objects will be placed
	 */
	public VTPlayer(Context context, boolean enableTimeshift, int bufferSize, String cacheDir) {
		// construct() runs first, so the timeshift settings below go to the newly initialized
		// native instance.
		construct();

		// With no cacheDir, the external cache directory is used. The path is empty when external
		// storage is not mounted.
		if (cacheDir == null) {
			cacheDir = findCachePath(context);
			if (cacheDir == null) {
				cacheDir = "";
			}
		}

		_enableTimeshifting(enableTimeshift);
		_setTimeshiftBufferSize(bufferSize);
		_setCachePath(cacheDir);
	}

	/**
	 * VTPlayer class constructor
	 */
	public VTPlayer() {
		TAG = "VTPlayer";
		construct();
	}

	/**
	 * This is shared by both constructors and by reset(). The shadow is created first, so the
	 * proxy exists before any callback arrives.
	 */
	private void construct() {
		createShadow(false, false);

		// The native instance is finalized before it is initialized. So _finalizeInstance has to
		// accept an instance that is fresh or already finalized, and its result is only logged.
		int res = _finalizeInstance();
		logNativeError("finalizeInstance", res);
		res = _initInstance();

		if (res != ERR_OK) {
			logNativeError("initInstance", res);
			// A failed native init is reported as OutOfMemoryError.
			throw new OutOfMemoryError();
		}

		mState = ST_IDLE;
		// The handler uses the constructing thread's looper, or the main looper if that thread has
		// none. Every client listener runs on that thread.
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}
		mHandler = new EventHandler(looper, this);
	}

	private String findCachePath(Context context) {
		boolean mExternalStorageAvailable = false;

		// This returns null unless external storage is mounted for reading and writing.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can not write
			mExternalStorageAvailable = false;
		}

		if (!mExternalStorageAvailable) {
			return null;
		}

		return context.getExternalCacheDir().getAbsolutePath();
	}

	protected void createShadow(boolean wavePlayer, boolean fileStreaming) {
		if (wavePlayer) {
			Log.d(TAG, "create wave player");
			mShadow = new WavePlayer(!fileStreaming);
		} else {
			Log.d(TAG, "create standard player");
			mShadow = new MediaPlayer();
		}
		if (mProxy == null) {
			mProxy = new ProxyListener(this);
		}
		mProxy.setListeners(mShadow);
	}

	@Override
	public void release() {
		// The shadow is released and detached first, then the state is set. After that the library
		// is stopped, unless it stopped itself, and its instance is finalized.
		checkState(VSC_RELEASE);

		mShadow.release();
		mProxy.cleanup();

		setState(ST_END);

		if (!mDontSendStopCommand) {
			_stopPlayback();
		}
		int res = _finalizeInstance();
		logNativeError("finalizeInstance", res);
	}

	@Override
	protected void finalize() {
		// This is also called directly from reset(). mLibInstance is zeroed after the native
		// structure it points to is finalized.
		int res = _finalizeInstance();
		logNativeError("finalizeInstance", res);
		mLibInstance = 0;
	}

	@Override
	public void reset() {
		// For a local file the same shadow is kept, and mIsLocalResourse stays true until the next
		// setDataSource(String).
		if (mIsLocalResourse) {
			mShadow.reset();
		} else {
			// For streams the whole player is rebuilt: native instance, shadow, proxy and handler.
			// Every MediaPlayer listener is cleared, so clients must register them again after
			// reset(). The VTPlayer-specific listeners are kept.
			if (checkState(VSC_RESET)) {
				release();
				mProxy = null;
				mShadow = null;

				finalize();
				mOnPreparedListener = null;
				mOnCompletionListener = null;
				mOnBufferingUpdateListener = null;
				mOnSeekCompleteListener = null;
				mOnVideoSizeChangedListener = null;
				mOnErrorListener = null;
				mOnInfoListener = null;

				construct();
			}
		}
	}

	public interface OnPlaylistControlListener {
		/**
		 * Callback invoked when Next/Previous playlist buttons availability has
		 * been changed
		 *
		 * @param mp
		 *            Player that call this callback
		 * @param availFlags
		 *            New flags in state <see cref="PCF_NEXT_AVAILABLE"/> and
		 *            <see cref="PCF_PREVIOUS_AVAILABLE"/>
		 */
		void onNextPrevInfoChanged(VTPlayer mp, int availFlags);
	}

	public void setOnPlaylistControlListener(OnPlaylistControlListener listener) {
		mOnPlaylistControlListener = listener;
	}

	/**
	 * Additional playlist controller, when user presses "previous" button
	 *
	 * @return Status of the action (true if next track exists and playing now)
	 */
	public boolean previous() {
		// Playlists exist only for streams, so a local file always returns false.
		if (mIsLocalResourse) {
			return false;
		} else {
			int res = _previousEntry();
			Log.d(TAG, String.format("previous: %d (%s)", res, _getErrorName(res)));
			if (res == ERR_OK) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Additional playlist controller, when user presses "next" button
	 *
	 * @return Status of the action (true if next track exists and playing now)
	 */
	public boolean next() {
		if (mIsLocalResourse) {
			return false;
		} else {
			int res = _nextEntry();
			Log.d(TAG, String.format("next: %d (%s)", res, _getErrorName(res)));
			if (res == ERR_OK) {
				return true;
			} else {
				return false;
			}
		}
	}

	public interface OnMetaDataListener {
		void onIntMetadata(VTPlayer mp, int metaType, int value);

		void onStringMetadata(VTPlayer mp, int metaType, String value);

		void onBinaryMetadata(VTPlayer mp, int metaType, byte[] data);
	}

	/**
	 * No-op yet
	 */
	public void setFormatHint(String format) {
	}

	/**
	 * Callback interface called by metadata in stream
	 * 
	 * @param listener
	 *            Callback interface called
	 */
	public void setOnMetaDataListener(OnMetaDataListener listener) {
		mOnMetaDataListener = listener;
	}

	/**
	 * Initialize stats reporting.
	 * 
	 * @param uniqueId
	 *            unique id of the device
	 * @param serverUrl
	 *            server to report to
	 * @return Status of the action
	 */
	public static boolean initReporting(String uniqueId, String serverUrl) {
		// This is static, so no player instance is needed. It returns true only on ERR_OK.
		int res = _initReporting(uniqueId, serverUrl);
		if (res != ERR_OK) {
			Log.w("VTPlayer", String.format("initReporting error: %d ", res));
		}
		if (res == ERR_OK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends a "start session" stats report
	 * 
	 * @param url
	 *            url to report
	 * @return Status of the action
	 */
	public static boolean sendStartSessionReport(String url) {
		int res = _sendStartSessionReport(url);
		if (res != ERR_OK) {
			Log.w("VTPlayer", String.format("sendStartSessionReport error: %d ", res));
		}
		if (res == ERR_OK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends a "end session" stats report
	 * 
	 * @param url
	 *            last visited url
	 * @return Status of the action
	 */
	public static boolean sendEndSessionReport(String url) {
		int res = _sendEndSessionReport(url);
		if (res != ERR_OK) {
			Log.w("VTPlayer", String.format("sendEndSessionReport error: %d ", res));
		}
		if (res == ERR_OK) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stream recording listener. Reports errors and completion of stream
	 * recording.
	 */
	public static interface OnStreamRecInfoListener {

		/** Error while opening file for writing */
		public final static int STREAM_REC_ERROR_OPEN = 0x01;
		/** Error while writing into file for writing */
		public final static int STREAM_REC_ERROR_WRITE = 0x02;
		/** Error while closing file for writing */
		public final static int STREAM_REC_ERROR_CLOSE = 0x04;

		/**
		 * Callback invoked when an error occurs during stream recording
		 * 
		 * @param mp
		 *            Player that call this callback
		 * @param what
		 *            Error type
		 * @param extra
		 *            Extra code, specific to the error type
		 */
		public void onRecordingError(VTPlayer mp, int what, int extra);

		/**
		 * Callback invoked when stream recording completed
		 * 
		 * @param mp
		 *            Player that call this callback
		 */
		public void onRecordingCompleted(VTPlayer mp, String outputFilePath);
	}

	/**
	 * Stream recording events listener
	 * 
	 * @param listener
	 *            Callback interface called
	 */
	public void setOnStreamRecInfoListener(OnStreamRecInfoListener listener) {
		mOnStreamRecInfoListener = listener;
	}

	/**
	 * Timeshift seek callback listener
	 * 
	 * @note Should be used when timeshift is enabled
	 * @param listener
	 *            Callback interface called
	 */
	public void setOnTimeshiftListener(OnTimeshiftListener listener) {
		mOnTimeshiftListener = listener;
	}

	/**
	 * Is seek supported to perform it
	 * 
	 * @return boolean, is seek supported
	 */
	public boolean isSeekSupported() {
		if (mIsLocalResourse) {
			return true;
		} else {
			return _isSeekSupported();
		}
	}

	/**
	 * Gets the current playback position.
	 *
	 * @return the current position in milliseconds
	 */
	@Override
	public int getCurrentPosition() {
		if (mIsLocalResourse) {
			return mShadow.getCurrentPosition();
		} else {
			// Returns 0 when the state check fails.
			if (checkState(VSC_GET_CURRENT_POSITION)) {
				return _getCurrentPosition();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Timeshift buffer limits calss used by {@link #getSeekRange}
	 */
	public static class SeekRange {
		/**
		 * This constructor leaves the current position at 0.
		 */
		public SeekRange(int startPos, int endPos) {
			mStartPos = startPos;
			mEndPos = endPos;
		}

		public SeekRange(int startPos, int endPos, int currentPos) {
			mStartPos = startPos;
			mEndPos = endPos;
			mCurrentPos = currentPos;
		}

		public int getCurrentPos() {
			return mCurrentPos;
		}

		/** Timeshift start position */
		public int mStartPos;
		/** Timeshift end position */
		public int mEndPos;

		private int mCurrentPos = 0;
	}

	/**
	 * method to get timeshift seek range in milliseconds
	 *
	 * @return timeshift seek range, or the range from 0 to the duration if the
	 *         library can not provide it
	 */
	public SeekRange getSeekRange() {
		// If the library cannot give limits, the fallback runs from 0 to getDuration(). For
		// streams that is 0, giving the range (0, 0).
		try {
			return _getTimeshiftLimits();
		} catch (NativeException e) {
			return new SeekRange(0, getDuration());
		}
	}

	/**
	 * Seeks to specified time position through the timeshift buffer.
	 *
	 * Using this method asynchronously performs the seek operation on timeshift
	 * buffer.
	 *
	 * @param msec
	 *            the offset in milliseconds through the timeshift buffer to
	 *            seek to
	 */
	@Override
	public void seekTo(int msec) throws IllegalStateException {
		if (mIsLocalResourse) {
			mShadow.seekTo(msec);
		} else {
			// For streams, the shadow is paused and the library seeks in its timeshift buffer.
			// Playback restarts either in libcallback_seekFailed or when the library reconnects
			// with the SEEK flag.
			if (checkState(VSC_SEEK_TO)) {
				mShadow.pause();
				_seekTo(msec);
			}
		}
	}

	/**
	 * Gets current stream bitrate.
	 *
	 * @return current bitrate or 0 if not available
	 */
	public int getCurrentBitrate() {
		try {
			return _getCurrentBitrate();
		} catch (NativeException e) {
			return 0;
		}
	}

	/**
	 * Native library functions
	 */

	// instance management
	private native int _finalizeInstance();

	private native int _initInstance();

	// stream management
	private native int _prepareAndStart();

	private native int _stopPlayback();

	private native int _playbackStarted();

	private native int _playbackPaused();

	private native boolean _playbackResumed() throws NativeException;

	private native int _playbackCompleted();

	// playlist management
	private native int _nextEntry();

	private native int _previousEntry();

	// data source
	public native String _getDataSource();

	public native int _setDataSource(String path);

	// stream recording
	private native int _setRecordOnStartMode(int doRecFlag, String outputFilePath, int selectExtensionAutomatically);

	private native int _startRecording(String outputFilePath, int selectExtensionAutomatically);

	private native int _stopRecording();

	private native int _isRecordingGoingOn();

	// utility
	private native String _getErrorName(int error);

	private native String _getModeName(int mode);

	private native int _getServerPort();

	private native int _isControllerRunning();

	private native int _isServerRunning();

	// timeshifting
	private native int _setCachePath(String cachePath);

	private native int _setTimeshiftBufferSize(int bufferSize);

	private native int _enableTimeshifting(boolean enable);

	private native int _onClientPrepared(int reconnectFlag);

	private native int _onBitrateInfo(int bitrate);

	private native int _onWaveInfo(int blockAlign);

	private native int _getCurrentBitrate() throws NativeException;

	private native SeekRange _getTimeshiftLimits() throws NativeException;

	private native boolean _isSeekSupported();

	private native int _getCurrentPosition();

	private native int _seekTo(int msec);

	// reporting
	private static native int _initReporting(String uniqueId, String serverUrl);

	private static native int _sendStartSessionReport(String url);

	private static native int _sendEndSessionReport(String url);

	private static native int _getMinimalTimeshiftBufferSize();

	/**
	 * Lib -> player callback functions
	 */

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_takeMetadataRawString(String rawData) {
		Log.d(TAG, "got raw metadata: " + rawData);
		parseRawMetadata(rawData);
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_takeMetadataParsedString(int metaType, String value) {
		Log.d(TAG, String.format("got parsed metadata: %d, %s", metaType, value));
		sendMetadataToClient(metaType, value);
	}

	/**
	 * moveToErrorState runs here on the calling native thread, not on the handler thread.
	 */
	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_onError(int error, int status) {
		Log.d(TAG, String.format("got error: %d (%s), %d", error, _getErrorName(error), status));
		moveToErrorState(MEDIA_ERROR_VTP_LIB_ERROR, error);
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_onModeChanged(int oldMode, int newMode) {
		Log.d(TAG, String.format("mode changed:  %s -> %s", _getModeName(oldMode), _getModeName(newMode)));
	}

	/**
	 * This is called by the library once its local server listens on the port. It saves the
	 * parameters for reconnects, builds a fresh shadow and prepares it in the background. It
	 * returns ERR_OK once preparing has begun. Only a rejected data source returns
	 * ERR_SHADOW_ERROR synchronously.
	 */
	@SuppressWarnings("unused")
	// entry point from native library
	private int libcallback_initiatePlayback(final int port, final String contentType, final int file_streaming) {

		Log.d(TAG, String.format("initiatePlayback (port=%d, contentType=%s, file_streaming=%d)", port, contentType,
				file_streaming));

		mPort = port;
		mContentType = contentType;
		mFileStreaming = file_streaming;

		// Only the idle state that construct() sets moves to preparing, the state
		// startPreparingProcess() sets. Any other state is kept.
		if (mState != ST_PREPARING) {
			if (mState == ST_IDLE) {
				setState(ST_PREPARING);
			}
		}

		// A WAV content type selects WavePlayer, and any other type a standard MediaPlayer. The
		// shadow it replaces is released.
		mShadow.release();
		createShadow("audio/x-wav".equals(contentType), file_streaming != 0);

		// Both flags that libcallback_stopPlayback sets are cleared for the new session, so stop
		// commands and shadow errors are handled again.
		mDontSendStopCommand = false;
		mIgnoreShadowErrors = false;

		final String urlToPlay = String.format("http://localhost:%d/", port);

		try {
			mShadow.setDataSource(urlToPlay);
		} catch (IllegalArgumentException e) {
			logShadowError("prepare", e);
			return ERR_SHADOW_ERROR;
		} catch (IllegalStateException e) {
			logShadowError("prepare", e);
			return ERR_SHADOW_ERROR;
		} catch (IOException e) {
			logShadowError("prepare", e);
			return ERR_SHADOW_ERROR;
		}

		// prepare() blocks, so it runs on its own thread and this callback can return ERR_OK at
		// once.
		new Thread() {
			@Override
			public void run() {
				try {
					mShadow.prepare();
					// The prepared state is set before the client is notified. The wait loop in
					// prepare() ends on this state or on the error state.
					setState(ST_PREPARED);
					_onClientPrepared(ReconnectFlag.NONE.ordinal());
					// For streams, onPrepared is posted here because shadow_callback_onPrepared
					// forwards it only for local files.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_PREPARED));
					// A WAV shadow reports its bitrate and block alignment to the library, and
					// only after it is prepared.
					if (mShadow instanceof WavePlayer) {
						WavePlayer wavePlayer = (WavePlayer)mShadow;
						_onBitrateInfo(wavePlayer.getBitrate());
						_onWaveInfo(wavePlayer.getBlockAlign());
					}
				} catch (IllegalStateException e) {
					Log.e(TAG, e.getMessage(), e);
					// Prepare failures go through the proxy as a shadow error. Unless shadow
					// errors are being ignored, this ends in moveToErrorState with
					// ERR_FAILED_TO_PREPARE.
					mProxy.onError(mShadow, ERR_FAILED_TO_PREPARE, 0);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					mProxy.onError(mShadow, ERR_FAILED_TO_PREPARE, 0);
				}
			}
		}.start();

		return ERR_OK;
	}

	/**
	 * This is called when the library ends the stream itself. The library has already stopped, so
	 * stop(), release() and moveToErrorState() must not send _stopPlayback back to it. Errors from
	 * the stopped shadow are dropped.
	 */
	@SuppressWarnings("unused")
	// entry point from native library
	private int libcallback_stopPlayback() {
		mDontSendStopCommand = true;
		mIgnoreShadowErrors = true;
		mShadow.stop();
		mShadow.release();
		createShadow(false, false); // prevent shadow from being used after stop
									// call
		mHandler.sendMessage(mHandler.obtainMessage(MSG_LIB_SAID_TO_STOP));
		// The player returns to the idle state construct() sets, from which
		// libcallback_initiatePlayback can start again.
		setState(ST_IDLE);
		return ERR_OK;
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private int libcallback_onNeedReconnect(final int flag) {
		Log.d("DBG", "Start to reconnect");
		// The native flag is an ordinal of ReconnectFlag: 0 is NONE, 1 is SEEK and 2 is RESUME.
		// Any other value throws ArrayIndexOutOfBoundsException on the native callback thread.
		final ReconnectFlag reconnectFlag = ReconnectFlag.values()[flag];
		// The proxy is detached from the current shadow first, so nothing the old player reports
		// while it is stopped and released reaches this player.
		mProxy.cleanup();
		// The old shadow is stopped and released on its own thread, so this native callback
		// returns without waiting for it.
		final MediaPlayer oldShadow = mShadow;
		new Thread() {
			@Override
			public void run() {
				oldShadow.stop();
				oldShadow.release();
				Log.d("DBG", "Cleanuped!");
			}
		}.start();
		Log.d("DBG", "Cleanup and stop ok");
		createShadow("audio/x-wav".equals(mContentType), mFileStreaming != 0);
		// createShadow() attached the proxy to the new shadow. It is detached again so that no
		// callback, onPrepared included, is forwarded until the new shadow has been prepared. The
		// listeners are attached again after prepare() below.
		mProxy.cleanup();
		Log.d("DBG", "shadow ok");

		// Setting the data source and preparing run off the callback thread. The callback returns
		// ERR_OK at once, and a failure reaches the proxy as ERR_RECONNECT_ERROR and ends the
		// thread before the new shadow is started.
		new Thread() {
			@Override
			public void run() {
				// This reuses the port saved by libcallback_initiatePlayback.
				final String urlToPlay = String.format("http://localhost:%d/", mPort);
				try {
					Log.d("DBG", "set datasource");
					mShadow.setDataSource(urlToPlay);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.getMessage(), e);
					mProxy.onError(mShadow, ERR_RECONNECT_ERROR, 0);
					return;
				} catch (IllegalStateException e) {
					Log.e(TAG, e.getMessage(), e);
					mProxy.onError(mShadow, ERR_RECONNECT_ERROR, 0);
					return;
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					mProxy.onError(mShadow, ERR_RECONNECT_ERROR, 0);
					return;
				}
				Log.d("DBG", "datasource ok");
				try {
					Log.d("DBG", "start prepare");
					mShadow.prepare();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.getMessage(), e);
					mProxy.onError(mShadow, ERR_RECONNECT_ERROR, 0);
					return;
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
					mProxy.onError(mShadow, ERR_RECONNECT_ERROR, 0);
					return;
				}
				Log.d("DBG", "prepare ok, go starting");
				mProxy.setListeners(mShadow);

				if (reconnectFlag == ReconnectFlag.SEEK && VTPlayer.this.getState() == ST_PAUSED) {
					throw new IllegalStateException("It's impossible or you add error into library!!");
				}

				// SEEK reports the seek as complete through the proxy, which passes the mShadow
				// check. RESUME sets the state that start() sets after starting the shadow. NONE
				// changes nothing here.
				switch (reconnectFlag) {
				case SEEK:
					mProxy.onSeekComplete(mShadow);
					break;
				case RESUME:
					setState(ST_STARTED);
					break;
				}

				// The library gets the same flag back before the new shadow starts pulling data.
				_onClientPrepared(flag);

				mShadow.start();
				Log.d("DBG", "start ok");
			}
		}.start();

		return ERR_OK;

	}

	@SuppressWarnings("unused")
	// entry point from native library
	private int libcallback_onPlaylistChanged(int flag) {
		// The flag reaches the client unchanged as availFlags, a combination of the PCF bits.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_PLAYLIST_CHANGE_INFO, flag, 0));
		return ERR_OK;
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_streamRecordingError(int what, int extra) {
		Log.d(TAG, String.format("got stream recording error: %d, %d", what, extra));
		Message m = mHandler.obtainMessage(MSG_SEND_STREAM_REC_ERROR, what, extra);
		mHandler.sendMessage(m);
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_streamRecordingCompleted(String outputFilePathCallbackParam) {
		Log.d(TAG, String.format("got stream recording completed: %s", outputFilePathCallbackParam));
		Message m = mHandler.obtainMessage(MSG_SEND_STREAM_REC_COMPLETED, outputFilePathCallbackParam);
		mHandler.sendMessage(m);
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_seekComplete() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_SEEK_COMPLETE));
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_seekFailed(int what, int extra) {
		// seekTo() paused the shadow, so it is restarted before the client is told that the seek
		// failed.
		mShadow.start();
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TIMESHIFTING_SEEK_FAILED, what, extra));
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_playerBlocked() {
		// saveState() must run before the blocked state replaces the state.
		// libcallback_playerUnblocked later calls restoreState().
		saveState();
		setState(ST_BLOCKED);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TIMESHIFTING_BLOCKED));
	}

	@SuppressWarnings("unused")
	// entry point from native library
	private void libcallback_playerUnblocked() {
		restoreState();
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TIMESHIFTING_UNBLOCKED));
	}

	/**
	 * This runs synchronously on the library's thread and returns the listener's answer to the
	 * library. The answer is 0 when no listener is set.
	 */
	@SuppressWarnings("unused")
	// entry point from native library
	private int libcallback_noSpaceForCache(int availableSpace) {
		return callback_noSpaceForCache(availableSpace);
	}

	@Override
	protected void moveToErrorState() {
		Log.e(TAG, "move to error state");
		// The error state also ends the wait in prepare().
		setState(ST_ERROR);
		// No stop command is sent when the library ended the stream itself.
		if (!mDontSendStopCommand) {
			_stopPlayback();
		}
	}

	/**
	 * Internal library logging
	 */

	private void logNativeError(String func, int error) {
		if (error != ERR_OK) {
			Log.w(TAG, String.format("%s error: %d (%s)", func, error, _getErrorName(error)));
		}
	}

	private void logShadowError(String func, Throwable t) {
		Log.w(TAG, String.format("Shadow error: %s, %s", func, t));
	}

	/**
	 * Overridden methods from MediaPlayer
	 */

	@Override
	public void setDisplay(SurfaceHolder sh) {
		if (mIsLocalResourse) {
			mShadow.setDisplay(sh);
		} else {
			if (checkState(VSC_SET_DISPLAY)) {
				mShadow.setDisplay(sh);
			}
		}
	}

	public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
			SecurityException, IllegalStateException {
		checkState(VSC_SET_DATA_SOURCE);
	}

	/**
	 * Only the stream branch of setDataSource(String) writes this. startPreparingProcess reads it,
	 * and it starts out as ERR_OK.
	 */
	private int mSetDataSourceResult;

	@Override
	public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
		// An existing file path is played by the shadow alone, bypassing the native library.
		// Anything else is handed to the library.
		if (new File(path).exists()) {
			mIsLocalResourse = true;
			mShadow.setDataSource(path);
		} else {
			mIsLocalResourse = false;
			if (checkState(VSC_SET_DATA_SOURCE)) {
				// A native failure does not throw here. The code is kept and the state still moves
				// to initialized, and the error surfaces as an error state when preparing starts.
				mSetDataSourceResult = _setDataSource(path);
				logNativeError("_setDataSource", mSetDataSourceResult);
				setState(ST_INITIALIZED);
			}
		}
	}

	public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
		checkState(VSC_SET_DATA_SOURCE);
	}

	public void setDataSource(FileDescriptor fd, long offset, long length) {
		checkState(VSC_SET_DATA_SOURCE);
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		if (mIsLocalResourse) {
			mShadow.prepare();
		} else {
			if (checkState(VSC_PREPARE)) {
				// This blocks until the state becomes prepared, set once the shadow is prepared,
				// or error, set by moveToErrorState. The wait wakes at least every 10 s to
				// re-check, and an interrupt does not end it.
				if (startPreparingProcess()) {
					synchronized (mStateLock) { // waiting for the finish of
												// preparing process
						while (mState != ST_ERROR && mState != ST_PREPARED) {
							try {
								mStateLock.wait(1000 * 10);
							} catch (InterruptedException e) {
							}
							Log.d(TAG, String.format("signaled about state changed; new state: %s", getStateName(mState)));
						}
					}
				}
			}
		}
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		if (mIsLocalResourse) {
			mShadow.prepareAsync();
		} else {
			// Completion arrives as the onPrepared posted by the preparing thread in
			// libcallback_initiatePlayback.
			if (checkState(VSC_PREPARE_ASYNC)) {
				startPreparingProcess();
			}
		}
	}

	/**
	 * Returns true only when the library accepted _prepareAndStart. Preparing then finishes
	 * asynchronously in libcallback_initiatePlayback. A failed setDataSource skips the library
	 * call entirely.
	 */
	private boolean startPreparingProcess() {
		Log.d(TAG, "startPreparingProcess");
		if (mSetDataSourceResult != ERR_OK) {
			moveToErrorState(MEDIA_ERROR_VTP_SET_DATASOURCE_FAILED, mSetDataSourceResult);
		} else {
			setState(ST_PREPARING);
			int err = _prepareAndStart();
			if (err == ERR_OK) {
				return true;
			} else {
				logNativeError("_prepareAndStart", err);
				moveToErrorState(MEDIA_ERROR_VTP_SET_DATASOURCE_FAILED, err);
			}
		}
		return false;
	}

	@Override
	public void start() throws IllegalStateException {
		Log.d(TAG, "start");
		// Plain start() records nothing, because the empty path means recording is off.
		start("", false);
	}

	/**
	 * Starts or resumes playback. If playback had previously been paused,
	 * playback will continue from where it was paused. If playback had been
	 * stopped, or never started before, playback will start at the beginning.
	 * 
	 * @param outputFilePath
	 *            record streem into file named "outputFilePath"
	 * @param selectExtensionAutomatically
	 *            Select extension automatically for stream recording.
	 * @throws IllegalStateException
	 *             if it is called in an invalid state
	 */
	public void start(String outputFilePath, boolean selectExtensionAutomatically) throws IllegalStateException {
		Log.d(TAG, "start and write stream");
		if (mIsLocalResourse) {
			mShadow.start();
		} else {
			if (checkState(VSC_START)) {
				try {
					boolean needStart = true;
					if (getState() != ST_PAUSED) { // no resume -> need to
											// prepare stream rec
						int doRecFlag = "".equals(outputFilePath) ? 0 : 1;
						// Only the empty string turns recording off. Any other value, null
						// included, is passed on as a recording request.
						int res = _setRecordOnStartMode(doRecFlag, outputFilePath,
								selectExtensionAutomatically ? 1 : 0);
						logNativeError("_setRecordOnStartMode", res);
					} else {
						needStart = _playbackResumed(); // reopen stream for
														// resume
					}

					// needStart is false only when _playbackResumed() says the shadow should not
					// be started.
					if (needStart) {
						int oldState = getState();
						mShadow.start();
						setState(ST_STARTED);
						// _playbackStarted is reported only for a first start, not for a resume
						// from the state pause() sets.
						if (oldState != ST_PAUSED) {
							int res = _playbackStarted(); // do reporting
							logNativeError("_playbackStarted", res);
						}
					}
				} catch (IllegalStateException e) {
					moveToErrorState(); // inform error listener about error
				} catch (NativeException e) {
					moveToErrorState();
				}
			}
		}
	}

	/**
	 * Start recording stream into file
	 * 
	 * @param outputFilePath
	 *            path to file for saving stream
	 * @return False if there is some errors.
	 */
	public boolean startRecording(String outputFilePath, boolean selectExtensionAutomatically)
			throws IllegalStateException {
		if (mIsLocalResourse) {
			return false;
		} else {
			if (checkState(VSC_START_REC)) {
				// A recording starts only if none is running. The result is true once the library
				// has accepted _startRecording; its error code is also logged.
				if (_isRecordingGoingOn() == 0) {
					int res = _startRecording(outputFilePath, selectExtensionAutomatically ? 1 : 0);
					logNativeError("_startRecording()", res);
					return res == ERR_OK;
				}
			}
		}
		return false;
	}

	/**
	 * Stop recording stream.
	 * 
	 * @return False if there is some errors.
	 */
	public boolean stopRecording() {
		if (mIsLocalResourse) {
			return false;
		} else {
			if (checkState(VSC_STOP_REC)) {
				// A stop is sent only while a recording is running. The result is true once the
				// library has accepted it; its error code is also logged.
				if (_isRecordingGoingOn() != 0) {
					int res = _stopRecording();
					logNativeError("_stopRecording()", res);
					return res == ERR_OK;
				}
			}
		}
		return false;

	}

	/**
	 * Is stream recording now
	 * 
	 * @return boolean is recording now
	 */
	public boolean isRecordingGoingOn() {
		// This asks the library even when the source is a local file.
		if (_isRecordingGoingOn() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stops playback after playback has been stopped or paused.
	 *
	 * @throws IllegalStateException
	 *             if the internal player engine has not been initialized.
	 */
	@Override
	public void stop() throws IllegalStateException {
		if (mIsLocalResourse) {
			mShadow.stop();
		} else {
			if (checkState(VSC_STOP)) {
				mShadow.stop();
				// This is skipped when the library ended the stream itself.
				if (!mDontSendStopCommand) {
					int err = _stopPlayback();
					logNativeError("_stopPlayback", err);
				}
				// The stopped state is set even if the library returned an error.
				setState(ST_STOPPED);
			}
		}
	}

	/**
	 * Pauses playback. Call start() to resume.
	 *
	 * @throws IllegalStateException
	 *             if the internal player engine has not been initialized.
	 */
	@Override
	public void pause() throws IllegalStateException {
		if (mIsLocalResourse) {
			mShadow.pause();
		} else {
			if (checkState(VSC_PAUSE)) {
				try {
					// The shadow is paused before the state changes, and the library is told
					// afterwards. If the shadow throws, nothing is reported and the player goes to
					// the error state.
					mShadow.pause();
					setState(ST_PAUSED);
					// report about pause event
					int res = _playbackPaused();
					logNativeError("_playbackPaused", res);
				} catch (IllegalStateException e) {
					moveToErrorState();
				}
			}
		}
	}

	/**
	 * Set the low-level power management behavior for this MediaPlayer. This
	 * can be used when the MediaPlayer is not playing through a SurfaceHolder
	 * set with {@link #setDisplay(SurfaceHolder)} and thus can use the
	 * high-level {@link #setScreenOnWhilePlaying(boolean)} feature.
	 *
	 * <p>
	 * This function has the MediaPlayer access the low-level power manager
	 * service to control the device's power usage while playing is occurring.
	 * The parameter is a combination of {@link android.os.PowerManager} wake
	 * flags. Use of this method requires
	 * {@link android.Manifest.permission#WAKE_LOCK} permission. By setting this
	 * flag, the media player will automatically release the wake lock when
	 * playback is stopped and will reacquire it again when playing. If you
	 * do not need the automatic release, use
	 * {@link android.os.PowerManager.WakeLock#acquire()} and
	 * {@link android.os.PowerManager.WakeLock#release()} directly.
	 * </p>
	 *
	 * @param context
	 *            the Context to use
	 * @param mode
	 *            the power/wake mode to set
	 * @see android.os.PowerManager
	 */
	@Override
	public void setWakeMode(Context context, int mode) {
		if (mIsLocalResourse) {
			mShadow.setWakeMode(context, mode);
		} else {
			if (checkState(VSC_SET_WAKE_MODE)) {
				mShadow.setWakeMode(context, mode);
			}
		}
	}

	/**
	 * Control whether we should use the attached SurfaceHolder to keep the
	 * screen on while video playback is occurring. This is the preferred method
	 * over {@link #setWakeMode} where possible, since it doesn't require that
	 * the application have permission for low-level wake lock access.
	 *
	 * @param screenOn
	 *            Supply true to keep the screen on, false to allow it to
	 *            turn off.
	 */
	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		if (mIsLocalResourse) {
			mShadow.setScreenOnWhilePlaying(screenOn);
		} else {
			if (checkState(VSC_SET_SCR_ON_WHILE_PLAYING)) {
				mShadow.setScreenOnWhilePlaying(screenOn);
			}
		}
	}

	/**
	 * Returns the width of the video.
	 *
	 * @return the width of the video, or 0 if there is no video, no display
	 *         surface was set, or the width has not been determined yet, or
	 *         -1 if called in an invalid state. The
	 *         OnVideoSizeChangedListener can be registered via
	 *         {@link #setOnVideoSizeChangedListener(OnVideoSizeChangedListener)}
	 *         to provide a notification when the width is available.
	 */
	@Override
	public int getVideoWidth() {
		if (mIsLocalResourse) {
			return mShadow.getVideoWidth();
		} else {
			if (checkState(VSC_GET_VIDEO_WIDTH)) {
				return mShadow.getVideoWidth();
			} else {
				return -1;
			}
		}
	}

	/**
	 * Returns the height of the video.
	 *
	 * @return the height of the video, or 0 if there is no video, no display
	 *         surface was set, or the height has not been determined yet, or
	 *         -1 if called in an invalid state. The
	 *         OnVideoSizeChangedListener can be registered via
	 *         {@link #setOnVideoSizeChangedListener(OnVideoSizeChangedListener)}
	 *         to provide a notification when the height is available.
	 */
	@Override
	public int getVideoHeight() {
		if (mIsLocalResourse) {
			return mShadow.getVideoHeight();
		} else {
			if (checkState(VSC_GET_VIDEO_HEIGHT)) {
				return mShadow.getVideoHeight();
			} else {
				return -1;
			}
		}
	}

	/**
	 * Checks whether the MediaPlayer is playing.
	 *
	 * @return true if currently playing, false otherwise
	 */
	@Override
	public boolean isPlaying() {
		if (mIsLocalResourse) {
			return mShadow.isPlaying();
		} else {
			if (checkState(VSC_IS_PLAYING)) {
				return mShadow.isPlaying();
			}
			return false;
		}
	}

	/**
	 * Gets the duration of the file.
	 *
	 * @return the duration in milliseconds, if no duration is available (for
	 *         example, if streaming live content), 0 is returned.
	 */
	@Override
	public int getDuration() {
		if (mIsLocalResourse) {
			return mShadow.getDuration();
		} else {
			// Streams report 0 whether or not the state check passes.
			if (checkState(VSC_GET_DURATION)) {
				return 0;
			} // in current implementation VTPlayer streams are live
			return 0;
		}
	}

	/**
	 * Sets the audio stream type for this MediaPlayer. See {@link AudioManager}
	 * for a list of stream types. Must call this method before prepare() or
	 * prepareAsync() in order for the target stream type to become effective
	 * thereafter.
	 *
	 * @param streamtype
	 *            the audio stream type
	 * @see android.media.AudioManager
	 */
	@Override
	public void setAudioStreamType(int streamtype) {
		if (mIsLocalResourse) {
			mShadow.setAudioStreamType(streamtype);
		} else {
			if (checkState(VSC_SET_AUDIO_STREAM_TYPE)) {
				mShadow.setAudioStreamType(streamtype);
			}
		}
	}

	/**
	 * Sets the player to be looping or non-looping.
	 *
	 * @param looping
	 *            whether to loop or not
	 */
	@Override
	public void setLooping(boolean looping) {
		if (mIsLocalResourse) {
			mShadow.setLooping(looping);
		} else {
			if (checkState(VSC_SET_LOOPING)) {
			}
		}
	}

	/**
	 * Checks whether the MediaPlayer is looping or non-looping.
	 *
	 * @return true if the MediaPlayer is currently looping, false otherwise
	 */
	@Override
	public boolean isLooping() {
		if (mIsLocalResourse) {
			return mShadow.isLooping();
		} else {
			if (checkState(VSC_IS_LOOPING)) {
				return false;
			}
			return false;
		}
	}

	/**
	 * Sets the volume on this player. This API is recommended for balancing the
	 * output of audio streams within an application. Unless you are writing an
	 * application to control user settings, this API should be used in
	 * preference to {@link AudioManager#setStreamVolume(int, int, int)} which
	 * sets the volume of ALL streams of a particular type. Note that the
	 * passed volume values are raw scalars. UI controls should be scaled
	 * logarithmically.
	 *
	 * @param leftVolume
	 *            left volume scalar
	 * @param rightVolume
	 *            right volume scalar
	 */
	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		if (mIsLocalResourse) {
			mShadow.setVolume(leftVolume, rightVolume);
		} else {
			if (checkState(VSC_SET_VOLUME)) {
				mShadow.setVolume(leftVolume, rightVolume);
			}
		}
	}

	/**
	 * Register a callback to be invoked when the media source is ready for
	 * playback.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		if (mIsLocalResourse) {
			mOnPreparedListener = listener;
		} else {
			if (checkState(VSC_SET_ON_PREPARED_LIS)) {
				mOnPreparedListener = listener;
			}
		}
	}

	/**
	 * Register a callback to be invoked when the end of a media source has been
	 * reached during playback.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		if (mIsLocalResourse) {
			mOnCompletionListener = listener;
		} else {
			if (checkState(VSC_SET_ON_COMPLETION_LISTENER)) {
				mOnCompletionListener = listener;
			}
		}
	}

	/**
	 * Register a callback to be invoked indicating buffering status of a media
	 * resource being streamed over the network.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		if (mIsLocalResourse) {
			mOnBufferingUpdateListener = listener;
		} else {
			if (checkState(VSC_SET_ON_BUF_UPDATE_LISTENER)) {
				mOnBufferingUpdateListener = listener;
			}
		}
	}

	/**
	 * Register a callback to be invoked when a seek operation has been
	 * completed.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		if (mIsLocalResourse) {
			mOnSeekCompleteListener = listener;
		} else {
			if (checkState(VSC_SET_ON_SEEK_COMPLETE_LIS)) {
				mOnSeekCompleteListener = listener;
			}
		}
	}

	/**
	 * Register a callback to be invoked when the video size is known or
	 * updated.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		if (mIsLocalResourse) {
			mOnVideoSizeChangedListener = listener;
		} else {
			if (checkState(VSC_SET_ON_VIDEO_SIZE_CH_LIS)) {
				mOnVideoSizeChangedListener = listener;
			}
		}
	}

	/**
	 * Register a callback to be invoked when an error has happened during an
	 * asynchronous operation.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		if (mIsLocalResourse) {
			mOnErrorListener = listener;
		} else {
			if (checkState(VSC_SET_ON_ERROR_LISTENER)) {
				mOnErrorListener = listener;
			}
		}
	}

	/**
	 * Register a callback to be invoked when an info/warning is available.
	 *
	 * @param listener
	 *            the callback that will be run
	 */
	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		if (mIsLocalResourse) {
			mOnInfoListener = listener;
		} else {
			if (checkState(VSC_SET_ON_INFO_LISTENER)) {
				mOnInfoListener = listener;
			}
		}
	}

	/**
	 * libcallback_stopPlayback sets this and libcallback_initiatePlayback clears it.
	 */
	private boolean mIgnoreShadowErrors = false;
	private boolean mDontSendStopCommand = false;
	/**
	 * setDataSource(String) sets this. When true, every call goes straight to the shadow.
	 */
	private boolean mIsLocalResourse = false;

	private int mLibInstance; // stores pointer to C++ structure
	protected OnTimeshiftListener mOnTimeshiftListener;
	protected OnStreamRecInfoListener mOnStreamRecInfoListener;
	protected OnMetaDataListener mOnMetaDataListener;
	protected OnPlaylistControlListener mOnPlaylistControlListener;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;

	// playback parameters saved for reconnect
	private String mContentType;
	/**
	 * libcallback_initiatePlayback saves these, and libcallback_onNeedReconnect reuses them.
	 */
	private int mPort;
	private int mFileStreaming;

	private static final int MSG_SHADOW_SENT_ON_BUFF_UPDATE = 1;
	private static final int MSG_SHADOW_SENT_ON_COMPLETION = 2;
	private static final int MSG_SHADOW_SENT_ON_ERROR = 3;
	private static final int MSG_SHADOW_SENT_ON_INFO = 4;
	private static final int MSG_SHADOW_SENT_ON_PREPARED = 5;
	private static final int MSG_SHADOW_SENT_ON_SEEK_COMPLETE = 6;
	private static final int MSG_SHADOW_SENT_ON_VIDEO_SIZE_CHANGED = 7;
	private static final int MSG_SEND_METADATA_STRING = 10;
	private static final int MSG_SEND_PLAYLIST_CHANGE_INFO = 11;
	private static final int MSG_PASS_ERROR_TO_CLIENT = 20;
	private static final int MSG_SEND_STREAM_REC_ERROR = 30;
	private static final int MSG_SEND_STREAM_REC_COMPLETED = 31;
	private static final int MSG_LIB_SAID_TO_STOP = 40;
	private static final int MSG_TIMESHIFTING_SEEK_FAILED = 50;
	private static final int MSG_TIMESHIFTING_BLOCKED = 51;
	private static final int MSG_TIMESHIFTING_UNBLOCKED = 52;

	private EventHandler mHandler;

	private ProxyListener mProxy;

	private MediaPlayer mShadow;

	@Override
	protected void passErrorToClient(int what, int extra) {
		// This is posted so that the client's onError runs on the handler's thread.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_PASS_ERROR_TO_CLIENT, what, extra));
	}

	private void callback_onErrorListener(int what, int extra) {
		if (mOnErrorListener != null)
			mOnErrorListener.onError(this, what, extra);
	}

	private void callback_onStringMetadata(int metadataType, String value) {
		if (mOnMetaDataListener != null)
			mOnMetaDataListener.onStringMetadata(this, metadataType, value);
	}

	private void callback_onPlaylistInfoChanged(int flags) {
		if (mOnPlaylistControlListener != null)
			mOnPlaylistControlListener.onNextPrevInfoChanged(this, flags);
	}

	private void callback_onInfo(int what, int extra) {
		if (mOnInfoListener != null)
			mOnInfoListener.onInfo(this, what, extra);
	}

	private void callback_onBufferingUpdate(int percent) {
		if (mOnBufferingUpdateListener != null)
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
	}

	private void callback_onVideoSizeChanged(int width, int height) {
		if (mOnVideoSizeChangedListener != null)
			mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
	}

	private void callback_onPrepared() {
		if (mOnPreparedListener != null)
			mOnPreparedListener.onPrepared(this);
	}

	private void callback_onCompletion() {
		if (mOnCompletionListener != null)
			mOnCompletionListener.onCompletion(this);
	}

	private void callback_onSeekComplete() {
		if (mOnSeekCompleteListener != null)
			mOnSeekCompleteListener.onSeekComplete(this);
	}

	private void callback_onRecordingError(int what, int extra) {
		if (mOnStreamRecInfoListener != null)
			mOnStreamRecInfoListener.onRecordingError(this, what, extra);
	}

	private void callback_onRecordingCompleted(String outputFilePath) {
		if (mOnStreamRecInfoListener != null)
			mOnStreamRecInfoListener.onRecordingCompleted(this, outputFilePath);
	}

	private void callback_onSeekFailed(int what, int extra) {
		if (mOnTimeshiftListener != null) {
			mOnTimeshiftListener.onSeekFailed(this, what, extra);
		}
	}

	private void callback_onPlayerBlocked() {
		if (mOnTimeshiftListener != null) {
			mOnTimeshiftListener.onBlock(this);
		}
	}

	private void callback_onPlayerUnblocked() {
		if (mOnTimeshiftListener != null) {
			mOnTimeshiftListener.onUnblock(this);
		}
	}

	private int callback_noSpaceForCache(int availableSpace) {
		if (mOnTimeshiftListener != null) {
			return mOnTimeshiftListener.noAvailableSpaceForCache(this, availableSpace);
		}
		return 0;
	}

	private boolean shadow_callback_onInfo(MediaPlayer mp, int arg1, int arg2) {
		// Events from any shadow other than the current one are ignored. The shadow is replaced on
		// every playback start, reconnect and library stop.
		if (mShadow == mp) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_INFO, arg1, arg2));
			return false;
		}
		return false;
	}

	private void shadow_callback_onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "TSB: on buff update " + percent);
		if (mShadow == mp)
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_BUFF_UPDATE, percent, 0));
	}

	private boolean shadow_callback_onError(MediaPlayer mp, int what, int extra) {
		if (mShadow == mp) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_ERROR, what, extra));
			// Returning true tells MediaPlayer the error was handled, so it does not also call
			// onCompletion.
			return true;
		}
		return false;
	}

	private void shadow_callback_onPrepared(MediaPlayer mp) {
		Log.d(TAG, "TSB: on prepared");
		if (mShadow == mp) {
			// Only local files forward onPrepared here. For streams it is posted after the
			// blocking prepare in libcallback_initiatePlayback.
			if (mIsLocalResourse) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_PREPARED));
			}
		}
	}

	private void shadow_callback_onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
		if (mShadow == mp)
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_VIDEO_SIZE_CHANGED, arg1, arg2));
	}

	private void shadow_callback_onCompletion(MediaPlayer mp) {
		if (mShadow == mp)
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_COMPLETION, mIsLocalResourse ? 1 : 0, 0));
	}

	private void shadow_callback_onSeekComplete(MediaPlayer mp) {
		if (mShadow == mp)
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SHADOW_SENT_ON_SEEK_COMPLETE));
	}

	/**
	 * This forwards every event of one MediaPlayer to the owning VTPlayer. It is attached to at
	 * most one player at a time.
	 */
	private static class ProxyListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

		public ProxyListener(VTPlayer player) {
			mReceiver = player;
		}

		public void setListeners(MediaPlayer player) {
			// It detaches from the previous player first, so that player stops feeding this one.
			cleanup();
			mSender = player;
			mSender.setOnBufferingUpdateListener(this);
			mSender.setOnCompletionListener(this);
			mSender.setOnErrorListener(this);
			mSender.setOnInfoListener(this);
			mSender.setOnPreparedListener(this);
			mSender.setOnSeekCompleteListener(this);
			mSender.setOnVideoSizeChangedListener(this);
		}

		public void cleanup() {
			if (mSender != null) {
				mSender.setOnBufferingUpdateListener(null);
				mSender.setOnCompletionListener(null);
				mSender.setOnErrorListener(null);
				mSender.setOnInfoListener(null);
				mSender.setOnPreparedListener(null);
				mSender.setOnSeekCompleteListener(null);
				mSender.setOnVideoSizeChangedListener(null);
			}
			mSender = null;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
			Log.d(mReceiver.TAG, "shadow onInfo");
			return mReceiver.shadow_callback_onInfo(mp, arg1, arg2);
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(mReceiver.TAG, "shadow onBufferingUpdate");
			mReceiver.shadow_callback_onBufferingUpdate(mp, percent);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(mReceiver.TAG,
					String.format("shadow onError (%s, %d, %d)", mp.getClass().getName(), what, extra));
			return mReceiver.shadow_callback_onError(mp, what, extra);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.d(mReceiver.TAG, "shadow onPrepared");
			mReceiver.shadow_callback_onPrepared(mp);
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
			Log.d(mReceiver.TAG, "shadow onVideoSizeChanged");
			mReceiver.shadow_callback_onVideoSizeChanged(mp, arg1, arg2);
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.d(mReceiver.TAG, "shadow onSeekComplete");
			mReceiver.shadow_callback_onSeekComplete(mp);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d(mReceiver.TAG, "shadow onCompletion");
			mReceiver.shadow_callback_onCompletion(mp);
		}

		MediaPlayer mSender;
		VTPlayer mReceiver;
	}

	/**
	 * This moves library and shadow events onto the looper chosen in construct() before any client
	 * listener runs.
	 */
	private static class EventHandler extends Handler {
		private VTPlayer mPlayer;

		public EventHandler(Looper looper, VTPlayer receiver) {
			super(looper);
			mPlayer = receiver;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHADOW_SENT_ON_BUFF_UPDATE:
				mPlayer.callback_onBufferingUpdate(msg.arg1);
				break;
			case MSG_SHADOW_SENT_ON_COMPLETION: {
				Log.d(mPlayer.TAG, "MSG_SHADOW_SENT_ON_COMPLETION");
				// For a local file (arg1 is 1), the client gets onCompletion. For a stream, the
				// end of the shadow's data is reported to the library instead. The client learns
				// that a stream ended through MSG_LIB_SAID_TO_STOP.
				if (msg.arg1 != 0) {
					mPlayer.callback_onCompletion();
				} else {
					int res = mPlayer._playbackCompleted();
					mPlayer.logNativeError("_playbackCompleted", res);
				}
				break;
			}
			case MSG_SHADOW_SENT_ON_ERROR:
				// Errors from a shadow that the library stopped are dropped.
				if (!mPlayer.mIgnoreShadowErrors) {
					mPlayer.moveToErrorState(msg.arg1, msg.arg2);
				}
				break;
			case MSG_SHADOW_SENT_ON_INFO:
				mPlayer.callback_onInfo(msg.arg1, msg.arg2);
				break;
			case MSG_SHADOW_SENT_ON_PREPARED:
				mPlayer.callback_onPrepared();
				break;
			case MSG_SHADOW_SENT_ON_VIDEO_SIZE_CHANGED:
				mPlayer.callback_onVideoSizeChanged(msg.arg1, msg.arg2);
				break;
			case MSG_SHADOW_SENT_ON_SEEK_COMPLETE:
				mPlayer.callback_onSeekComplete();
				break;
			case MSG_PASS_ERROR_TO_CLIENT:
				mPlayer.callback_onErrorListener(msg.arg1, msg.arg2);
				break;
			case MSG_SEND_METADATA_STRING:
				mPlayer.callback_onStringMetadata(msg.arg1, (String) msg.obj);
				break;
			case MSG_SEND_PLAYLIST_CHANGE_INFO:
				mPlayer.callback_onPlaylistInfoChanged(msg.arg1);
				break;
			case MSG_SEND_STREAM_REC_ERROR:
				mPlayer.callback_onRecordingError(msg.arg1, msg.arg2);
				break;
			case MSG_SEND_STREAM_REC_COMPLETED:
				mPlayer.callback_onRecordingCompleted((String) msg.obj);
				break;
			case MSG_LIB_SAID_TO_STOP: {
				Log.d(mPlayer.TAG, "MSG_LIB_SAID_TO_STOP");
				mPlayer.callback_onCompletion();
			}
				break;
			case MSG_TIMESHIFTING_SEEK_FAILED:
				mPlayer.callback_onSeekFailed(msg.arg1, msg.arg2);
				break;
			case MSG_TIMESHIFTING_BLOCKED:
				mPlayer.callback_onPlayerBlocked();
				break;
			case MSG_TIMESHIFTING_UNBLOCKED:
				mPlayer.callback_onPlayerUnblocked();
				break;
			}
		}
	}

	public interface OnTimeshiftListener {

		/** Timeshifting seek error. See onSeekFailed for description */
		public final static int TIMESHIFT_ERROR_SEEK_INVALID_POSITION = 0x01;
		/**
		 * Timeshifting soft restart error. See onSeekFailed for description
		 */
		public final static int TIMESHIFT_ERROR_RESUME_FAILED = 0x02;
		/**
		 * General internal error. See onSeekFailed for description
		 */
		public final static int TIMESHIFT_ERROR_INVALID_INTERNAL_STATE = 0x04;

		/**
		 * Callback invoked when seek in timeshift buffer fails.
		 *
		 * @param mp
		 *            Player that call this callback
		 * @param what
		 *            Error type
		 * @param extra
		 *            Extra code, specific to the error type
		 */
		public void onSeekFailed(VTPlayer mp, int what, int extra);

		/**
		 * Callback invoked when seek in timeshift buffer causes display and
		 * playback to wait for data to become available.
		 *
		 * @param mp
		 *            Player that call this callback
		 */
		public void onBlock(VTPlayer mp);

		/**
		 * Callback invoked when display and playback continue after waiting
		 * for data.
		 *
		 * @param mp
		 *            Player that call this callback
		 */
		public void onUnblock(VTPlayer mp);

		/**
		 * Callback invoked to allow application to clear disk space if there is
		 * not enough free space on disk to fulfill library needs
		 * 
		 * @param mp
		 *            Player that call this callback
		 */
		public int noAvailableSpaceForCache(VTPlayer mp, int availableSpace);
	}

	/**
	 * Sends metadata info (changes in "now playing" etc. - stations in some
	 * streams) to owner client of this class.
	 * 
	 * @param metadataType
	 * @param value
	 */
	private void sendMetadataToClient(int metadataType, String value) {
		Message m = mHandler.obtainMessage(MSG_SEND_METADATA_STRING, metadataType, 0, value);
		mHandler.sendMessage(m);
	}

	/**
	 * matches() must cover the whole raw string. The return value says whether a value was sent.
	 */
	private boolean findAndSendMetadata(String raw, Pattern pattern, int patternGroup, int metadataType) {
		Matcher m = pattern.matcher(raw);
		if (m.matches()) {
			Log.d(TAG, String.format("found metadata %d: '%s'", metadataType, m.group(patternGroup)));
			sendMetadataToClient(metadataType, m.group(patternGroup));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every pattern is tried, not just the first that matches, so one raw string can yield several
	 * metadata messages. A value is sent even when it is empty.
	 */
	private void parseRawMetadata(String rawData) {
		// regex parsing is used because the raw metadata format may differ
		// between streams

		boolean metadataExists = false;

		// icy metadata
		metadataExists |= findAndSendMetadata(rawData, META_PAT_STREAM_TITLE, 1, VTP_METADATA_STREAM_TITLE);
		metadataExists |= findAndSendMetadata(rawData, META_PAT_STREAM_URL, 1, VTP_METADATA_STREAM_URL);
		metadataExists |= findAndSendMetadata(rawData, META_PAT_ICY_GENRE, 1, VTP_METADATA_GENRE);

		// fallback
		metadataExists |= findAndSendMetadata(rawData, META_PAT_TITLE, 1, VTP_METADATA_TITLE);
		metadataExists |= findAndSendMetadata(rawData, META_PAT_COPYRIGHT, 1, VTP_METADATA_COPYRIGHT);
		metadataExists |= findAndSendMetadata(rawData, META_PAT_AUTHOR, 1, VTP_METADATA_AUTHOR);
		metadataExists |= findAndSendMetadata(rawData, META_PAT_DESCRIPTION, 1, VTP_METADATA_DESCRIPTION);

		metadataExists |= findAndSendMetadata(rawData, META_PAT_RATING, 1, VTP_METADATA_RATING);

		if (!metadataExists) {
			Log.w(TAG, "raw metadata not parsed: " + rawData);
		}
	}

	public boolean isStarted() {
		// This is true in the state start() sets and in the state pause() sets.
		if (getState() == ST_STARTED || getState() == ST_PAUSED) {
			return true;
		}
		return false;
	}

	/**
	 * Without DOTALL, '.' stops at line breaks, so these patterns fail on raw data that spans
	 * lines. The lazy group ends at the first "';" after the key, and leading spaces are dropped.
	 * For example, StreamTitle=' Song A';StreamUrl=''; gives "Song A" and an empty URL.
	 */
	private static final Pattern META_PAT_STREAM_TITLE = Pattern.compile(".*;?StreamTitle='\\s*(.*?)';.*");
	private static final Pattern META_PAT_STREAM_URL = Pattern.compile(".*;?StreamUrl='\\s*(.*?)';.*");
	/**
	 * DOTALL lets the header block span lines, and the value runs to the end of its line. For
	 * example, "icy-genre: Jazz\r\n" gives "Jazz".
	 */
	private static final Pattern META_PAT_ICY_GENRE = Pattern.compile(".*icy-genre:[ ]*([^\r\n]+).*",
			Pattern.DOTALL);

	private static final Pattern META_PAT_TITLE = Pattern.compile(".*;?Title='\\s*(.*?)';.*");
	private static final Pattern META_PAT_AUTHOR = Pattern.compile(".*;?Author='\\s*(.*?)';.*");
	private static final Pattern META_PAT_COPYRIGHT = Pattern.compile(".*;?Copyright='\\s*(.*?)';.*");
	private static final Pattern META_PAT_DESCRIPTION = Pattern.compile(".*;?Description='\\s*(.*?)';.*");
	private static final Pattern META_PAT_RATING = Pattern.compile(".*;?Rating='\\s*(.*?)';.*");
}
