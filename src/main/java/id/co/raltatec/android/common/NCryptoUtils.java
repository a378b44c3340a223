package id.co.raltatec.android.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cryptography and checksum tools provider.
 */
public final class NCryptoUtils {
	private NCryptoUtils() {

	}

	/**
	 * Generic method is used for building MD5 digest
	 *
	 * @param aPlainText - the string for md5 processing
	 * @return The md5 hash for a given string. The md5 hash is 32 hexadecimal digits.<br>
	 * @throws NoSuchAlgorithmException if MD5 algorithm is not available <br>
	 * @throws NullPointerException if the input is null <br>
	 */
	public static String Md5L(final String aPlainText) throws NoSuchAlgorithmException, NullPointerException {
		
		if (aPlainText == null) {
			throw new NullPointerException("aPlainText is null");
		}
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw e;
		}
		
		try {
			// getBytes() uses the platform default charset, so non-ASCII text only hashes the same
			// where that charset is the same.
			md.update(aPlainText.getBytes());
		} catch (NullPointerException e) {
			throw e;
		}
		
		final byte dataMd5[] = md.digest();
	
		// Convert the digest bytes into a lowercase hex string.
	
		StringBuffer lResult = new StringBuffer();
		
		for (int i = 0; i < dataMd5.length; ++i) {
	
			// The mask maps the signed byte to 0..255, so byte -1 gives "ff" rather than
			// "ffffffff". Values below 16 give one digit and are padded below.
			final String hexByte = Integer.toHexString(dataMd5[i] & 0xff);
	
			// Pad single-digit values with a leading zero.
	
			if (hexByte.length() == 1) {
				lResult.append('0');
			}
			
			lResult.append(hexByte);
		}
		return lResult.toString();
	} // end of Md5L

	/**
	 * Generic method is used for building MD5 digest silently
	 *
	 * @param aPlainText
	 * @return The md5 hash for a given string. The md5 hash is 32 hexadecimal digits.<br>
	 * <p>
	 * All exceptions are caught from Md5L() and null is returned
	 */
	public static String Md5(final String aPlainText) {
		String result = null;
		
		try {
			// Null input or a missing MD5 provider gives null here instead of an exception.
			result = Md5L(aPlainText);
		} catch (Exception ex) {
			result = null;
		}
		
		return result;
	}
	
} // end of class
