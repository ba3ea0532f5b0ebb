/*
 * Polls the now-playing song for the station of a bound playback service every 30 seconds while it
 * plays, and reports the station name and song to a listener. start stores the binder and runs the
 * first poll at once. Each poll builds a new LastPlayedSongLoader, which answers through
 * onSongLoaded, and stop cancels the pending poll and detaches the latest loader. Null results are
 * retried up to three times before one is reported.
 */
package com.android.bralavio.utils;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.bralavio.data.SongItem;
import com.android.bralavio.service.PlaybackBaseService;
import com.android.bralavio.service.PlaybackBaseServiceBinder;

public class SongInfoHelper implements Runnable, LastPlayedSongLoader.OnSongLoadedListener {

    private static final String TAG = "SongInfoHelper";

    /**
     * Milliseconds between polls: 30000 is 30 seconds.
     */
    private static final int SONG_INFO_UPDATE_DELAY = 30000;

    private Handler mHandler = new Handler();

    private PlaybackBaseServiceBinder mPlayer;

    private Activity mContext;

    private LastPlayedSongLoader mSongLoader;

    /**
     * Count of consecutive null results, reset to 0 once a result is reported to the listener.
     */
    private int mAttempt = 0;

    private SongItem currentSongItem;
    
    private SongInfoListener songInfoPlaerListener;
    
    public SongInfoHelper(Activity context, SongInfoListener songInfoPlaerListener){
    	this.mContext = context;
    	this.songInfoPlaerListener = songInfoPlaerListener;
    }

    public void start(PlaybackBaseServiceBinder player) {
        mPlayer = player;
        run();
    }

    public void stop() {
        mHandler.removeCallbacks(this);
        if (mSongLoader != null) {
            mSongLoader.detachListener();
        }
        // Clearing the binder makes any later run or onSongLoaded call report nothing.
        mPlayer = null;
    }

    @Override
    public void run() {
        if (mPlayer != null) {
            if (isPlaying()) {
                // Removing first keeps only one pending poll, so a retry from onSongLoaded does
                // not start a second 30-second chain.
                mHandler.removeCallbacks(this);
                // Until a song has been received, each poll reports the station name with a null
                // song.
                if (currentSongItem == null) {
                	songInfoPlaerListener.onSongLoaded(mPlayer.getStation().getName(), null);
                }
                String stationId = mPlayer.getStation().getStationId();
                Log.e("mSongInfoHelper", "msg " + stationId);
                if (stationId != null) {
                    mSongLoader = new LastPlayedSongLoader(mContext.getApplicationContext(), this,
                            stationId);
                }
                mHandler.postDelayed(this, SONG_INFO_UPDATE_DELAY);
            } else {
                mHandler.removeCallbacks(this);
                songInfoPlaerListener.onSongLoaded(mPlayer.getStation().getName(), null);
            }
        }
    }

    @Override
    public void onSongLoaded(SongItem songItem) {
        Log.i(TAG, "onSongLoaded()  songItem: " + songItem);
        currentSongItem = songItem;
        if (songItem != null) {
            // Cuts the song text at this marker. For example, Title","image":... becomes Title; a
            // marker at index 0, or no marker, leaves the text unchanged.
            int indexEndOfSong = songItem.getSong().indexOf("\",\"image\":");
            if (indexEndOfSong > 0) {
                songItem.setSong(songItem.getSong().substring(0, indexEndOfSong));
            }
        }
        // With 0, 1 or 2 earlier failures, a null triggers another poll at once. The fourth null
        // in a row is reported as null and resets the count.
        if (songItem == null && mAttempt < 3) {
            mAttempt++;
            run();
        } else {
            mAttempt = 0;
            if (mPlayer != null) {
                if (isPlaying()) {
                    // update UI for Song info
                	songInfoPlaerListener.onSongLoaded(mPlayer.getStation().getName(), songItem);
                } else {
                	songInfoPlaerListener.onSongLoaded(mPlayer.getStation().getName(), null);
                }
            }
        }
    }
    
    public interface SongInfoListener {
        void onSongLoaded(String stationName, SongItem nowPlayingSong);
    }

    private boolean isPlaying() {
        PlaybackBaseService.State state = mPlayer.getCurrentState();
        // Any state other than paused, stopped and unableToPlay counts as playing.
        if (mPlayer != null && state != PlaybackBaseService.State.paused
                && state != PlaybackBaseService.State.stopped
                && state != PlaybackBaseService.State.unableToPlay) {
            return true;
        }
        return false;
    }
}
