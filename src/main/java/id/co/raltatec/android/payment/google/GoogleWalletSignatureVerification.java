/*
 * Checks that a purchase's signed data was signed with the app's RSA key. verify rejects missing
 * input, builds the public key from its Base64 X.509 form with generatePublicKey, and checks a
 * SHA1withRSA signature with verifySignedData. Every rejection, including caught exceptions, ends
 * as false rather than a thrown error.
 */
package id.co.raltatec.android.payment.google;

import android.util.Base64;

import id.co.raltatec.android.common.NLog;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class GoogleWalletSignatureVerification {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String TAG = "GoogleWalletSignatureVerification";
    
    /**
     * Only null signed data is rejected up front, so an empty string is still checked. A null or
     * empty signature fails before any key work.
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) {
        if (signedData == null) {
            return false;
        }
        if ((signature != null) && (signature.length() > 0)) {
            NLog.d(TAG, String.format("Verifying signature %s for %s...", new Object[]{signature,signedData}));

            String base64PublicKey2 = base64PublicKey;
            PublicKey key = generatePublicKey(base64PublicKey2);
            if (key == null) {
            	NLog.e(TAG, "The public key is invalid.");
                return false;
            }
            if (!verifySignedData(key, signedData, signature)) {
                NLog.d(TAG, "Signature verification failed.");
                return false;
            }
        } else {
            // Data without a signature cannot be verified
            NLog.d(TAG, "The signature is null or empty.");
            return false;
        }
        NLog.d(TAG, "Signature verification succeeded");
        return true;
    }
    
    /**
     * Decodes with Base64 flags 0 (DEFAULT) and expects an X.509 SubjectPublicKeyInfo encoding. An
     * unknown algorithm or a malformed key spec is logged and returns null, which verify treats as
     * an invalid key.
     */
    public static PublicKey generatePublicKey(String base64PublicKey) {
        PublicKey publicKey = null;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, 0);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
        	NLog.e(TAG, e.getMessage(), e);
            return publicKey;
        } catch (InvalidKeySpecException e2) {
        	NLog.e(TAG, e2.getMessage(), e2);
            return publicKey;
        }
    }
    
    /**
     * The data bytes come from getBytes() in the platform default charset, so they must match the
     * bytes that were signed; the signature is Base64-decoded before the check. Any algorithm, key
     * or signature exception is logged and returns false.
     */
    public static boolean verifySignedData(PublicKey publicKey, String signedData, String signature) {
        try {
            java.security.Signature sig = java.security.Signature.getInstance(
            		SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature, 0))) {
                return true;
            }
            return false;
        } catch (NoSuchAlgorithmException e) {
        	NLog.e(TAG, e.getMessage(), e);
            return false;
        } catch (InvalidKeyException e2) {
        	NLog.e(TAG, e2.getMessage(), e2);
            return false;
        } catch (SignatureException e3) {
        	NLog.e(TAG, e3.getMessage(), e3);
            return false;
        }
    }

}
