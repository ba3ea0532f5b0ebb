/*
 * Exercises DataQueue by adding prefixes of one ten-byte array and checking the total from
 * getAmount and the bytes each getData call leaves in a reused Chunk.
 */
package com.bralavio.vtp;

import junit.framework.TestCase;

public class TestDataQueue extends TestCase {

	public TestDataQueue() {
	}

	public void testBasics() {
		final byte[] data = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		final DataQueue queue = new DataQueue();

		// The amounts add up as 2, then 2+5 = 7, then 7+10 = 17.
		queue.addData(2, data);
		assertTrue(queue.getAmount() == 2);
		
		queue.addData(5, data);
		assertTrue(queue.getAmount() == 7);

		queue.addData(10, data);
		assertTrue(queue.getAmount() == 17);
	}
	
	public void testGettingData() {
		final byte[] data = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		final DataQueue queue = new DataQueue();
	
		queue.addData(2, data);
		queue.addData(5, data);
		queue.addData(10, data);
		assertTrue(queue.getAmount() == 17);
		
		final DataQueue.Chunk chunk = new DataQueue.Chunk();
		assertTrue(queue.getData(2, chunk));
		assertTrue(chunk.mAmount == 2);
		assertTrue(chunk.mData[0] == 0);
		assertTrue(chunk.mData[1] == 1);
		assertTrue(queue.getAmount() == 15);

		assertTrue(queue.getData(2, chunk));
		assertTrue(chunk.mAmount == 2);
		assertTrue(chunk.mData[0] == 0);
		assertTrue(chunk.mData[1] == 1);
		assertTrue(queue.getAmount() == 13);
	
		// Bytes 2 and 3 come from the middle of the five-byte block, so they sit at mOffset rather
		// than index 0.
		assertTrue(queue.getData(2, chunk));
		assertTrue(chunk.getAvailDataSize() == 2);
		assertTrue(chunk.mData[chunk.mOffset] == 2);
		assertTrue(chunk.mData[chunk.mOffset + 1] == 3);
		assertTrue(queue.getAmount() == 11);

		// Eleven bytes cover the last byte (4) of the five-byte block plus all ten of the next, so
		// 0 at mOffset + 1 shows the read crossed blocks and emptied the queue.
		assertTrue(queue.getData(11, chunk));
		assertTrue(chunk.mAmount == 11);
		assertTrue(chunk.mData[chunk.mOffset] == 4);
		assertTrue(chunk.mData[chunk.mOffset + 1] == 0);
		assertTrue(queue.getAmount() == 0);

		// Two reads from the front of one chunk: the second starts at the chunk's offset and
		// holds as many bytes as asked.
		queue.addData(10, data);
		assertTrue(queue.getData(3, chunk));
		assertTrue(queue.getData(3, chunk));
		assertTrue(chunk.getAvailDataSize() == 3);
		assertTrue(chunk.mData[chunk.mOffset] == 3);
		assertTrue(queue.getAmount() == 4);
	}
}
