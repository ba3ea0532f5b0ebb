/*
 * Encrypts and decrypts text with Blowfish in CBC mode without cipher padding. encodeBlowfish
 * zero-fills the UTF-8 bytes to whole blocks itself, and decodeBlowfish strips trailing zero bytes
 * after decrypting. Both get a fresh Cipher from cipher() on each call, so calls share no state.
 */
package com.android.bralavio.blowfish;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode as the server expects it: key and IV given as hex strings, the text
 * zero-padded to whole 8-byte blocks, the cipher text written as upper-case hex.
 */
public class BlowFishAlg {

    private static final int BLOCK_SIZE = 8;

    public static String encodeBlowfish(String key, String iv, String text) throws Exception {
        byte[] plain = text.getBytes("UTF-8");
        // Rounds up to a multiple of 8: 3 bytes give (3+7)/8*8 = 8, 8 bytes give 8, and 0 bytes
        // give 0. The new array is zero-filled, so the bytes past the text are the padding.
        byte[] padded = new byte[(plain.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE];
        Buffer.blockCopy(plain, 0, padded, 0, plain.length);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(padded);
        return Array.byteArrayToString(encrypted).toUpperCase(Locale.ROOT);
    }

    public static String decodeBlowfish(String key, String iv, String text) throws Exception {
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Array.HexToByte(text));
        int length = decrypted.length;
        // Drops every trailing zero byte, so zero bytes that ended the original text are dropped
        // along with the padding.
        while (length > 0 && decrypted[length - 1] == 0) {
            length--;
        }
        return new String(decrypted, 0, length, "UTF-8");
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(Array.HexToByte(key), "Blowfish"),
                new IvParameterSpec(Array.HexToByte(iv)));
        return cipher;
    }
}
