/*
 * Checks both byte-swap overloads of WaveHeader on zero, all-ones and values whose high or low
 * byte is 0xff, where sign extension could leak into the result.
 */
package com.bralavio.vtp;

import junit.framework.TestCase;

public class TestWaveHeader extends TestCase {

	public TestWaveHeader() {
	}

	public void testEndiannesChange4() {
		assertTrue(WaveHeader.convertBigEndianToLittle(0) == 0);
		assertTrue(WaveHeader.convertBigEndianToLittle(-1) == -1);
		assertTrue(WaveHeader.convertBigEndianToLittle(0x01020304) == 0x04030201);
		assertTrue(WaveHeader.convertBigEndianToLittle(0x010203ff) == 0xff030201);
		assertTrue(WaveHeader.convertBigEndianToLittle(0xff020304) == 0x040302ff);
	}

	public void testEndiannesChange2() {
		assertTrue(WaveHeader.convertBigEndianToLittle((short)0) == 0);
		assertTrue(WaveHeader.convertBigEndianToLittle((short)-1) == -1);
		assertTrue(WaveHeader.convertBigEndianToLittle((short)0x0104) == 0x0401);
		// The cast is needed because the int literal 0xff01 is positive and would never equal the
		// negative short the swap returns.
		assertTrue(WaveHeader.convertBigEndianToLittle((short)0x01ff) == (short)0xff01);
		assertTrue(WaveHeader.convertBigEndianToLittle((short)0xff04) == 0x04ff);
	}
}
