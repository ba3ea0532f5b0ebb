/*
 * Reads an InputStream in fixed-size chunks on its own thread and appends them to a DataQueue,
 * pausing while the queue holds at least the configured amount. It runs until setStopFlag is
 * called, the stream ends or a read throws IOException. It then marks the queue as finished so the
 * consumer can tell that no more data will arrive.
 */
package com.bralavio.vtp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

class StreamReaderThread extends Thread {
	private final static String TAG = "StreamReaderThread";

	private InputStream mInputStream;
	private DataQueue mOutputQueue;

	/**
	 * Checked only between chunks, so a blocking read delays stopping.
	 */
	private volatile boolean mStopFlag;

	private int mMaxQueueSize;

	private int mTooMuchDataTimeout;

	private int mChunkSize;

	public StreamReaderThread(InputStream istream, DataQueue outputQueue,
			int chunkSize, int maxQueueSize, int tooMuchDataTimeout) {
		mInputStream = istream;

		mOutputQueue = outputQueue;
		mMaxQueueSize = maxQueueSize;
		mChunkSize = chunkSize;
		mTooMuchDataTimeout = tooMuchDataTimeout;
	}

	public void setStopFlag() {
		mStopFlag = true;
	}

	@Override
	public void run() {
		try {
			boolean isEOF = false;
			// main stream reader loop
			while (!mStopFlag && !isEOF) {
				// wait if we have too much data already
				if (mOutputQueue.getAmount() >= mMaxQueueSize) {
					Log.d(TAG, "too much data in the output queue");
					try {
						// Polls by sleeping and checking again rather than being woken when the
						// consumer drains the queue; an interrupt is printed and ignored.
						Thread.sleep(mTooMuchDataTimeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// read another chunk for the queue
				byte[] newData = new byte[mChunkSize];
				int leftBytes = mChunkSize;
				int readOffset = 0;
				boolean isEOF2 = false;
				// Keeps reading until the chunk is full or the stream ends; a read returning 0
				// just loops again.
				while (!isEOF2 && leftBytes > 0) {
					int readBytes = mInputStream.read(newData, readOffset, leftBytes);
					if (readBytes == -1) {
						isEOF2 = true;
					} else if (readBytes > 0) {
						readOffset += readBytes;
						leftBytes -= readBytes;
					}
				}
				Log.d(TAG, "read bytes for chunk: " + readOffset);
				isEOF = isEOF2;
				// a partial chunk read before end-of-stream is still queued
				if (readOffset > 0)
					mOutputQueue.addData(readOffset, newData);
			}
		} catch (IOException e) {
			Log.e(TAG, "StreamReaderThread error: " + e);
		}

		// Reached after a stop request, the end of the stream or an IOException alike.
		mOutputQueue.setNoMoreDataFlag();
	}

}
