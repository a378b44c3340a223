package id.co.raltatec.android.common;

public final class stdc {
	
	private stdc() { }
	
	/**
	 * @brief
	 * Sets buffer to a specified character.
	 * 
	 * @param src
	 * Destination object.
	 * 
	 * @param c
	 * Character to set.
	 * 
	 * @param length
	 * Number of characters.
	 * 
	 * @return
	 * 'src' with new values.
	 */
	public static byte[] memset(byte[] src, int c, int length) {
		// Sets only the first length elements; a length of zero or less leaves src unchanged. The
		// cast keeps the low 8 bits of c, so 0x1FF stores 0xFF.
		for(int i = 0; i < length; i++)
			src[i] = (byte)c;
		return src;
	}
	
	/**
	 * @brief
	 * Wide string variant.<br>
	 * Sets buffer to a specified character.
	 * 
	 * @param src
	 * Destination object.
	 * 
	 * @param c
	 * Character to set.
	 * 
	 * @param length
	 * Number of characters.
	 * 
	 * @return
	 * 'src' with new values.
	 */
	public static char[] wmemset(char[] src, int c, int length) {
		// The cast keeps the low 16 bits of c. The length must not exceed src.length.
		for(int i = 0; i < length; i++)
			src[i] = (char)c;
		return src;
	}
	
	/**
	 * @brief
	 * Copies a buffer to another.
	 * 
	 * @param dest
	 * Destination to copy to.
	 * 
	 * @param src
	 * Source to copy from.
	 * 
	 * @param count
	 * Number of bytes to copy.
	 * 
	 * @return
	 * 'dest'.
	 */
	public static byte[] memcpy(byte[] dest, final byte[] src, int count) {
		// Copies forward, one element at a time. The count must not exceed the length of either
		// array.
		for(int i = 0; i < count; i++)
			dest[i] = src[i];
		return dest;
	}
	
	/**
	 * @brief
	 * Wide string variant.<br>
	 * Copies a buffer to another.
	 * 
	 * @param dest
	 * Destination to copy to.
	 * 
	 * @param src
	 * Source to copy from.
	 * 
	 * @param count
	 * Number of characters to copy.
	 * 
	 * @return
	 * 'dest'.
	 */
	public static char[] wmemcpy(char[] dest, final char[] src, int count) {
		for(int i = 0; i < count; i++)
			dest[i] = src[i];
		return dest;
	}
	
}
