/*
 * Parses the leading fields of a RIFF/WAVE header from a byte stream and checks that it describes
 * 16-bit PCM. DataInputStream reads every value big-endian, so the constructor byte-swaps the
 * little-endian numeric fields. The four tag fields are kept as read and compared with constants
 * built big-endian from their characters.
 */
package com.bralavio.vtp;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class WaveHeader {
	/**
	 * Packs four byte values into one int with i1 as the high byte, the same order readInt gives,
	 * so 'R','I','F','F' yields 0x52494646.
	 */
	static int buildFourCharsBigEndian(int i1, int i2, int i3, int i4) {
		return (i1 << 24) | (i2 << 16) | (i3 << 8) | i4;
	}
	static int buildFourCharsBigEndian(char i1, char i2, char i3, char i4) {
		return buildFourCharsBigEndian((int)i1, (int)i2, (int)i3, (int)i4);
	}
	static int convertBigEndianToLittle(int fourBytesIntegerBigEndian) {
		int bbe = fourBytesIntegerBigEndian;
		// The arithmetic shift copies the sign bit, so a high byte of 0xff gives -1; adding 256
		// and masking with 0xff restores 255, turning 0xff020304 into 0x040302ff.
		int bba = (((bbe & 0xff000000) >> 24) + 256) & 0xff;
		int bbb = (bbe & 0x00ff0000) >> 16;
		int bbc = (bbe & 0x0000ff00) >> 8;
		int bbd = (bbe & 0x000000ff);

		return (bbd << 24) | (bbc << 16) | (bbb << 8) | bba;
	}

	static short convertBigEndianToLittle(short twoBytesIntegerBigEndian) {
		short bbe = twoBytesIntegerBigEndian;
		// bbe widens to int with sign extension, but the 0xff00 mask keeps only the high byte, so
		// 0x01ff swaps cleanly to 0xff01, a negative short.
		short bba = (short)((bbe & 0xff00) >> 8);
		short bbb = (short)(bbe & 0x00ff);

		return (short)((bbb << 8) | bba);
	}

	public WaveHeader(ByteArrayInputStream is) throws IOException {
		// Reads 36 bytes in total; a shorter stream makes readInt or readShort throw EOFException.
		DataInputStream dis = new DataInputStream(is);
		mFormat				= dis.readInt();
		mSize				= convertBigEndianToLittle(dis.readInt());
		mWave				= dis.readInt();
		mFmt				= dis.readInt();
		mFmtChunkSize   	= convertBigEndianToLittle(dis.readInt());
		mFmtAudioFormat 	= convertBigEndianToLittle(dis.readShort());
		mFmtNumChannels 	= convertBigEndianToLittle(dis.readShort());
		mFmtSampleRate  	= convertBigEndianToLittle(dis.readInt());
		mFmtByteRate    	= convertBigEndianToLittle(dis.readInt());
		mFmtBlockAlign  	= convertBigEndianToLittle(dis.readShort());
		mFmtBitsPerSample  	= convertBigEndianToLittle(dis.readShort());
   }

	/**
	 * Only the three tags, audio format 1 and 16 bits per sample are checked; channels, rates and
	 * sizes are not.
	 */
	public boolean isCorrectLPCM() {
			if (mFormat != RIFF
				|| mWave != WAVE
				|| mFmt != FMT_
				|| mFmtBitsPerSample != 16
				|| mFmtAudioFormat != 1
			)
				{ return false; }
			return true;
	}

	public void dump() {
			// Each tag is logged beside its expected constant so a mismatch shows in the log.
			Log.d(TAG, "header riff: " + mFormat);
			Log.d(TAG, "header riff: " + RIFF);
			Log.d(TAG, "header:      " + isCorrectLPCM());
			Log.d(TAG, "header:      " + mSize);
			Log.d(TAG, "header wave: " + mWave);
			Log.d(TAG, "header wave: " + WAVE);
			Log.d(TAG, "header fmt:  " + mFmt);
			Log.d(TAG, "header fmt:  " + FMT_);
			Log.d(TAG, "header chunk size:          " + mFmtChunkSize);
			Log.d(TAG, "header audio format:        " + mFmtAudioFormat);
			Log.d(TAG, "header num channels:        " + mFmtNumChannels);
			Log.d(TAG, "header sample rate:         " + mFmtSampleRate);
			Log.d(TAG, "header byte rate:           " + mFmtByteRate);
			Log.d(TAG, "header block align:         " + mFmtBlockAlign);
			Log.d(TAG, "header bits per sample:     " + mFmtBitsPerSample);
		}

public static final int RIFF = buildFourCharsBigEndian('R', 'I', 'F', 'F');
public static final int WAVE = buildFourCharsBigEndian('W', 'A', 'V', 'E');
public static final int FMT_ = buildFourCharsBigEndian('f', 'm', 't', ' ');
public static final int DATA = buildFourCharsBigEndian('d', 'a', 't', 'a');
public static final int FACT = buildFourCharsBigEndian('f', 'a', 'c', 't');

// standard size of header that prceeds raw wav data
public static int STD_HEADER_SIZE = 44;

	int mFormat;       // RIFF
	int mSize;
	int mWave;           // WAVE
	int mFmt;            // fmt_
	int mFmtChunkSize;
	short mFmtAudioFormat;
	short mFmtNumChannels;
	int mFmtSampleRate;
	int mFmtByteRate;
	int mFmtBlockAlign;
	int mFmtBitsPerSample;

	private static final String TAG = "WaveHeader";
}
