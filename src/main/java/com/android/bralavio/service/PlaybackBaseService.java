/*
 * Runs a streaming audio player as a bound, sticky service that clients drive with Messenger
 * messages. IncomingHandler turns each request into a call to start, stop, pause or play, or into
 * a station or state exchange. Those calls move the shared mCurrentState through buffering,
 * playing, paused, stopped and unableToPlay. The player prepares asynchronously: onPrepared calls
 * play() to start sound, and onError sends everything through unableToPlay. Each state change is
 * broadcast to every registered client and mirrored in the status-bar notification, which comes
 * from the subclass's getNotification().
 */
package com.android.bralavio.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.android.bralavio.R;
import com.android.bralavio.data.Station;
import com.android.bralavio.utils.AudioFocusHelper;
import com.android.bralavio.utils.DebugLog;
import com.android.bralavio.utils.PlayerNotification;
import com.android.bralavio.utils.UrlBuilder;
import com.bralavio.vtp.VTPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This abstract class contains implementation of most common functionality for interaction player with GUI.
 * Reason to declare it as abstract class instead of regular class is to allow
 * implementing each application-specific notification from particular class. 
 *
 */
public abstract class PlaybackBaseService extends Service implements VTPlayer.OnMetaDataListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Tag used for all log output of this service.
     */
    private static final String TAG = "PlaybackBaseService";
    
    /**
     * Starts as stopped, so the first start() request goes ahead; start() does nothing from any
     * other state.
     */
    private State mCurrentState = State.stopped;
    
    /**
     * Stays null until startPlayback creates it, and goes back to null when releasePlayer runs.
     */
    private VTPlayer mPlayer;
    /**
     * Set once in onCreate from the subclass; start() and notifyStatusBar use it without a null
     * check, so getNotification must not return null.
     */
    private PlayerNotification mNotification;
    
    /**
     * Filled by MSG_STATION; until then its URL is whatever a new Station holds, and a null URL
     * makes startPlayback return before preparing.
     */
    private Station mStation = new Station();
        
    /**
     * Null below API level 8; onDestroy checks for that before abandoning focus.
     */
    private AudioFocusHelper mAudioFocusHelper;

    /**
     * Message codes shared with clients, which must use the same values. MSG_PLAYER_STATE and
     * MSG_STATION each travel both ways: as a request from a client and as a reply carrying data.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_START_PLAYBACK = 3;
    static final int MSG_STOP_PLAYBACK = 4;
    static final int MSG_PAUSE = 5;
    static final int MSG_PLAY = 6;
    static final int MSG_STATION = 7;
    static final int MSG_PLAYER_STATE = 8;
    static final int MSG_GET_STATION = 9;
    
    /**
     * Constant names are sent to clients as text by getStateData, so renaming one changes what
     * clients receive.
     */
    public static enum State{
    	paused,
    	playing,
    	buffering,
    	unableToPlay,
    	stopped,
    	starting
    };

    /**
     * Messengers of registered clients. ArrayList.remove(Object) drops only the first match, so a
     * client that registers twice gets every message twice until it unregisters twice.
     */
    List<Messenger> mClients = new ArrayList<Messenger>();
    /**
     * Its binder is what onBind hands out; every client request arrives through this handler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Dispatches on msg.what; unknown codes go to the base Handler.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) { 
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                	DebugLog.v(TAG, "Message received: MSG_REGISTER_CLIENT");
                    // msg.replyTo is where sendMessageToClients will deliver broadcasts for this
                    // client.
                    mClients.add(msg.replyTo);
                    break;
                    
                case MSG_UNREGISTER_CLIENT:
                	DebugLog.v(TAG, "Message received: MSG_UNREGISTER_CLIENT");
                    mClients.remove(msg.replyTo);
                    break;
                    
                case MSG_START_PLAYBACK:
                	DebugLog.v(TAG, "Message received: MSG_START_PLAYBACK");
                	start();
                    break;

                case MSG_STOP_PLAYBACK:
                	DebugLog.v(TAG, "Message received: MSG_STOP_PLAYBACK");
                	stop();
                	break;
                	
                case MSG_PAUSE:
                	DebugLog.v(TAG, "Message received: MSG_PAUSE");
                	pause();
                	break;

                case MSG_PLAY:
                	DebugLog.v(TAG, "Message received: MSG_PLAY");
                	play();
                	break;
                	
                case MSG_PLAYER_STATE:
                	DebugLog.v(TAG, "Message received: MSG_PLAYER_STATE");
                    // The reply goes to every registered client, not only to the one that asked.
                    sendMessageToClients(MSG_PLAYER_STATE);
                	break;
                	
                case MSG_STATION:
                	DebugLog.v(TAG, "Message received: MSG_STATION");
                	// Replaces every Station field; any key missing from the bundle leaves that
                	// field null or false.
                	setStationData(msg.getData());
                	DebugLog.v(TAG, "Station received: " + mStation);
                	break;
                	
                case MSG_GET_STATION:
                	DebugLog.v(TAG, "Message received: MSG_GET_STATION");
                	// Answered as a MSG_STATION broadcast to all clients.
                	sendMessageToClients(MSG_STATION);
                	break;
                	
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Get instance of VTPlayer in the service 
     * 
     * @return the player instance, or null if it was not created yet
     */
    public VTPlayer getPlayer() {
        // Null before the first start and after a release; callers must check.
        return mPlayer;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only through this Messenger binder.
        return mMessenger.getBinder();
    }
    
    @Override
    public void onCreate() {
        DebugLog.v(TAG, "service created");
        // The notification is needed before the first start(), because startForeground uses it.
        mNotification = getNotification();
        // Audio focus is requested once at creation, not at each start, and given up in onDestroy.
        setAudioFocusHelper();
    }
    
    
    /** The service is starting, due to a call to startService() */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.v(TAG, "service started");
        // START_STICKY asks the system to recreate the service if it kills it, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }
    
    
    @Override
    public void onDestroy() {
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.abandonFocus();
        }
        // Releases the player without changing mCurrentState.
        releasePlayer();
        DebugLog.v(TAG, "service stopped");
        Log.e(TAG, "onDestroy() in service");
    }
    
    /**
     * Start playback received from Activity
     */
    public void start() {
    	if (mCurrentState == State.stopped) {
    		
            // State and notification show buffering before preparation starts; onPrepared later
            // moves it to playing via play().
            mCurrentState = State.buffering;
        	notifyAllStateChanged(mCurrentState);
    		
            // Puts the service in the foreground with the subclass's notification; stop() undoes
            // this with stopForeground(true).
            startForeground(PlayerNotification.getNotificationId() , mNotification.getNotification());
    		DebugLog.v(TAG, "player is starting");
    		startPlayback();
    	}
    }

    /**
     * Send message to all connected clients
     * 
     * @param message
     *            message passed from service to activity
     */
    private void sendMessageToClients(int message) {
    	
    	
        // MSG_STATION and MSG_PLAYER_STATE carry a bundle; any other code is sent with no data.
        Message msg = Message.obtain();
        msg.what = message;
    	
        switch (message) {
        	
        case MSG_STATION:
            // Every registered client receives its own copy of this Message, with the same data.
            msg.setData(getStationData());
        	DebugLog.v(TAG, "Sending message: MSG_STATION" + "; station: " +mStation);
        	break;
        
        case MSG_PLAYER_STATE:
        	msg.setData(getStateData());
        	DebugLog.v(TAG, "Sending message: MSG_PLAYER_STATE" + "; state: " + mCurrentState.name());
        	break;

        default:
        	break;
        }
    	
        // A client that died without unregistering is dropped, and the others still get the message.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                mClients.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                e.printStackTrace();
                // The loop counts down, so removing index i does not shift the entries still to
                // visit.
                mClients.remove(i);
            }
        }
    }

    /**
     * Start stopped player or resume from the point where it stopped 
     */
    public void play() {
    	// From buffering this is the call made by onPrepared; from paused it resumes. Playing,
    	// stopped and starting fall through to the final notify without any other change.
    	if (mCurrentState == State.buffering || mCurrentState  == State.paused) {
    		if (mPlayer != null) {
                mPlayer.start();
                DebugLog.v(TAG, "player is playing");
                mCurrentState = State.playing;
    		}else{
    			Log.e(TAG, "Error, mPlayer is null");
    		}

    	} else if (mCurrentState == State.unableToPlay){
    		// Retries from scratch after an error. The state returns to buffering first, so that
    		// onPrepared calls play() again to actually start and a retry that fails at once ends
    		// in unableToPlay.
    	    mCurrentState = State.buffering;
    		startPlayback();
    		DebugLog.v(TAG, "player is playing");
    	}

    	// Clients are notified even when the state did not change, so a play() in the playing
    	// state just repeats the current state.
    	notifyAllStateChanged(mCurrentState);
    }

    
    /**
     * Reports mCurrentState, not the argument, first to clients and then to the status bar.
     */
    private void notifyAllStateChanged(State  state) {

    	DebugLog.e(TAG, "player state: "+mCurrentState.name());
    	sendMessageToClients(MSG_PLAYER_STATE);

    	notifyStatusBar();
    }

    /**
     * Pause playback. 
     */
    public void pause() {
        // Without a player (stopped, or released after a failure) there is nothing to pause.
        if (mPlayer == null) {
            Log.e(TAG, "Error, mPlayer is null");
            return;
        }
        // Pause is applied whatever the current state; a later play() resumes because the state is
        // then paused.
        mPlayer.pause();
        mCurrentState = State.paused;
    	notifyAllStateChanged(mCurrentState);
        DebugLog.v(TAG, "player is paused");
    }

    /**
     * Stop player
     * 
     */
    public void stop() {
    	// stopForeground(true) also removes the foreground notification.
    	stopForeground(true);
    	// stopPlayback runs while the old state is still set, because it chooses between release
    	// and stop-and-reset by that state.
    	stopPlayback();
        mCurrentState = State.stopped;
    	notifyAllStateChanged(mCurrentState);
        DebugLog.v(TAG, "player is stopped");
    }

    /**
     * Get notification to be shown in the status bar
     * 
     * @return Notification type
     */
    public abstract PlayerNotification getNotification();

    @Override
    public void onIntMetadata(VTPlayer mp, int key, int data) {}

    @Override
    public void onStringMetadata(VTPlayer mp, int key, String data) {}

    @Override
    public void onBinaryMetadata(VTPlayer mp, int key, byte[] data) {}

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {}

    @Override
    public void onSeekComplete(MediaPlayer mp) {}

    @Override
    public void onPrepared(MediaPlayer mp) {
    	DebugLog.e(TAG, "VTPlayer prepared");
        play();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) { return false; }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	DebugLog.e(TAG, "VTPlayer ERROR");
    	
    	unableToPlay();
    	
    	// Returning true reports the error as handled by this listener.
    	return true;
    }

    private void unableToPlay(){
    	// The state is set after stopPlayback, so a player that failed while buffering is released
    	// rather than stopped and reset.
    	stopPlayback();
    	// After an error during playing, stopPlayback has stopped and reset the player, so a retry
    	// from play() reuses that instance; after an error during buffering, a retry creates a new
    	// one.
    	mCurrentState = State.unableToPlay;
    	
        DebugLog.v(TAG, "player is unable to play");
    	notifyAllStateChanged(mCurrentState);

    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {}

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {}


    /**
     * Create Player of desired extension
     */
    private void createPlayer(){
    	DebugLog.e(TAG, "VTPlayer StartPlayback");
        // A fresh instance is created here only when mPlayer is null, that is on first use or
        // after releasePlayer.
        mPlayer = new VTPlayer();
        // A partial wake lock keeps the CPU running while the screen is off.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Start playback of audio stream
     */
    private void startPlayback() {
        if (mPlayer == null) {
            createPlayer();
        }

        // Listeners are set again on each call, so a reused or newly created player reports to
        // this service either way.
        mPlayer.setOnMetaDataListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnPreparedListener(this);

    	String url = convertUrl(mStation.getStationUrl());
    	
    	// With no URL, nothing is prepared and the state stays as it was, buffering when called
    	// from start().
    	if (url == null) return;
    	
    	Log.e(TAG, "Converted url : " + url);
    	
        try {
        	mPlayer.setDataSource(url);
        	// Preparation is asynchronous; onPrepared or onError reports the outcome.
        	mPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        	DebugLog.e(TAG, "VTPlayer setDataSource exception");
        	// The state is still buffering here, so unableToPlay ends up releasing the player.
        	unableToPlay();
        }
    }


    /**
     * Stop playback
     */
    private void stopPlayback() {
        // A player that is stopped, or that an error has already stopped, is left alone.
        if (mPlayer != null && mCurrentState != State.stopped && mCurrentState != State.unableToPlay){
        	// During buffering the player is released and mPlayer becomes null; in any other
        	// active state it is stopped and reset and kept for reuse.
        	if (mCurrentState == State.buffering) {
            	releasePlayer();
        		return;
        	}
        	mPlayer.stop();
        	mPlayer.reset();
    	}
	}

    /**
     * Convert URL for Player according to station
     * 
     * @param url
     *            stream url of the current station
     * @return Correct url depending on project 
     */
    private String convertUrl(String url){
    	// Null in gives null out, which makes startPlayback return early.
    	if (url == null) {
        	DebugLog.e(TAG, "convertUrl: stationurl = null");
    		return null;
    	} else if(url.startsWith("file://")) {
    		return url.substring(7);
    	}
        StringBuilder stationUrlBuilder = new StringBuilder(url);

        try {
            
            UrlBuilder ub = UrlBuilder.getInstance();
            // A "?" is added only when the URL has none, so the appended quality and connection
            // strings follow an existing query otherwise.
            if (stationUrlBuilder.indexOf("?") == -1) {
            	stationUrlBuilder.append("?");
            }
            stationUrlBuilder.append(ub.getStreamQuality(this));
            stationUrlBuilder.append(ub.getConnectionType(this));
            
    		String leftWord = "ex45v=";
    		String rightWord = "&id";

    		int startIndex,endIndex;
    		// Example: for "...?ex45v=&id=5", startIndex points just past "ex45v=" and endIndex to
    		// "&id" at the same spot, so the difference is 0 and the value is inserted there. With
    		// "ex45v=abc&id" the difference is 3 and the URL is returned as is. With neither
    		// marker, startIndex is 5 and endIndex is -1, which also returns the URL unchanged.
    		startIndex = stationUrlBuilder.indexOf(leftWord)+leftWord.length();
    		endIndex = stationUrlBuilder.indexOf(rightWord);
    		if (endIndex - startIndex != 0) { // if has mac, return organic url
    			return stationUrlBuilder.toString();
    		} else { // insert mac value to url
    			StringBuilder sb = new StringBuilder(stationUrlBuilder.toString());
    			// setRequestParameters is called before getMacValue on this path.
    			ub.setRequestParameters(this);
    			sb.insert(startIndex, ub.getMacValue());
            	DebugLog.e(TAG, "Converted url: " + sb.toString());
    			return sb.toString();
    		}
            
        } catch (NullPointerException e) {
            e.printStackTrace();
        	DebugLog.e(TAG, "Exception "+e);
            // If a NullPointerException is raised, the URL built up to that point is returned
            // instead.
            return stationUrlBuilder.toString();
        }
    }

    
    /**
     * Stop playback and release the Player.
     */
    private void releasePlayer() {
    	DebugLog.e(TAG, "VTPlayer StopPlayback");
        if (mPlayer != null) {
        	 try {
        		  // stop() is skipped while buffering; any exception it throws is logged, and
        		  // release and the null reset still run in finally.
        		  if (mCurrentState != State.buffering) {
        			  mPlayer.stop();
        	      }
        	  } catch (Exception ex) {
        	      ex.printStackTrace();
        	     	DebugLog.e(TAG, "Stop in illegal state");
        	 } finally {
        		 mPlayer.release();
        		 mPlayer = null;
        	 }
        }
    }

    /**
     * Show text notification in the status bar according to current player state
     */
    private void notifyStatusBar() {
    	String message;
    	String statusMessage;
    	
    	// Playing, paused and buffering post the station's name with state-specific text; stopped
    	// and unableToPlay cancel the notification.
    	switch (mCurrentState) {
        case playing:
        	message =  getResources().getString(R.string.playing_status_bar_message_string);
        	statusMessage =  getResources().getString(R.string.playing_status_message_string);
            mNotification.notifyStatusBar(statusMessage, message, mStation.getName());
            break;
        case paused:
        	message =  getResources().getString(R.string.paused_status_bar_message_string);

        	statusMessage =  getResources().getString(R.string.paused_status_message_string);
            mNotification.notifyStatusBar(statusMessage, message, mStation.getName());
            break;
        case unableToPlay:
        	mNotification.cancelNotification();
        case stopped:
            mNotification.cancelNotification();
            break;
        case buffering:
        	message =  getResources().getString(R.string.buffering_status_message_string);
        	statusMessage =  getResources().getString(R.string.buffering_status_bar_message_string);
            mNotification.notifyStatusBar(statusMessage, message, mStation.getName());
        }
    }

    
    /**
     * Get current {@link Station} and all it's parameters and save to {@link Bundle} 
     * 
     * @return a Station which is currently playing
     */
    private Bundle getStationData() {
    	// Keys here must match those read in setStationData and by clients; booleans and strings
    	// are stored under distinct names.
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
    	
    	return bundle;
    }
    
    
    /**
     * Set all parameters of the current {@link Station} from the given {@link Bundle} 
     * 
     * @param bundle
     *            station parameters received from the client
     */
    private void setStationData(Bundle bundle) {
    	
    	// The class loader is set on the bundle before any value is read from it.
    	bundle.setClassLoader(getClassLoader());
    	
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
     * 
     * @return bundle with current player state
     */
    private Bundle getStateData(){
    	Bundle b = new Bundle();
    	// Key is the fully qualified name of State, value the constant's name, such as "playing".
    	b.putString(State.class.getName(), mCurrentState.name());
    	return b;
    }
    
    /**
     * Define audio focus on API level 8 or higher
     */
    private void setAudioFocusHelper() {
        // FROYO is API level 8; below it no helper is created and mAudioFocusHelper stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
            mAudioFocusHelper.requestFocus();
        } else {
            mAudioFocusHelper = null;
        }
    }


	/**
	 * Read-only view of the state that the messaging path also reports.
	 */
	public State getCurrentState() {
		return mCurrentState;
	}
}
