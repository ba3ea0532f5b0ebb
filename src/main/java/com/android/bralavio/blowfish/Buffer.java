/*
 * Copies count bytes from src into dst at the given offsets, trimming the count so reading stops
 * at the end of src.
 */
package com.android.bralavio.blowfish;

class Buffer {
    
    public static void blockCopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int count) {
        if(srcOffset > src.length) {
            return; 
        }
        
        // For example, with src length 10, srcOffset 8 and count 5, count becomes 2, so only
        // src[8] and src[9] are copied.
        if(srcOffset + count > src.length){
            count = src.length - srcOffset;
        }
        
        for(int i = srcOffset; i < srcOffset + count; i++) {
            dst[dstOffset + i - srcOffset] = src[i];
        }
    }
}
