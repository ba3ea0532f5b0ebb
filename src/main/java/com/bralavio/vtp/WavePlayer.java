package com.bralavio.vtp;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * MediaPlayer-like player for LPCM WAVE data read from an URL.
 *
 * Currently does not support video, seeking or looping.
 * May be used either in the sync manner or the async.
 *
 */
public class WavePlayer extends MediaPlayerSM
{
	private String mUrl;
	private PrepareThread mPrepareThread;
	
	private boolean mIsStream;
	private boolean mVolumeSupplied;
	private float   mLeftVolume;
	private float   mRightVolume;
	
	private WaveTrack         mWaveTrack;      // final consumer
	private DataQueue         mWaveDataQueue;  // source
	private StreamReaderThread mReaderThread;  // DataQueue producer
	private PlayingThread    mPlayingThread;  // WavTrack consumer
	
	private int mCurrentStreamBitrate;
	private int mBlockAlign;
	
	// Size of the buffer prepared before playing starts.
	private static int PREPARE_MIN_DATA_SIZE = 200 * 1024;
	
	// errors
	private static final int ERR_PREPARING_HTTP_STATUS = 0x201;
	private static final int ERR_PREPARING_NO_RESPONSE = 0x202;
	private static final int ERR_PREPARING_PROTOCOL_ERR = 0x203;
	private static final int ERR_PREPARING_IO_ERR = 0x204;
	private static final int ERR_PREPARING_NOT_ENOUGH_DATA = 0x206;
	private static final int ERR_PREPARING_ALGORITHM_ERR = 0x207;
	private static final int ERR_PREPARING_BAD_WAVE = 0x208;
	
	private static final int ERR_PLAYBACK_ERR = 0x240;
	
	private EventHandler mHandler;
	
	// callbacks
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	
	// messages
	private static final int MSG_SHADOW_SENT_ON_COMPLETION = 2;
	private static final int MSG_SHADOW_SENT_ON_PREPARED = 5;
	private static final int MSG_PASS_ERROR_TO_CLIENT = 20; 
	
	
	/*
	 *  Constructor
	 */
	public WavePlayer( boolean isStream )
	{
		TAG = "WavePlayer";
		
		Log.d( TAG, "WavePlayer constructor" + isStream );
		
		construct( isStream );
	}

	private void construct( boolean isStream )
	{
		mState = ST_IDLE;
		
		mIsStream = isStream;
		
		mCurrentStreamBitrate = 0;  // unkown
		mBlockAlign = 0; // unkonwn
		
		// get the looper for the handler
		Looper looper = Looper.myLooper();
        if (looper == null) {
             looper = Looper.getMainLooper();
		}
        // construct the handler
        mHandler = new EventHandler( looper, this );
	}
	
	/*
	 * Stops playback and moves the WavePlayer to the Released state.
	 * 
	 * Post-conditions: 
	 *   state: Released
	 * 
	 */
	@Override
	public void release()
	{
		checkState( VSC_RELEASE );

		setState( ST_END ); // released

		// Playback objects are released after the state change, and only through flags, so the
		// threads end when they next check them.
		stopPlayback();
	}
	
	private void releasePlaybackObjects()
	{
		// Threads are only flagged here, never joined, so they can run a little longer after the
		// references are dropped. PlayingThread holds its own references to the track and the
		// queue.
		if ( mPlayingThread != null ) {
			mPlayingThread.setStopFlag();
			mPlayingThread = null;
		}
		
		// A failing stop() is logged and ignored, so the reader thread below is still flagged.
		try {
			if ( mWaveTrack != null ) {
				mWaveTrack.stop();
				mWaveTrack = null;
			}
		} catch (Exception e) {
			Log.d( TAG, "wave track stop exception: " + e );
		}
		
		if ( mReaderThread != null ) {
			mReaderThread.setStopFlag();
			mReaderThread = null;
		}
		mWaveDataQueue = null;
	}
	
	protected void stopPlayback()
	{
		try {
			if ( mWaveTrack != null ) {
				mWaveTrack.pause();
			}
		} catch (Exception e) {
			Log.d( TAG, "wave track pause exception: " + e );
		}
		
		releasePlaybackObjects();
	}
	
	@Override
	protected void finalize()
	{
	}
	
	/*
	 * Tells the WavePlayer to be reset to the IDLE state. The reset 
	 * WavePlayer object may be reused to play other content.
	 * 
	 * Post-conditions: 
	 *   state: Idle
	 * 
	 */
	@Override
	public void reset()
	{
		// A reset player is rebuilt by construct(), which returns it to idle with a new
		// handler and with the format values back at 0.
		if ( checkState ( VSC_RESET )) {
			release();
			finalize();
		
			mOnPreparedListener = null;
			mOnCompletionListener = null;
			mOnBufferingUpdateListener = null;
			mOnSeekCompleteListener = null;
			mOnVideoSizeChangedListener = null;
			mOnErrorListener = null;
			mOnInfoListener = null;
			
			mCurrentStreamBitrate = -1;
			mBlockAlign = -1;
			
			construct( mIsStream );
		}
	}


	/*   -----------------------------------------
	 *   Extra Interface
	 *   -----------------------------------------
	 */
	// returns a stream bitrate
	public int getBitrate()
	{
		
		return mCurrentStreamBitrate;
	}

	// returns a block align
	public int getBlockAlign()
	{
		
		return mBlockAlign;
	}
	
	/*   -----------------------------------------
	 *   Protected Interface
	 *   -----------------------------------------
	 */

	/* this function called when entering 'Error' state */
	@Override
	protected void moveToErrorState()
	{
		Log.e( TAG, "move to error state" );
		setState( ST_ERROR );
		stopPlayback();
	}
	
	/*   -----------------------------------------
	 *   Settings Interface
	 *   -----------------------------------------
	 */

	/*
	 * Video is not supported, so the display is ignored.
	 * 
	 */
	@Override
	public void setDisplay( SurfaceHolder sh )
	{
		checkState( VSC_SET_DISPLAY );

		// do nothing
	}

	/*
	 * Not supported; only the state is checked.
	 * 
	 */
	public void setDataSource( Context context, Uri uri ) throws java.io.IOException, IllegalArgumentException, SecurityException, IllegalStateException
	{
		checkState( VSC_SET_DATA_SOURCE );

		// do nothing
	}

	/*
	 * Sets the URL to play the content from.
	 * 
	 * Throws: IllegalArgumentException - if the path is not an URL.
	 * 
	 * Post-conditions: 
	 *   state: Initialized
	 * 
	 */
	@Override
	public void setDataSource( String path )
				throws IOException, IllegalArgumentException, IllegalStateException
	{
		if ( checkState( VSC_SET_DATA_SOURCE )) {
			try {
				// Used only to validate the path; the URL object is discarded.
				new URL( path );  // check url
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException( "Argument should be an URL: " + path );
			}
			mUrl = path;
			setState( ST_INITIALIZED );
		}
	}

	/*
	 * Not supported; only the state is checked.
	 * 
	 */
	public void setDataSource( FileDescriptor fd ) throws  IOException, IllegalArgumentException, IllegalStateException
	{
		checkState( VSC_SET_DATA_SOURCE );

		// do nothing
	}

	/*
	 * Not supported; only the state is checked.
	 * 
	 */
	public void setDataSource( FileDescriptor fd, long offset, long length )
	{
		checkState( VSC_SET_DATA_SOURCE );
		
		// do nothing
	}
	
	/*   -----------------------------------------
	 *   Property Interface
	 *   -----------------------------------------
	 */

	/*
	 * Prepares the player for playback, synchronously: waits until the
	 * player is prepared or has moved to the error state.
	 * 
	 * Post-conditions:
	 *   state: Prepared or Error
	 *
	 */
	@Override
	public void prepare() throws IOException, IllegalStateException
	{
		// Blocks the caller until the preparing thread has finished one way or the other: only the
		// error and prepared states end the loop. The wait is capped at 10 s, so the state
		// is checked again even if no notification arrives. Interrupts are swallowed and the loop
		// keeps waiting.
		if ( checkState( VSC_PREPARE ) && startPreparingProcess() ) {
			synchronized ( mStateLock ) {
				do {
					if ( mState == ST_ERROR || mState == ST_PREPARED ) {
						break;
					}
					try {
						mStateLock.wait( 10 * 1000 );
					} catch (InterruptedException e) {
					}
					Log.d( TAG, String.format( "signaled about state changed; new state: %s", getStateName( mState ) ));
				} while ( true );
			}
		}
	}


	/*
	 * Prepares the player for playback, asynchronously. The prepared
	 * listener is called when the player is ready.
	 * 
	 * Post-conditions:
	 *   state: Preparing
	 * 
	 */
	@Override
	public void prepareAsync() throws IllegalStateException
	{
		if ( checkState( VSC_PREPARE_ASYNC )) {
			startPreparingProcess();
		}
	}

	
	private boolean startPreparingProcess()
	{
		Log.d( TAG, "startPreparingProcess" );
		
		// Without a data source the player goes straight to the error state. Returning false keeps
		// prepare() from waiting for a state change that will not come.
		if ( mUrl == null ) {
			moveToErrorState( MEDIA_ERROR_VTP_SET_DATASOURCE_FAILED, 0 );
			return false;
		}
		
		// The state is set before the thread starts, so a thread that ends at once leaves its own
		// result. The thread ends by itself on success or on any failure, so no stop call is
		// needed and none exists.
		setState( ST_PREPARING );
		mPrepareThread = new PrepareThread( this, mUrl );  // StartPreparingTheard will end when finished or error
		mPrepareThread.start();                            // detected. So, it is not need to stop it. No implicit stop
		                                                   // method.
		return true;
	}

	private static class PrepareThread extends Thread
	{
		WavePlayer mPlayer;
		String mUrl;
		
		public PrepareThread( WavePlayer player, String url )
		{
			mPlayer = player;
			mUrl = url;
		}
		
		@Override
		public void run()
		{
			boolean success = false;
			DefaultHttpClient httpclient = null;
			HttpGet httpget = null;
			HttpResponse response = null;
			try {
				httpclient = new DefaultHttpClient();
		        httpget = new HttpGet( mUrl );
				Log.d("trace","before httpget");
		        response = httpclient.execute( httpget );
		        Log.d("trace","after httpget");
		        StatusLine stLine = response.getStatusLine();
		        
		        if ( stLine.getStatusCode() != 200 ) {
		        	// error
		        	mPlayer.onPreparationFailure( ERR_PREPARING_HTTP_STATUS, stLine.getStatusCode() );
		        	return;
		        }
		        
		        HttpEntity entity = response.getEntity();
		        if ( entity == null ) {
		        	// error
		        	mPlayer.onPreparationFailure( ERR_PREPARING_NO_RESPONSE, 0 );
		        	return;
		        }
		        
		        // start loading
				DataQueue waveDataQueue = new DataQueue();
				InputStream instream = entity.getContent();
				StreamReaderThread readerThread = new StreamReaderThread( instream, waveDataQueue, 64 * 1024, 6 * 1024 * 1024, 1 * 1000 );
				readerThread.start();
				
				// entering loading loop
				while ( waveDataQueue.getAmount() < PREPARE_MIN_DATA_SIZE && waveDataQueue.hasAvailableData() ) {
					try {
						Thread.sleep( 100 );
					} catch (InterruptedException e) {
					}
				}
				
				// check data received: enough, not enough
				if ( waveDataQueue.getAmount() < WaveHeader.STD_HEADER_SIZE ) {
					Log.d( mPlayer.TAG, "not enough data: " + waveDataQueue.getAmount() );
					mPlayer.onPreparationFailure( ERR_PREPARING_NOT_ENOUGH_DATA, 0 );
					
					return;
				}

				// parse wave header at this point
				DataQueue.Chunk headerChunk = new DataQueue.Chunk();
				// The amount was checked just above, so failing here is reported as an internal
				// error (extra 1), not as missing data.
				if ( waveDataQueue.getData( WaveHeader.STD_HEADER_SIZE, headerChunk ) != true ) {
					mPlayer.onPreparationFailure( ERR_PREPARING_ALGORITHM_ERR, 1 );
					return;
				}
				
				ByteArrayInputStream headerData = new ByteArrayInputStream( headerChunk.mData, headerChunk.mOffset, headerChunk.mAmount );
				WaveHeader waveHeader = new WaveHeader( headerData );
				if ( waveHeader.isCorrectLPCM() != true ) {
					Log.d( mPlayer.TAG, "incorrect or not supported wave header" );
					waveHeader.dump();
					mPlayer.onPreparationFailure( ERR_PREPARING_BAD_WAVE, 1 );
					return;
				}
				// getBitrate() and getBlockAlign() keep returning 0 until a header has passed the
				// LPCM check.
				mPlayer.mCurrentStreamBitrate = waveHeader.mFmtByteRate;
				mPlayer.mBlockAlign = waveHeader.mFmtBlockAlign;
				
				// differrent wave formats may not be supported by WaveTrack
				WaveTrack waveTrack = null;
				try {
					waveTrack = new WaveTrack( waveHeader );
				} catch (WaveTrack.FormatNotSupported e) {
					Log.d( mPlayer.TAG, "wave format is not supported: " + e );
					waveHeader.dump();
					mPlayer.onPreparationFailure( ERR_PREPARING_BAD_WAVE, 2 );
					return;
				}
				
				mPlayer.onPreparationSuccess( waveTrack, waveDataQueue, readerThread );
				// On success the reader thread keeps reading from the entity's stream, so the
				// connection must stay open.
				success = true; // will not close a connection in case of success
				return;
			} catch (ClientProtocolException e) {
				mPlayer.onPreparationFailure( ERR_PREPARING_PROTOCOL_ERR, 0 );
			} catch (IOException e) {
				mPlayer.onPreparationFailure( ERR_PREPARING_IO_ERR, 0 );
			} finally {
				// finally also runs for the early returns above, so every failure path shuts down
				// the connection manager.
				if ( ! success && httpclient != null ) {
				    httpget = null;
				    response = null;
					try {
					    httpclient.getConnectionManager().shutdown();
					    httpclient = null;
					} catch ( Exception e ) {
						Log.d( mPlayer.TAG, "close connection error: " + e );
					}
				}
			}
		}
	};
	
	private void onPreparationSuccess( WaveTrack waveTrack,
			                           DataQueue waveDataQueue,
			                           StreamReaderThread readerThread )
	{
		mWaveTrack = waveTrack;
		mWaveDataQueue = waveDataQueue;
		mReaderThread = readerThread;
			
		// The objects are stored whatever the state is. Only while preparing is the state moved to
		// prepared, here, so that a prepare() waiting on the handler's own thread ends too, and
		// the prepared message posted.
		if ( getState() == ST_PREPARING ) {
			setState( ST_PREPARED );
			mHandler.sendMessage( mHandler.obtainMessage( MSG_SHADOW_SENT_ON_PREPARED ));
		} else {
			Log.e( TAG, String.format( "Message ON_PREPARED in an incorect state '%s'", getStateName( getState() )));  
		}
	}
	
	private void onPreparationFailure( int what, int extra )
	{
		Log.d( TAG, "onPreparationFailure" );
		moveToErrorState( what, extra );
	}

	private void onPlaybackFailure( int what, int extra )
	{
		Log.d( TAG, "onPlaybackFailure" );
		moveToErrorState( what, extra );
	}

	private void onCompleted()
	{

		setState( ST_PLAYBACK_COMPLETED );

		// The track and the queue are kept for start(), which is allowed from here and runs a new
		// playing thread on them; stop(), reset() and release() let them go.
		mPlayingThread = null;
		try {
			mWaveTrack.stop();
		} catch (Exception e) {
			Log.d( TAG, "wave track stop exception: " + e );
		}

		mHandler.sendMessage( mHandler.obtainMessage( MSG_SHADOW_SENT_ON_COMPLETION ));
	}
	
	
	/*
	 * Starts or resumes playback. A stream player restarts its playing
	 * thread when resumed.
	 * 
	 * Preconditions: 
	 *   state: Prepared, Started, Paused, PlaybackCompleted
	 * Post-conditions:
	 *   state: Started
	 * 
	 */
	@Override
	public void start()	throws IllegalStateException
	{
		Log.d( TAG, "start()" );

		if ( checkState( VSC_START )) {

			try {
				// Undoes the buffer size set in pause(). A stream player needs a new playing
				// thread, because pause() stopped the old one and replaced the track.
				if ( getState() == ST_PAUSED ) {
					
					mWaveDataQueue.resetBufferSize();
					if ( mIsStream )
					{
						recreatePlayingThread();
					}
					mWaveTrack.play();
					setState( ST_STARTED );
					
				} else if ( mPlayingThread == null ) {
					
					recreatePlayingThread();
				}
			} catch ( IllegalStateException e ) {
				moveToErrorState();
			}
		}
	}
	
	private void recreatePlayingThread()
	{
		// The track may have been replaced in pause(), so the volume is applied again to the
		// current one.
		setWaveTrackVolume();
		
		// Started before the thread runs, so a thread that completes at once leaves its state.
		setState( ST_STARTED );
		mPlayingThread = new PlayingThread( this, mWaveTrack, mWaveDataQueue );
		mPlayingThread.start();
	}

	static class PlayingThread extends Thread
	{
		private WavePlayer mPlayer;
		private volatile boolean mStopFlag;
		private WaveTrack mWaveTrack;
		private DataQueue mDataQueue;
		
		public PlayingThread( WavePlayer player, WaveTrack waveTrack, DataQueue dataQueue )
		{
			mPlayer = player;
			mWaveTrack = waveTrack;
			mDataQueue = dataQueue;
		}
		
		public void setStopFlag()
		{
			mStopFlag = true;
		}
		
		@Override
		public void run()
		{
			try {
				mWaveTrack.play();
				
				DataQueue.Chunk dataChunk = new DataQueue.Chunk();
				// Every write uses exactly one minimum buffer of the track, so getData() fails
				// until that many bytes are queued.
				int minSize = mWaveTrack.getMinSize();
				
				while ( ! mStopFlag ) {
					
					if ( mDataQueue.getData( minSize, dataChunk ) == true ) {
						
						feedDataToAudioTrack( dataChunk.mData, dataChunk.mOffset, minSize );
					} else {
						// need to wait or stream is over
						if ( mDataQueue.hasAvailableData() ) {
							try {
								Thread.sleep( 100 );
							} catch ( InterruptedException e ) {
							}
						} else {
							// stop thread and change state 
							Log.d( mPlayer.TAG, "stream is over" );
							// Runs on this playing thread. The completion listener itself is
							// called later, on the handler's looper.
							mPlayer.onCompleted();
							break;
						}
					}
				}
			} catch ( Exception e ) {
				mPlayer.onPlaybackFailure( ERR_PLAYBACK_ERR, 0 );
			}
			Log.d( mPlayer.TAG, "playing thread is over" );
		}

		private void feedDataToAudioTrack( byte[] buf, int offset, int to_write )
		{
			int written = 0;
			int w;
			
			try {
				// In stream mode write() may accept fewer bytes than asked, so it loops until the
				// chunk is written, the stop flag is set, or the track is gone.
				while ( ! mStopFlag && mWaveTrack != null && written < to_write ) {
					w = mWaveTrack.write( buf, written + offset, to_write - written );
					written += w;
				}
			} catch ( IllegalStateException e ) {
				Log.d( mPlayer.TAG, "audio track write error: " + e );
			}
		}
	};
	
	/*
	 * Stops playback and releases the playback objects.
	 * 
	 * Preconditions: 
	 *   state: Prepared, Started, Paused, Stopped, PlaybackCompleted
	 * Post-conditions:
	 *   state: Stopped
	 * 
	 */
	@Override
	public void stop() throws IllegalStateException
	{
		if ( checkState( VSC_STOP )) {

			stopPlayback();
			
			setState( ST_STOPPED );
		}
	}

	/*
	 * Pauses playback. Call start() to resume. A stream player recreates
	 * its wave track.
	 * 
	 * Preconditions: 
	 *   state: Started, Paused, PlaybackCompleted
	 * Post-conditions:
	 *   state: Paused
	 * 
	 */
	@Override
	public void pause()	throws IllegalStateException
	{
		if ( checkState( VSC_PAUSE )) {
			try {
				// A stream player does not just pause. It stops the thread, releases the track and
				// builds a new one from the same header. The header must be read before the field
				// is cleared.
				if ( mIsStream ) {
					try {
						mPlayingThread.setStopFlag();
						mWaveTrack.stop();
						mWaveTrack.release();
						WaveHeader header = mWaveTrack.getHeader();
						mWaveTrack = null;
						mWaveTrack = new WaveTrack( header );  // ugly
					} catch (WaveTrack.FormatNotSupported ex) {
						ex.printStackTrace();
					}
					// While paused, the queue's buffer size is set to PREPARE_MIN_DATA_SIZE.
					// start() restores it with resetBufferSize().
					mWaveDataQueue.setBufferSize( PREPARE_MIN_DATA_SIZE );
				} else {
					mWaveTrack.pause();
				}
				setState( ST_PAUSED );
			} catch ( IllegalStateException e ) {
				moveToErrorState();
			}
		}
	}

	/*
	 * Not supported; only the state is checked.
	 * 
	 */
	@Override
	public void setWakeMode( Context context, int mode )
	{
		checkState( VSC_SET_WAKE_MODE );
	}
	
	/*
	 * Not supported; only the state is checked.
	 * 
	 */
	@Override
	public void setScreenOnWhilePlaying( boolean screenOn )
	{
		checkState( VSC_SET_SCR_ON_WHILE_PLAYING );
		
		// do nothing
	}

	/* 
	 * Return the width of videos being played
	 * 
	 * Post-conditions: returns -1 
	 * 
	 */
	@Override
	public int getVideoWidth()
	{
		if ( checkState( VSC_GET_VIDEO_WIDTH )) {
			return -1;
		}
		
		return -1;
	}

	/* 
	 * Return the height of videos being played
	 * 
	 * Post-conditions: returns -1 
	 * 
	 */
	@Override
	public int getVideoHeight()
	{
		if ( checkState( VSC_GET_VIDEO_HEIGHT )) {
			return -1;
		}
		
		return -1;
	}

	/*   -----------------------------------------
	 *   Control Interface
	 *   -----------------------------------------
	 */
	
	/*
	 * Queries whether the player is currently playing.
	 * 
	 * Returns: true if currently playing, false otherwise
	 * 
	 */
	@Override
	public boolean isPlaying()
	{
		if ( checkState( VSC_IS_PLAYING )) {
			// A player counts as playing if it is not paused and has a playing thread. stop(),
			// completion and errors clear that thread.
			return getState() != ST_PAUSED && mPlayingThread != null;
		} else {
			return false;
		}
	}
	
	/* 
 	 * Seeking is not supported; only the state is checked.
	 * 
	 */
	@Override
	public void seekTo( int msec ) throws IllegalStateException
	{
		if ( checkState( VSC_SEEK_TO )) {
		}
	}
	
	/*
	 * Gets the current playback position.
	 * 
	 * Returns: always 0
	 * 
	 */
	@Override
	public int getCurrentPosition()
	{
		if ( checkState( VSC_GET_CURRENT_POSITION )) {
			return 0;
		}

		return 0;
	}

	/* 
	 * Gets the duration of the file.
	 * 
	 * Returns: always 0
	 * 
	 */
	@Override
	public int getDuration()
	{
		if ( checkState( VSC_GET_DURATION )) {
			return 0;
		}

		return 0;
	}	

	/*
	 * Not supported; only the state is checked.
	 * 
	 */
	@Override
	public void setAudioStreamType( int streamtype )
	{
		checkState( VSC_SET_AUDIO_STREAM_TYPE );

		// do nothing
	}
	
	/*
	 * Looping is not supported; only the state is checked.
	 * 
	 */
	@Override
	public void setLooping( boolean looping )
	{
		checkState( VSC_SET_LOOPING );	
		
		// do nothing
	}

	/*
	 * Looping is not supported.
	 * 
	 * Returns: always false
	 * 
	 */
	@Override
	public boolean isLooping()
	{
		if ( checkState( VSC_IS_LOOPING )) {
			return false;
		}
		
		return false;
	}

	/*    Sets the volume on this player.
	 *  
	 * Parameters: 
	 * 	 leftVolume: left volume scalar
	 *   rightVolume: right volume scalar
	 * 
	 */
	@Override
	public void setVolume( float leftVolume, float rightVolume )
	{
		if ( checkState( VSC_SET_VOLUME ) ) {
			mLeftVolume = leftVolume;
			mRightVolume = rightVolume;
			mVolumeSupplied = true;
			setWaveTrackVolume();
		}
	}
	
	private void setWaveTrackVolume()
	{
		if ( mWaveTrack != null ) {
			if ( mVolumeSupplied ) {
				mWaveTrack.setStereoVolume( mLeftVolume, mRightVolume );
			}
		}
	}
	
	
	/*   -----------------------------------------
	 *   Callback Interface
	 *   -----------------------------------------
	 */

	/*
	 * Register a callback to be invoked when the media source is ready for
	 * playback.
	 * 
	 */
	@Override
	public void setOnPreparedListener( MediaPlayer.OnPreparedListener listener )
	{
		if ( checkState( VSC_SET_ON_PREPARED_LIS )) {
			mOnPreparedListener = listener;
		}
	}

	/*
	 * Register a callback to be invoked when the end of a media source has been
	 * reached during playback.
	 * 
	 */
	@Override
	public void setOnCompletionListener( MediaPlayer.OnCompletionListener listener )
	{
		if ( checkState( VSC_SET_ON_COMPLETION_LISTENER )) {
			mOnCompletionListener = listener;
		}
	}

	/*
	 * Register a callback to be invoked when the status of a network stream's
	 * buffer has changed.
	 * 
	 */
	@Override
	public void setOnBufferingUpdateListener( MediaPlayer.OnBufferingUpdateListener listener )
	{
		if ( checkState( VSC_SET_ON_BUF_UPDATE_LISTENER )) {
			mOnBufferingUpdateListener = listener;
		}
	}
	
	
	/*
	 * Register a callback to be invoked when a seek operation has been
	 * completed.
	 * 
	 */
	@Override
	public void setOnSeekCompleteListener( MediaPlayer.OnSeekCompleteListener listener )
	{
		if ( checkState( VSC_SET_ON_SEEK_COMPLETE_LIS )) {
			mOnSeekCompleteListener = listener;
		}
	}

	
	/*
	 * Register a callback to be invoked when the video size is known or
	 * updated.
	 * 
	 */
	@Override
	public void setOnVideoSizeChangedListener( MediaPlayer.OnVideoSizeChangedListener listener )
	{
		if ( checkState( VSC_SET_ON_VIDEO_SIZE_CH_LIS )) {
			mOnVideoSizeChangedListener = listener;
		}
	}

	/*
	 * Register a callback to be invoked when an error has happened during an
	 * asynchronous operation.
	 * 
	 */
	@Override
	public void setOnErrorListener( MediaPlayer.OnErrorListener listener )
	{
		if ( checkState( VSC_SET_ON_ERROR_LISTENER )) {
			mOnErrorListener = listener;
		}
	}

	/*
	 * Register a callback to be invoked when an info/warning is available.
	 * 
	 */
	@Override
	public void setOnInfoListener( MediaPlayer.OnInfoListener listener )
	{
		if ( checkState( VSC_SET_ON_INFO_LISTENER )) {
			mOnInfoListener = listener;
		}
	}
	
	/*
	 * For overriding in MediaPlayerSM
	 */
	@Override
	protected void passErrorToClient( int what, int extra )
	{
		// Errors are posted to the handler, so onError runs on the looper thread and not on the
		// worker that failed.
		mHandler.sendMessage( mHandler.obtainMessage( MSG_PASS_ERROR_TO_CLIENT, what, extra ));
	}

	
	/*   -----------------------------------------
	 *       Callbacks
	 *   -----------------------------------------
	 */
	
	private void callback_onErrorListener( int what, int extra )
	{
		if ( mOnErrorListener != null ) {
			mOnErrorListener.onError( this, what, extra );
		}
	}

	/*
	 * Not used
	 */
	private void callback_onInfo( int what, int extra )
	{
		if ( mOnInfoListener != null ) {
			mOnInfoListener.onInfo( this, what, extra );
		}
	}
	
	private void callback_onBufferingUpdate( int percent )
	{
		if ( mOnBufferingUpdateListener != null ) {
			mOnBufferingUpdateListener.onBufferingUpdate( this, percent );
		}
	}
	
	
	/*
	 * Not used
	 */
	private void callback_onVideoSizeChanged( int width, int height )
	{
		if ( mOnVideoSizeChangedListener != null ) {
			mOnVideoSizeChangedListener.onVideoSizeChanged( this, width, height );
		}
	}

	private void callback_onPrepared()
	{
		if ( mOnPreparedListener != null ) {
			mOnPreparedListener.onPrepared( this );
		}
	}
	
	private void callback_onCompletion()
	{
		if ( mOnCompletionListener != null ) {
			mOnCompletionListener.onCompletion( this );
		}
	}

	private void callback_onSeekComplete()
	{
		if ( mOnSeekCompleteListener != null ) {
			mOnSeekCompleteListener.onSeekComplete( this );
		}
	}

	
	private static class EventHandler extends Handler
	{
		private WavePlayer mPlayer;
		
		public EventHandler( Looper looper, WavePlayer player )
		{
			super( looper );
			mPlayer = player;
		}
		
		@Override
	    public void handleMessage( Message msg )
		{
	        switch ( msg.what ) {
	        case MSG_SHADOW_SENT_ON_PREPARED:
	        	// Checked again because the state may have changed between posting and handling,
	        	// for example by reset() or stop().
	        	if ( mPlayer.getState() == ST_PREPARED ) {
		        	mPlayer.callback_onPrepared();
		        } else {
		        	Log.e( mPlayer.TAG, String.format( "Message ON_PREPARED in an incorect state '%s'", mPlayer.getStateName( mPlayer.getState() )));  
		        }
	        	break;
	        
	        case MSG_SHADOW_SENT_ON_COMPLETION:
	        	mPlayer.callback_onCompletion();
	        	break;
	        
	        case MSG_PASS_ERROR_TO_CLIENT:
	        	mPlayer.callback_onErrorListener( msg.arg1, msg.arg2 ); 
	        	break;
	        
	        default:
	        	break;
	        }
		}
	};
}
