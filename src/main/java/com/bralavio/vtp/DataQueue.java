/*
 * Holds byte chunks in first-in, first-out order and hands them back in pieces of exactly the
 * requested size, with addData and getData serialized on the queue's own monitor. A producer
 * appends whole chunks, and when a byte cap is set the oldest chunks are dropped to stay within
 * it. getData either slices the first chunk in place, sharing its array, or copies across several
 * chunks into a new array. A separate volatile flag records that the producer has finished.
 */
package com.bralavio.vtp;

import java.util.ArrayList;

public class DataQueue {
	private final static String TAG = "DataQueue";

	/**
	 * A window [mOffset, mAmount) into mData; available bytes are mAmount - mOffset, and free
	 * space is what lies after mAmount.
	 */
	public static class Chunk {
		int mAmount;
		int mOffset;
		byte[] mData;
		
		public Chunk() {
		}
		
		public Chunk(int amount, byte data[]) {
			mAmount = amount;
			mData = data;
		}
		
		void duplicate(Chunk other) {
			mAmount = other.mAmount;
			mOffset = other.mOffset;
			mData = other.mData;
		}
		
		int getFreeSpace() {
			return mData.length - mAmount;
		}
		
		int getAvailDataSize() {
			return mAmount - mOffset;
		}
		
		// copies from other chunk to this chunk
		// return the number of the bytes really copied
		int copyFrom(Chunk other, int count) {
			int free_space = getFreeSpace();
			// The count is bounded by three limits, e.g. free 10, source 20 available and count 15
			// gives 10. The source offset is left unchanged; getData advances it.
			int ret = Math.min(free_space, other.getAvailDataSize());
			ret = Math.min(ret, count);
			int dst_pos = this.mAmount;
			int src_pos = other.mOffset;
			for(int i = 0; i < ret; ++i) {
				mData[dst_pos++] = other.mData[src_pos++];
			}
			mAmount += ret;
			return ret;
		}
	}

	ArrayList<Chunk> mData;
	private volatile boolean mNoMoreData;
	private int mBufferSize;
	private int mTotalAmount;
	
	public DataQueue() {
		mData = new ArrayList<Chunk>();
		resetBufferSize();
	}

	int getAmount() {
		return mTotalAmount;
	}
	
	void addData(int size, byte[] data) {
		if(size <= 0)
			return;
		synchronized(this) {
			mData.add(new Chunk(size, data));
			mTotalAmount += size;

			// Trimming drops whole chunks, oldest first; e.g. with a cap of 100 and chunks of 60
			// and 50 queued, the 60 chunk is dropped, leaving 50.
			while(mTotalAmount > mBufferSize)
			{
				Chunk oldestChunk = mData.get(0);
				mData.remove(0);
				mTotalAmount -= oldestChunk.getAvailDataSize();
			}
		}
	}

	boolean getData(int size, Chunk outputChunk) {
		synchronized(this) {
			int amount = getAmount();
			// With fewer than size bytes queued, this returns false and leaves outputChunk
			// untouched.
			if(amount < size)
				return false;

			Chunk firstChunk = mData.get(0);
			if(firstChunk.getAvailDataSize() > size) {
				//выходной чанк будет ссылаться на поток а входной меняет свой offset
				outputChunk.duplicate(firstChunk);
				// E.g. first chunk window [10,100) and size 30: the output sees [10,40) of the
				// same array and the queue keeps [40,100), so writes to that array are seen by
				// both.
				outputChunk.mAmount = outputChunk.mOffset + size;
				firstChunk.mOffset += size;
				mTotalAmount -= size;
			} else if(firstChunk.getAvailDataSize() == size) {
				mData.remove(0);
				// остаток входного чанка более не нужен, а выходной будет ссылаться на данные целиком
				outputChunk.duplicate(firstChunk);
				mTotalAmount -= size;
			} else {
				//данных из первого чанка не хватает, копируем их во вновь созданный выходной чанк
				outputChunk.mAmount = outputChunk.mOffset = 0;
				outputChunk.mData = new byte[size];
				firstChunk = null;
				int sizeLeft = size;
				// The output's free space always equals sizeLeft, so each copy returns needBytes;
				// e.g. size 100 over chunks of 60 and 70 removes the first chunk and leaves 30
				// bytes in the second.
				do {
					Chunk chunk = mData.get(0);
					int chunkDataSize = chunk.getAvailDataSize();
					int needBytes = Math.min(sizeLeft, chunkDataSize);
					
					int actuallyCopied = outputChunk.copyFrom(chunk, needBytes);
					if(actuallyCopied == chunkDataSize) {
						mData.remove(0);
					} else {
						chunk.mOffset += actuallyCopied;
					}
					sizeLeft -= actuallyCopied;
					mTotalAmount -= actuallyCopied;
				} while(sizeLeft > 0);
			}
			return true;
		}		
	}
	
	void setNoMoreDataFlag() {
		mNoMoreData = true;
	}
	
	public boolean hasAvailableData() {
		// Reports only whether the producer has finished, not whether chunks remain queued.
		return !mNoMoreData;
	}
	
	void setBufferSize(int size) {
		// The new cap is applied only on the next addData.
		mBufferSize = size;
	}

	void resetBufferSize() {
		// An int total cannot exceed this value, so trimming is turned off.
		mBufferSize = Integer.MAX_VALUE;
	}
}
