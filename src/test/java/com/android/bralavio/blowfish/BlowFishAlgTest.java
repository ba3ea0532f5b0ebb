/*
 * Checks BlowFishAlg against a fixed key, IV and cipher text, and checks that zero padding is
 * added and removed.
 */
package com.android.bralavio.blowfish;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlowFishAlgTest {

    private static final String KEY = "0123456789ABCDEFF0E1D2C3B4A59687";
    private static final String IV = "FEDCBA9876543210";

    @Test
    public void meetsThePublishedCbcVectorAndDecodesItBack() throws Exception {
        String cipher = "6B77B4D63006DEE605B156E27403979358DEB9E7154616D959F1652BD5FF92CC";
        // The 28-byte text pads to 32 bytes, four blocks, hence 64 hex digits.
        assertEquals(cipher, BlowFishAlg.encodeBlowfish(KEY, IV, "7654321 Now is the time for "));
        assertEquals("7654321 Now is the time for ", BlowFishAlg.decodeBlowfish(KEY, IV, cipher));
    }

    @Test
    public void padsTheLastBlockWithZerosAndDropsThemOnDecoding() throws Exception {
        String cipher = BlowFishAlg.encodeBlowfish(KEY, IV, "abc");
        // 3 bytes pad to one 8-byte block, which is 16 hex digits.
        assertEquals(16, cipher.length());
        assertEquals("abc", BlowFishAlg.decodeBlowfish(KEY, IV, cipher));
    }
}
