/* Stand-in for the Mimopay payment SDK's merchant key lookup (not served by any registry). The
 * stand-in gateway takes the merchant's key as it is given: nothing is decoded. */
package com.mimopay.merchant;

public class Merchant {
	public static String get(boolean aIsStaging, String aEncryptedKey) {
		return aEncryptedKey;
	}
}
