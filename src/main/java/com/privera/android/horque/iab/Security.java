package com.privera.android.horque.iab;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase against the app's public key (base64 X.509 RSA key,
 * SHA1withRSA signatures). Without a key, data or signature nothing can be checked, so the check
 * fails.
 */
class Security {

	private static final String TAG = "IabHelper/Security";

	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: key, data or signature missing.");
			return false;
		}
		try {
			// Malformed base64 throws. The catch below turns that into a failed check.
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			// The key must be a DER-encoded X.509 SubjectPublicKeyInfo once decoded.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The data's UTF-8 bytes must match the bytes the store signed.
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e(TAG, "Purchase verification failed: signature does not match.");
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
