package com.android.bralavio.blowfish;

/**
 * This class contains array-processing utilities, similar to the ones in
 * .NET's Array class
 */

class Array {
    
    /**
     * Reverses the order of the elements in the entire one-dimensional
     * array
     *
     * @param input array to reverse
     */
    public static void reverse(byte[] input) {
        // Elements are swapped in place from both ends. The middle element of an odd-length array
        // stays put.
        for (int i = 0; i < (input.length / 2); i++) {
            byte temp = input[i];
            input[i] = input[input.length - 1 - i];
            input[input.length - 1 - i] = temp;
        }
    }
    
    /**
     * Converts a byte array to int, starting from a given offset
     *
     * @param input  byte array
     * @param offset offset from which to start the conversion process
     * @return int representation of the given byte array
     */
    public static int byteArrayToInt(byte[] input, int offset) {
        // Four bytes are read big-endian from offset. For example, 01 02 03 04 gives 0x01020304.
        int result = 0;
        for (int i = 0; i < 4; i++)
            result += (input[i + offset] & 0xFFL) << (8 * (3 - i));
        return result;
    }
    public static int byteArrayToIntN(byte[] input) {
    	 // The bytes are read as one hex number and only the low 32 bits are kept.
    	 String s = byteArrayToString(input);
         return (int)Long.parseLong( s, 16);
     }
    static String byteArrayToString(byte[] input) {
    	StringBuilder sb=new StringBuilder();
    	for(int i=0;i<input.length;i++){
    		// For a negative byte, %x gives two digits (-1 gives "ff"). Values below 0x10 give one
    		// digit, so a zero is padded in.
    		String strhex = String.format( "%x", input[i] );
    		if(strhex.length()==1)
    			sb.append("0");
    		sb.append(strhex);
    		}	
    	
    	return sb.toString();
    }


    public final static byte[] intToByteArray(long n) {
        // Only the low 32 bits of n are used, and leading zero bytes are dropped. For example,
        // 0x1234 gives {0x12, 0x34}, and 5 gives "05", which is {0x05}.
        String s  = Integer.toHexString((int)n);
	if ((s.length() % 2) != 0){
            s = "0" + s;
        }
        return HexToByte(s);
    }

    static byte[] HexToByte(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < s.length() - 1; ) {
            byte b0 = GetHex(s.charAt(i));
            byte b1 = GetHex(s.charAt(i + 1));
            byte value = (byte)(b0 * 16 + b1);
            b[i / 2] = value;
            i += 2;
        }
        return b;
    }

    /**
     * Characters that are not hex digits count as 0.
     */
    private static byte GetHex(char c) {
        if ((c <= '9') && (c >= '0')) {
            return (byte)(c - '0');
        }
        if ((c <= 'z') && (c >= 'a')) {
            return (byte)(c - 'a' + 10);
        }
        if ((c <= 'Z') && (c >= 'A')) {
            return (byte)(c - 'A' + 10);
        }
        return (byte)0;
    }
}
