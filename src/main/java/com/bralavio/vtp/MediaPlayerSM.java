/*
 * Tracks a MediaPlayer-style lifecycle state and checks each public call against a table of states
 * in which that call is allowed. Each call pairs a VS_ array of allowed states with an ISAction in
 * a ValCheck. checkState compares these with the current state and then returns false, throws
 * IllegalStateException, or moves to the error state through the two abstract hooks that
 * subclasses supply. State changes go through setState under mStateLock, which wakes threads
 * waiting on that lock, and saveState and restoreState let a subclass return to an earlier state.
 */
package com.bralavio.vtp;

import android.media.MediaPlayer;
import android.util.Log;

/** 
 * This class implements state machine for MediaPlayer-like classes.
 */

public abstract class MediaPlayerSM extends MediaPlayer
{
	/**
	 * Neither static nor final, so a subclass can assign its own tag for the log lines written
	 * here.
	 */
	protected String TAG = "MediaPlayerSM";
	
	/**
	 * Starts at 0, which is ST_ERROR, until a subclass calls setState.
	 */
	protected int mState;
	/**
	 * Also 0, meaning ST_ERROR, until saveState is called.
	 */
	protected int mSavedState;			
	
	/**
	 * Passed as errType to passErrorToClient; checkState uses the first of these three codes.
	 */
	public static final int MEDIA_ERROR_VTP_STATE_CHECK_FAILED = 1025;
	public static final int MEDIA_ERROR_VTP_SET_DATASOURCE_FAILED = 1026;
	public static final int MEDIA_ERROR_VTP_LIB_ERROR = 1027;
	
	/**
	 * Guards writes to mState and is the monitor notified on every change, so waiting on it means
	 * waiting for a state change.
	 */
	protected Object mStateLock = new Object();
	// player states
	protected static final int ST_ERROR = 0;
	/**
	 * The values are distinct powers of two, with ST_ERROR as 0, but all code here compares them
	 * by equality, never as bit masks.
	 */
	protected static final int ST_IDLE = 1;
	protected static final int ST_INITIALIZED = 2;
	protected static final int ST_PREPARING = 4;
	protected static final int ST_PREPARED = 8;
	protected static final int ST_STARTED = 16;
	protected static final int ST_PAUSED = 32;
	protected static final int ST_STOPPED = 64;
	protected static final int ST_PLAYBACK_COMPLETED = 128;

	/**
	 * ST_END is entered by release; ST_BLOCKED is listed in most call tables, so a blocked player
	 * keeps accepting those calls.
	 */
	protected static final int ST_END = 256;
	protected static final int ST_BLOCKED = 512;
	
	
	/**
	 * setState accepts only values listed here, so a new state must be added to this array and to
	 * getStateName.
	 */
	protected static final int ANY_STATE[] = new int[]{ST_IDLE, ST_INITIALIZED,
		ST_PREPARING, ST_PREPARED, ST_STARTED, ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED,	ST_END, ST_ERROR, ST_BLOCKED};


	/**
	 * Each VS_ array lists the states in which the named call is allowed; order is irrelevant
	 * because checkState scans linearly.
	 */
	protected static final int VS_ATTACH_AUX_EFFECT[] = new int[]{
	        ST_INITIALIZED, ST_PREPARED, ST_STARTED, ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED,	ST_BLOCKED};
	/**
	 * Assigning ANY_STATE shares the same array object, so such a check accepts whatever states
	 * ANY_STATE holds.
	 */
	protected static final int VS_GET_AUDIO_SESSION_ID[] = ANY_STATE;
	protected static final int VS_GET_CURRENT_POSITION[] = new int[]{ST_IDLE, ST_INITIALIZED, ST_PREPARED, ST_STARTED,
	        ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};
	protected static final int VS_GET_DURATION[] = new int[]{ST_PREPARED, ST_STARTED, 
	        ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};
	protected static final int VS_GET_VIDEO_HEIGHT[] = new int[]{ST_IDLE, ST_INITIALIZED,
	        ST_PREPARED, ST_STARTED, ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};
	protected static final int VS_GET_VIDEO_WIDTH[] = new int[]{ST_IDLE, ST_INITIALIZED,
	        ST_PREPARED, ST_STARTED, ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};
	protected static final int VS_IS_PLAYING[] = new int[]{ST_IDLE, ST_INITIALIZED,
	        ST_PREPARED, ST_STARTED, ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};
	protected static final int VS_PAUSE[] = new int[]{ST_STARTED, ST_PAUSED};
	protected static final int VS_PREPARE[] = new int[]{ST_INITIALIZED, ST_STOPPED};
	protected static final int VS_PREPARE_ASYNC[] = new int[]{ST_INITIALIZED, ST_STOPPED};
	protected static final int VS_RELEASE[] = ANY_STATE;
	protected static final int VS_RESET[] = new int[]{ST_IDLE, ST_INITIALIZED,
        ST_PREPARED, ST_STARTED, ST_PAUSED, ST_STOPPED, ST_PLAYBACK_COMPLETED, ST_ERROR, ST_BLOCKED};
	/**
	 * Unlike VS_PREPARE, this and VS_START omit ST_STOPPED, so a stopped player must be prepared
	 * again first.
	 */
	protected static final int VS_SEEK_TO[] = new int[]{ST_PREPARED, ST_STARTED, ST_PAUSED,
        ST_PLAYBACK_COMPLETED};
	protected static final int VS_SET_AUDIO_SESSION_ID[] = new int[]{ST_IDLE};
	protected static final int VS_SET_AUDIO_STREAM_TYPE[] = new int[]{ST_IDLE, ST_INITIALIZED,
		ST_STOPPED, ST_PREPARED, ST_STARTED, ST_PAUSED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};
	protected static final int VS_SET_AUX_EFFECT_SEND_LEVEL[] = ANY_STATE;
	protected static final int VS_SET_DATA_SOURCE[] = new int[]{ST_IDLE};	
	protected static final int VS_SET_DISPLAY[] = ANY_STATE;
	protected static final int VS_SET_LOOPING[] = new int[]{ST_IDLE, ST_INITIALIZED,
		ST_STOPPED, ST_PREPARED, ST_STARTED, ST_PAUSED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};
	protected static final int VS_IS_LOOPING[] = ANY_STATE;
	protected static final int VS_SET_ON_BUF_UPDATE_LISTENER[] = ANY_STATE; 
	protected static final int VS_SET_ON_COMPLETION_LISTENER[] = ANY_STATE;
	protected static final int VS_SET_ON_ERROR_LISTENER[] = ANY_STATE;
	protected static final int VS_SET_ON_INFO_LISTENER[] = ANY_STATE;
	protected static final int VS_SET_ON_PREPARED_LIS[] = ANY_STATE;
	protected static final int VS_SET_ON_SEEK_COMPLETE_LIS[] = ANY_STATE;
	protected static final int VS_SET_ON_VIDEO_SIZE_CH_LIS[] = ANY_STATE;
	protected static final int VS_SET_SCR_ON_WHILE_PLAYING[] = ANY_STATE;
	protected static final int VS_SET_VOLUME[] = new int[]{ST_IDLE, ST_INITIALIZED,
		ST_STOPPED, ST_PREPARED, ST_STARTED, ST_PAUSED, ST_PLAYBACK_COMPLETED, ST_BLOCKED};	
	protected static final int VS_SET_WAKE_MODE[] = ANY_STATE;
	protected static final int VS_START[] = new int[]{ST_PREPARED, ST_STARTED, ST_PAUSED,
		ST_PLAYBACK_COMPLETED};
	protected static final int VS_STOP[] = new int[]{ST_PREPARED, ST_STARTED, ST_STOPPED,
		ST_PAUSED, ST_PLAYBACK_COMPLETED};
	/**
	 * Recording calls are allowed only while started or paused; VS_STOP_REC shares this array.
	 */
	protected static final int VS_START_REC[] = new int[]{ST_STARTED, ST_PAUSED};
	protected static final int VS_STOP_REC[] = VS_START_REC;
	
	// the possible actions that can be done if state validation failed
	protected static enum ISAction {NOTHING, GOTO_ERROR, THROW_ISE};  
	
	/**
	 * Bundles one call's allowed states, the reaction on failure and the name used in the log
	 * line; the VSC_ constants below are the instances passed to checkState.
	 */
	protected static class ValCheck
	{
		// list of valid states
		int[] mValidStates; 
		// what should we do if state is bad
		ISAction mAction;
		// what function is that
		String mFuncName;
		
		public ValCheck(int[] validStates, ISAction action, String funcName)
		{
			mValidStates = validStates;
			mAction = action;
			mFuncName = funcName;
		}
	}
	/**
	 * Position, duration, video size and isPlaying queries, together with seekTo, start and stop,
	 * use GOTO_ERROR; prepare, prepareAsync and setDataSource throw; every other check only
	 * returns false.
	 */
	protected static final ValCheck VSC_ATTACH_AUX_EFFECT =
		new ValCheck(VS_ATTACH_AUX_EFFECT, ISAction.NOTHING, "AttachAuxEffect");
	protected static final ValCheck VSC_GET_AUDIO_SESSION_ID = 
		new ValCheck(VS_GET_AUDIO_SESSION_ID, ISAction.NOTHING, "getAudioSessionID");
	protected static final ValCheck VSC_GET_CURRENT_POSITION = 
		new ValCheck(VS_GET_CURRENT_POSITION, ISAction.GOTO_ERROR, "getCurrentPosition");
	protected static final ValCheck VSC_GET_DURATION =
		new ValCheck(VS_GET_DURATION, ISAction.GOTO_ERROR, "getDuration");
	protected static final ValCheck VSC_GET_VIDEO_HEIGHT =
		new ValCheck(VS_GET_VIDEO_HEIGHT, ISAction.GOTO_ERROR, "getVideoHeight");
	protected static final ValCheck VSC_GET_VIDEO_WIDTH =
		new ValCheck(VS_GET_VIDEO_WIDTH, ISAction.GOTO_ERROR, "getVideoWidth");
	protected static final ValCheck VSC_IS_PLAYING = 
		new ValCheck(VS_IS_PLAYING, ISAction.GOTO_ERROR, "isPlaying");
	protected static final ValCheck VSC_PAUSE =
		new ValCheck(VS_PAUSE, ISAction.NOTHING, "pause");
	protected static final ValCheck VSC_PREPARE =
		new ValCheck(VS_PREPARE, ISAction.THROW_ISE, "prepare");
	protected static final ValCheck VSC_PREPARE_ASYNC =
		new ValCheck(VS_PREPARE_ASYNC, ISAction.THROW_ISE, "prepareAsync");
	protected static final ValCheck VSC_RELEASE =
		new ValCheck(VS_RELEASE, ISAction.NOTHING, "release");
	protected static final ValCheck VSC_RESET =
		new ValCheck(VS_RESET, ISAction.NOTHING, "reset");
	protected static final ValCheck VSC_SEEK_TO = 
		new ValCheck(VS_SEEK_TO, ISAction.GOTO_ERROR, "seekTo");
	protected static final ValCheck VSC_SET_AUDIO_SESSION_ID =
		new ValCheck(VS_SET_AUDIO_SESSION_ID, ISAction.NOTHING, "setAudioSessionId");
	protected static final ValCheck VSC_SET_AUDIO_STREAM_TYPE =
		new ValCheck(VS_SET_AUDIO_STREAM_TYPE, ISAction.NOTHING, "setAudioStreamType");
	protected static final ValCheck VSC_SET_AUX_EFFECT_SEND_LEVEL =
		new ValCheck(VS_SET_AUX_EFFECT_SEND_LEVEL, ISAction.NOTHING, "setAuxEffectSendLevel");
	protected static final ValCheck VSC_SET_DATA_SOURCE =
		new ValCheck(VS_SET_DATA_SOURCE, ISAction.THROW_ISE, "setDataSource");
	protected static final ValCheck VSC_SET_DISPLAY =
		new ValCheck(VS_SET_DISPLAY, ISAction.NOTHING, "setDisplay");
	protected static final ValCheck VSC_SET_LOOPING =
		new ValCheck(VS_SET_LOOPING, ISAction.NOTHING, "setLooping");
	protected static final ValCheck VSC_IS_LOOPING =
		new ValCheck(VS_IS_LOOPING, ISAction.NOTHING, "isLooping");
	protected static final ValCheck VSC_SET_ON_BUF_UPDATE_LISTENER =
		new ValCheck(VS_SET_ON_BUF_UPDATE_LISTENER, ISAction.NOTHING, "setOnBufferingUpdateListener");
	protected static final ValCheck VSC_SET_ON_COMPLETION_LISTENER =
		new ValCheck(VS_SET_ON_COMPLETION_LISTENER, ISAction.NOTHING, "setOnCompletionListener");
	protected static final ValCheck VSC_SET_ON_ERROR_LISTENER =
		new ValCheck(VS_SET_ON_ERROR_LISTENER, ISAction.NOTHING, "setOnErrorListener");
	protected static final ValCheck VSC_SET_ON_INFO_LISTENER =
		new ValCheck(VS_SET_ON_INFO_LISTENER, ISAction.NOTHING, "setOnInfoListener");
	protected static final ValCheck VSC_SET_ON_PREPARED_LIS = 
		new ValCheck(VS_SET_ON_PREPARED_LIS, ISAction.NOTHING, "setOnPreparedListener");
	protected static final ValCheck VSC_SET_ON_SEEK_COMPLETE_LIS =
		new ValCheck(VS_SET_ON_SEEK_COMPLETE_LIS, ISAction.NOTHING, "setOnSeekCompleteListener");
	protected static final ValCheck VSC_SET_ON_VIDEO_SIZE_CH_LIS =
		new ValCheck(VS_SET_ON_VIDEO_SIZE_CH_LIS, ISAction.NOTHING, "setOnVideoSizeChangedListener");
	protected static final ValCheck VSC_SET_SCR_ON_WHILE_PLAYING =
		new ValCheck(VS_SET_SCR_ON_WHILE_PLAYING, ISAction.NOTHING, "setScreenOnWhilePlaying");
	protected static final ValCheck VSC_SET_VOLUME =
		new ValCheck(VS_SET_VOLUME, ISAction.NOTHING, "setVolume");
	protected static final ValCheck VSC_SET_WAKE_MODE =
		new ValCheck(VS_SET_WAKE_MODE, ISAction.NOTHING, "setWakeMode");
	protected static final ValCheck VSC_START =
		new ValCheck(VS_START, ISAction.GOTO_ERROR, "start");
	protected static final ValCheck VSC_STOP =
		new ValCheck(VS_STOP, ISAction.GOTO_ERROR, "stop");
	protected static final ValCheck VSC_START_REC =
		new ValCheck(VS_START_REC, ISAction.NOTHING, "startRecording");
	protected static final ValCheck VSC_STOP_REC =
		new ValCheck(VS_STOP_REC, ISAction.NOTHING, "stopRecording");
	
	protected int getState()
	{
		return mState;
	}

	protected String getStateName(int state)
	{
		String ret;
		// Unlisted values map to "UNKNOWN" rather than failing, so building a log line never
		// throws.
		switch(state)
		{
		case ST_IDLE:
			ret = "IDLE";
			break;
		case ST_INITIALIZED:
			ret = "INITIALIZED";
			break;
		case ST_PREPARING:
			ret = "PREPARING";
			break;
		case ST_PREPARED:
			ret = "PREPARED";
			break;
		case ST_STARTED:
			ret = "STARTED";
			break;
		case ST_PAUSED:
			ret = "PAUSED";
			break;
		case ST_STOPPED:
			ret = "STOPPED";
			break;			
		case ST_PLAYBACK_COMPLETED:
			ret = "PLAYBACK_COMPLETED";
			break;
		case ST_END:
			ret = "END";
			break;
		case ST_BLOCKED:
			ret = "BLOCKED";
			break;
		case ST_ERROR:
			ret = "ERROR";
			break;
		default:
			ret = "UNKNOWN";
			break;
		}
		return ret;		
	}

	
	protected void setState(int state)
	{
		boolean found = false;
		int oldState;
		String stateName, oldStateName;
		synchronized(mStateLock)
		{
			// Setting the current state again is accepted silently, with no log line and no
			// notify.
			if(mState != state)
			{
				// The loop has no break; the states are distinct, so at most one entry matches.
				for(int nState : ANY_STATE)
				{
					if(nState == state)
					{
						oldState = mState;
						mState = state;
						stateName = getStateName(mState);
						oldStateName = getStateName(oldState);
						// notifyAll must be called while holding mStateLock, so waiters resume
						// only after this block exits.
						mStateLock.notifyAll();
						Log.d(TAG, String.format("state changed: %s -> %s", oldStateName, stateName));
						found = true;
					}
				}
			}
			else
				found = true;
		}
		// Thrown after the lock is released; e.g. setState(3) matches no entry and throws "Unknown
		// state 3", leaving mState unchanged.
		if(!found)
			throw new IllegalStateException(String.format("Unknown state %d", state));
	}
		
	
	protected void saveState()
	{
		synchronized(mStateLock)
		{
			// Only one level is kept, so a second save overwrites the first.
			mSavedState = mState;
		}
	}

	protected void restoreState()
	{
		// Goes through setState, so the change is logged and waiters are notified; without an
		// earlier save this restores ST_ERROR, because the field defaults to 0.
		setState(mSavedState);
	}
	
	
	/**
	 * Called by checkState on GOTO_ERROR and by the players on any failure: moves the player to
	 * its error state, then passes the error to the client. MediaPlayer's own constructor calls
	 * getCurrentPosition() before this class's fields are set; there is no player to move yet.
	 */
	protected void moveToErrorState(int errType, int errorCode)
	{
		if (mStateLock == null)
			return;
		// The state hook runs before the client hook.
		moveToErrorState();
		passErrorToClient(errType, errorCode);
	}
	
	// helper method
	protected abstract void moveToErrorState();
	
	// helper method
	protected abstract void passErrorToClient(int errType, int errorCode);
	
	/** 
	 * Validates current state. If valid state returns true.
	 * Else throws IllegalStateException() if "THROW" flag is set,
	 * Else calls moveToErrorState(). In that case false is returned.
	 */
	
	protected boolean checkState(ValCheck check) throws IllegalStateException
	{
		// A match ends the check at once; e.g. pause while PREPARED scans {STARTED, PAUSED}, finds
		// nothing and logs "call of 'pause' in invalid state 'PREPARED'".
		for(int state : check.mValidStates)
			if(state == mState)
				return true;
		Log.e(TAG, String.format("call of '%s' in invalid state '%s'", check.mFuncName, getStateName(mState)));
		// do action
		if(check.mAction == ISAction.NOTHING)
		{
			return false;
		}
		else if(check.mAction == ISAction.THROW_ISE)
		{
			Log.w(TAG, "checkState failed; throwing ISE");
			// Unlike GOTO_ERROR, this leaves the state unchanged.
			throw new IllegalStateException();
		}
		else
		{
			Log.w(TAG, "checkState failed; moving to error state");
			// errorCode is always 0 for state failures, and false is still returned so the caller
			// can skip its action.
			moveToErrorState(MEDIA_ERROR_VTP_STATE_CHECK_FAILED, 0);
		}
		return false;
	}
	
	@Override
	public void release()
	{
		// Because VS_RELEASE is ANY_STATE, the check only logs when mState holds an unlisted
		// value, and its result is ignored; release always ends in ST_END.
		checkState(VSC_RELEASE);
		setState(ST_END);
	}
}
