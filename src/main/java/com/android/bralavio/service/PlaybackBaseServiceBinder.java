package com.android.bralavio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.android.bralavio.data.Station;
import com.android.bralavio.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class connects activity, which needs player, with
 * PlayerService. It is responsible for start/stop/pause/play
 * commands and receives information about current state of
 * PlayerService.
 */
public abstract class PlaybackBaseServiceBinder {

	private static final String TAG = "PlaybackBaseServiceBinder";

	/** Flag indicating whether we have called bind on the service. */
	private boolean mIsBound;

	/**
	 * Stays stopped until the first MSG_PLAYER_STATE message arrives, so getCurrentState reports
	 * stopped before the service has answered.
	 */
	private PlaybackBaseService.State mCurrentState = PlaybackBaseService.State.stopped;

	protected Context mContext;

	/** Last station set by setStation or received from the service */
	private Station mStation = new Station();

	/**
	 * Listeners are notified in the order they were added. Adding the same listener twice notifies
	 * it twice, and one remove drops only one occurrence.
	 */
	private List<OnStateChangedListener> mListeners = new ArrayList<PlaybackBaseServiceBinder.OnStateChangedListener>();

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Messenger for communicating with the service.
	 */
	private Messenger mService = null;

	/**
	 * May be null. close() nulls it on disconnect and only the constructor sets it, so after a
	 * disconnect the callbacks are never called again.
	 */
	private PlaybackServiceBinderCallback mCallback;

	public PlaybackBaseServiceBinder(Context context,
			PlaybackServiceBinderCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	/**
	 * Add listener to be notified when player state changes
	 *
	 * @param listener
	 *            - listener of player state changes
	 */
	public void addOnStateChangedListener(OnStateChangedListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Remove listener
	 *
	 * @param listener
	 *            - listener to be removed
	 */
	public boolean removeOnStateChangedListener(OnStateChangedListener listener) {
		return mListeners.remove(listener);
	}

	/**
	 * @return last state of PlaybackService received from the service
	 */
	public PlaybackBaseService.State getCurrentState() {
		return mCurrentState;
	}

	/**
	 * Sends the start-up requests to the service.
	 */
	public void start() {
		// Like every command, both sends are silently dropped while not bound. Nothing is queued
		// for a later connection.
		sendMessageToService(PlaybackBaseService.MSG_START_PLAYBACK);
		sendMessageToService(PlaybackBaseService.MSG_GET_STATION);
	}

	/**
	 * Stop playback / buffering / preparing, etc
	 */
	public void stop() {
		sendMessageToService(PlaybackBaseService.MSG_STOP_PLAYBACK);
	}

	/**
	 * Pause playback
	 */
	public void pause() {
		sendMessageToService(PlaybackBaseService.MSG_PAUSE);
	}

	/**
	 * Start playback (play stream from station)
	 */
	public void play() {
		sendMessageToService(PlaybackBaseService.MSG_PLAY);
	}

	/**
	 * Notifies all subscribers that PlayerService changed its state
	 */
	private void notifyAllStateChanged() {
		// Listeners must not add or remove listeners from onStateChanged, because the for-each
		// over the ArrayList would throw ConcurrentModificationException.
		for (OnStateChangedListener listener : mListeners) {
			listener.onStateChanged(mCurrentState);
		}
	}

	/**
	 * Implement it to be notified when state of PlayerService is changed
	 */
	public interface OnStateChangedListener {

		/**
		 * Triggers when state of PlayerService is changed
		 */
		public void onStateChanged(PlaybackBaseService.State newState);
	}

	/**
	 * Implement to get callback from service binder
	 */
	public interface PlaybackServiceBinderCallback {

		/**
		 * Called when service requested for current station has returned with a
		 * response.
		 */
		public void onStationReceived();

		/**
		 * Called when player service has been connected
		 */
		public void onPlaybackServiceConnected();
	}

	/**
	 * Handler of incoming messages from service.
	 */
	class IncomingHandler extends Handler {
		/**
		 * Runs on the Looper thread that built this binder, because the handler is created with
		 * the no-argument Handler constructor during field init. The binder must therefore be
		 * constructed on a thread with a Looper.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PlaybackBaseService.MSG_PLAYER_STATE:
				// The state is stored before notifying, so listeners that read getCurrentState see
				// the new value.
				setStateData(msg.getData());
				notifyAllStateChanged();
				break;
			case PlaybackBaseService.MSG_STATION:
				// Overwrites the fields of mStation in place. A Station object earlier passed to
				// setStation, or returned by getStation, changes too.
				setStationData(msg.getData());
				DebugLog.v(TAG, "Station received:\n" + mStation);
				if (mCallback != null) {
					mCallback.onStationReceived();
				}
				break;
			// Other codes go to the default Handler, which ignores them.
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Send station to service
	 *
	 * @param station
	 */
	public void setStation(Station station) {
		// Stored even when unbound, so getStation returns it, but the send to the service is then
		// dropped.
		mStation = station;
		sendMessageToService(PlaybackBaseService.MSG_STATION);
	}

	/**
	 * @return Station currently showed in the player interface
	 */
	public Station getStation() {
		return mStation;
	}

	/**
	 * Drops the callback so it is no longer notified.
	 */
	private void close() {
		mCallback = null;
	}

	public abstract void doBindService();

	/**
	 * Class for interacting with the main interface of the service.
	 */
	protected ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			// mService and mIsBound are set before the first send, because sendMessageToService
			// returns early while unbound.
			mService = new Messenger(service);
			mIsBound = true;
			// register client
			sendMessageToService(PlaybackBaseService.MSG_REGISTER_CLIENT);
			if (mCallback != null) {
				// Runs before the state and station requests go out, and replies arrive later
				// through IncomingHandler. At this point getCurrentState and getStation do not yet
				// hold service values.
				mCallback.onPlaybackServiceConnected();
			}
			sendMessageToService(PlaybackBaseService.MSG_PLAYER_STATE);
			sendMessageToService(PlaybackBaseService.MSG_GET_STATION);
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "onServiceDisconnected");
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			Log.e(TAG, "mConnection.onServiceDisconnected()");
			// Once cleared, later sends are no-ops and doUnbindService skips unbindService.
			mIsBound = false;
			mService = null;
			close();
		}
	};

	public void doUnbindService() {
		if (mIsBound) {
			Log.e(TAG, "doUnbindService(), mIsBound = true");
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			sendMessageToService(PlaybackBaseService.MSG_UNREGISTER_CLIENT);
			// Detach our existing connection.
			mContext.unbindService(mConnection);
			// Cleared after unbinding so that a repeated call does nothing.
			mIsBound = false;
			Log.e(TAG, "doUnbindService(), mIsBound = false");
		}
	}

	/**
	 * Send message to playback service
	 *
	 * @param message
	 *            - id of message send to service
	 */
	private void sendMessageToService(int message) {
		if (!mIsBound)
			return;

		Message msg = Message.obtain();
		msg.what = message;
		// replyTo lets the service answer into IncomingHandler.
		msg.replyTo = mMessenger;

		switch (message) {
		case PlaybackBaseService.MSG_STATION:
			DebugLog.v(TAG, "Sending message to service: MSG_STATION");
			// Only the station message carries a payload. Every other code is sent bare.
			msg.setData(getStationData());
			DebugLog.v(TAG, "Sending station to service:\n" + mStation);
			break;
		default:
			break;
		}
		try {
			if (mService == null) {
				Log.e(TAG, "sendMessageToService, mService == null");
			}
			// A RemoteException is logged and swallowed, and the caller gets no signal.
			mService.send(msg);
		} catch (RemoteException e) {
			DebugLog.e(TAG, "Exception: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Packs the current station into a Bundle
	 *
	 * @return bundle with station fields
	 */
	private Bundle getStationData() {
		// Keys must match those read in setStationData and by the service on the other side.
		Bundle bundle = new Bundle();
		bundle.putString("Bookmark", mStation.getBookmark());
		bundle.putString("Description", mStation.getDescription());
		bundle.putString("Format", mStation.getFormat());
		bundle.putString("Location", mStation.getLocation());
		bundle.putString("Name", mStation.getName());
		bundle.putString("StationId", mStation.getStationId());
		bundle.putString("StationLocation", mStation.getStationLocation());
		bundle.putString("StationLogo", mStation.getStationLogo());
		bundle.putString("StationUrl", mStation.getStationUrl());
		bundle.putString("WebsiteUrl", mStation.getWebsiteUrl());
		bundle.putBoolean("hasSchedule", mStation.hasSchedule());
		bundle.putBoolean("hasPodcast", mStation.hasPodcast());
		bundle.putString("podcastsUrl", mStation.getPodcastsUrl());
		bundle.putBoolean("isSponsored", mStation.isSponsored());
		bundle.putString("LogoPl", mStation.getPlayerLogo());
		bundle.putString("SocialTw", mStation.getTwitterUrl());
		bundle.putString("SocialFb", mStation.getFacebookUrl());
		bundle.putBoolean("isShowEpisode", mStation.isShowEpisode());
		bundle.putString("moreFromNetwork", mStation.getMoreFromNetworkUrl());
		DebugLog.v(TAG, "Bundle before sending:\n" + getBundleString(bundle));
		return bundle;

	}

	/**
	 * Helper method to show contents of Bundle station is sent in to service
	 * and back to the client
	 *
	 * @param bundle
	 * @return
	 */
	private String getBundleString(Bundle bundle) {
		StringBuilder builder = new StringBuilder();
		builder.append("Bookmark: " + bundle.getString("Bookmark") + "\n");
		builder.append("Description: " + bundle.getString("Description") + "\n");
		builder.append("Format: " + bundle.getString("Format") + "\n");
		builder.append("Location: " + bundle.getString("Location") + "\n");
		builder.append("Name: " + bundle.getString("Name") + "\n");
		builder.append("StationId: " + bundle.getString("StationId") + "\n");
		builder.append("StationLocation: " + bundle.getString("StationLocation") + "\n");
		builder.append("StationLogo: " + bundle.getString("StationLogo") + "\n");
		builder.append("StationUrl: " + bundle.getString("StationUrl") + "\n");
		builder.append("WebsiteUrl: " + bundle.getString("WebsiteUrl") + "\n");
		builder.append("hasSchedule: " + bundle.getBoolean("hasSchedule") + "\n");
		builder.append("hasPodcast: " + bundle.getBoolean("hasPodcast") + "\n");
		builder.append("podcastsUrl: " + bundle.getString("podcastsUrl") + "\n");
		builder.append("isSponsored: " + bundle.getBoolean("isSponsored"));
		builder.append("LogoPl: " + bundle.getString("LogoPl"));
		builder.append("SocialTw: " + bundle.getString("SocialTw"));
		builder.append("SocialFb: " + bundle.getString("SocialFb"));
		builder.append("isShowEpisode: " + bundle.getBoolean("isShowEpisode"));
		return builder.toString();
	}

	/**
	 * Copies station fields from the bundle into the current station
	 *
	 * @param bundle
	 */
	private void setStationData(Bundle bundle) {
		// Set before the first get, since a received Bundle is unparcelled lazily on first access.
		bundle.setClassLoader(mContext.getClassLoader());

		// A missing string key yields null and a missing boolean key yields false, so absent
		// fields overwrite existing values.
		mStation.setBookmark(bundle.getString("Bookmark"));
		mStation.setDescription(bundle.getString("Description"));
		mStation.setFormat(bundle.getString("Format"));
		mStation.setLocation(bundle.getString("Location"));
		mStation.setName(bundle.getString("Name"));
		mStation.setStationId(bundle.getString("StationId"));
		mStation.setStationLocation(bundle.getString("StationLocation"));
		mStation.setStationLogo(bundle.getString("StationLogo"));
		mStation.setStationUrl(bundle.getString("StationUrl"));
		mStation.setWebsiteUrl(bundle.getString("WebsiteUrl"));
		mStation.setSchedule(bundle.getBoolean("hasSchedule"));
		mStation.setHasPodcast(bundle.getBoolean("hasPodcast"));
		mStation.setPodcastsUrl(bundle.getString("podcastsUrl"));
		mStation.setSponsored(bundle.getBoolean("isSponsored"));
		mStation.setPlayerLogo(bundle.getString("LogoPl"));
		mStation.setTwitterUrl(bundle.getString("SocialTw"));
		mStation.setFacebookUrl(bundle.getString("SocialFb"));
		mStation.setIsShowEpisode(bundle.getBoolean("isShowEpisode"));
		mStation.setMoreFromNetworkUrl(bundle.getString("moreFromNetwork"));
	}

	/**
	 * Reads the current player state from the bundle
	 *
	 * @param bundle
	 */
	private void setStateData(Bundle bundle) {
		// The service sends the state's constant name keyed by the State class's full name. A
		// missing key or an unknown name makes valueOf throw.
		mCurrentState = PlaybackBaseService.State.valueOf(
				bundle.getString(PlaybackBaseService.State.class.getName()));
	}
}
