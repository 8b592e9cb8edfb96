package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Holds the app's keys: the accounts of KeyStore and the data security key that encode and
 * decode use.
 */
public class DataProtectionKeyProvider {
	/** Account of the data security key; KeyKeeper lets no caller set or read it. */
	static final String DATA_KEY_ACCOUNT = "datakey";

	private static DataProtectionKeyProvider instance;

	private DataProtectionKeyProvider() {
	}

	/**
	 * cordova is only checked on the first call. Later calls return the instance whatever they
	 * pass.
	 */
	public static synchronized DataProtectionKeyProvider GetInstance(CordovaInterface cordova, CordovaWebView webView) throws InstantiationException {
		if (instance == null) {
			if (cordova == null) {
				throw new InstantiationException("DataProtectionKeyProvider needs the Cordova interface");
			}
			instance = new DataProtectionKeyProvider();
		}
		return instance;
	}

	public KeyStore GetOrInitKeyStore(Context context) {
		// A new KeyStore on each call, since the accounts live in the preferences.
		return new KeyStore(context);
	}

	/**
	 * Replaces the data security key with a new random AES-256 key.
	 */
	public void GenerateNewDataSecurityKey(Context context) {
		// 32 random bytes make an AES-256 key.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		// Overwrites the old key, so data encrypted under it no longer decrypts. With NO_WRAP, 32
		// bytes give 44 Base64 characters.
		GetOrInitKeyStore(context).StoreKeyInOrCreateAccount(DATA_KEY_ACCOUNT, Base64.encodeToString(key, Base64.NO_WRAP));
	}

	/**
	 * SHA1 of the data security key, or null when there is none yet.
	 */
	public String GetDataSecurityKeyFingerprint(Context context) throws NoSuchAlgorithmException {
		String key = GetOrInitKeyStore(context).GetKeyFromAccount(DATA_KEY_ACCOUNT);
		// The digest is of the Base64 text, not of the raw key bytes.
		return key == null ? null : AeSimpleSHA1.SHA1(key);
	}
}
