package com.android.bralavio.utils;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.android.bralavio.service.PlaybackBaseService;

/**
 * Manages audio focus.
 * 
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private static final String TAG = "AudioFocusHelper";
	
	private PlaybackBaseService mPlaybackService;

	private AudioManager mAudioManager;

	public AudioFocusHelper(Context ctx, PlaybackBaseService playbackService) {
		mPlaybackService = playbackService;
		mAudioManager = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean requestFocus() {
		// Asks for permanent focus on the music stream. Later changes arrive in
		// onAudioFocusChange.
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN))
			return true;
		else
			return false;
	}

	public boolean abandonFocus() {
		if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
				.abandonAudioFocus(this))
			return true;
		else
			return false;
	}

	/**
	 * Called on the listener to notify it the audio focus for this listener has
	 * been changed. The focusChange value indicates whether the focus was
	 * gained, whether the focus was lost, and whether that loss is transient,
	 * or whether the new focus holder will hold it for an unknown amount of
	 * time.
	 * 
	 * @param focusChange
	 *            the type of focus change.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			Log.v(TAG, "onAudioFocusChange : AUDIOFOCUS_GAIN");
			// Resumes only from paused, i.e. after a transient loss. After a permanent loss
			// playback stays stopped.
			if (mPlaybackService.getCurrentState() == PlaybackBaseService.State.paused) {
				mPlaybackService.play();
			}
			if (mPlaybackService.getPlayer() != null) {
				// Restores full volume in case a duck lowered it to 0.1.
				mPlaybackService.getPlayer().setVolume(1.0f, 1.0f);
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			Log.v(TAG, "onAudioFocusChange : AUDIOFOCUS_LOSS");
			// Stops rather than pauses, so a later gain does not resume.
			mPlaybackService.stop();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Log.v(TAG, "onAudioFocusChange : AUDIOFOCUS_LOSS_TRANSIENT");
			// Pauses only when playing, which makes the paused-to-play resume on gain apply only
			// to playback this paused.
			if (mPlaybackService.getCurrentState() == PlaybackBaseService.State.playing) {
				mPlaybackService.pause();
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Log.v(TAG, "onAudioFocusChange : AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			if (mPlaybackService.getCurrentState() == PlaybackBaseService.State.playing) {
				// Ducks to 10% volume, restored to 1.0 on gain.
				mPlaybackService.getPlayer().setVolume(0.1f, 0.1f);
			}
			break;
		}
	}
}
