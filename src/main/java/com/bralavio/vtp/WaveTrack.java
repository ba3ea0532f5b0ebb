/*
 * Builds a streaming music AudioTrack from a parsed WAVE header, accepting only 16-bit mono or
 * stereo PCM at a sample rate above 0 and below 512 * 1024. The static check methods each validate
 * one header field and map it to a platform value, throwing FormatNotSupported otherwise. The
 * constructor calls them inside its super call, so a rejected header fails before any track is
 * built. The track's buffer is ten times the platform minimum, and that minimum is kept as the
 * chunk size the playing thread writes.
 */
package com.bralavio.vtp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/*
 * 
 * AudioTrack configured from a WAVE header.
 * 
 */

class WaveTrack extends AudioTrack
{
	public static class FormatNotSupported extends Exception
	{
		private static final long serialVersionUID = 1L;

		public FormatNotSupported( String error )
		{
			super( error );
		}
	}
	
	//
	private int mMinSize;
	
	private WaveHeader mHeader;
	
	//
	public WaveTrack( WaveHeader header ) throws FormatNotSupported
	{
		super( AudioManager.STREAM_MUSIC,
           		   checkSampleRate( header ),
                   checkNumberOfChannels( header ),
                   checkBitsPerSample( header ),
                   10 * checkMinBufferSize( header ),
                  AudioTrack.MODE_STREAM
        );
		
		// Computed a second time because super() must come first; a minimum of 4096 bytes gives a
		// 40960-byte buffer and 4096-byte writes.
		mMinSize = checkMinBufferSize( header );

		mHeader = header;
	}

	public int getMinSize()
	{
		return mMinSize;
	}
	
	public WaveHeader getHeader()
	{
		return mHeader;
	}
	
	static int checkSampleRate( WaveHeader header ) throws FormatNotSupported
	{
		// Zero, negative and any rate of 524288 Hz or more are rejected.
		if ( header.mFmtSampleRate <= 0 || header.mFmtSampleRate >= 512 * 1024 ) {
			throw new FormatNotSupported( String.format( "Sample rate %d (%h) is not supported", header.mFmtSampleRate, header.mFmtSampleRate ));
		}
		return header.mFmtSampleRate;
	}
	
	static int checkMinBufferSize( WaveHeader header ) throws FormatNotSupported
	{
		// The platform answers an error (below 0) for a format it cannot play, such as a sample
		// rate outside its range.
		int size = AudioTrack.getMinBufferSize( checkSampleRate( header ),
		                                        checkNumberOfChannels( header ),
		                                        checkBitsPerSample( header ));
		if ( size <= 0 ) {
			throw new FormatNotSupported( String.format( "Sample rate %d with %d channels is not supported", header.mFmtSampleRate, header.mFmtNumChannels ));
		}
		return size;
	}
	
	static int checkNumberOfChannels( WaveHeader header ) throws FormatNotSupported
	{
		// Only 1 or 2 channels map to an output mask; other counts reach the throw.
		switch ( header.mFmtNumChannels ) {
		case 1:
			return AudioFormat.CHANNEL_OUT_MONO;
		case 2:
			return AudioFormat.CHANNEL_OUT_STEREO;
		}
		throw new FormatNotSupported( String.format( "%d channels is not supported", header.mFmtNumChannels ));		
	}
	
	static int checkBitsPerSample( WaveHeader header ) throws FormatNotSupported
	{
		switch ( header.mFmtBitsPerSample ) {
		case 16:
			return AudioFormat.ENCODING_PCM_16BIT; 
		}
		throw new FormatNotSupported( String.format( "%d bits per sample is not supported", header.mFmtBitsPerSample ));
	}
}
