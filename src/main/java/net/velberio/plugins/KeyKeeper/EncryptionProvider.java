/*
 * Encrypts and decrypts strings with AES in CBC mode under the data security key that
 * DataProtectionKeyProvider keeps in KeyStore, reading that key again on each call. encrypt puts a
 * fresh random IV in front of the cipher text and Base64-encodes both, and decrypt splits them the
 * same way. decryptRecovery reads data of the same layout under a key derived from the Migration
 * account instead. Both decrypt methods turn every failure into null, while encrypt throws.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * AES/CBC/PKCS5 under the data security key; the text is Base64 of a random IV followed by the
 * cipher text.
 */
public class EncryptionProvider {
	/**
	 * PKCS5 padding grows the cipher text to the next multiple of 16 bytes, adding a whole extra
	 * block when the input already fills one exactly.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES blocks and CBC IVs are 16 bytes long, and decrypt reads exactly this many bytes from the
	 * front.
	 */
	private static final int IV_LENGTH = 16;

	private final Context mContext;
	/**
	 * cordova and webView are only passed on to DataProtectionKeyProvider.GetInstance, which needs
	 * a non-null cordova the first time it runs.
	 */
	private final CordovaInterface cordova;
	private final CordovaWebView webView;

	public EncryptionProvider(Context context, CordovaInterface cordova, CordovaWebView webView) {
		this.mContext = context;
		this.cordova = cordova;
		this.webView = webView;
	}

	public String encrypt(String clearText) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new IV on each call makes equal clear texts encrypt to different outputs.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key must be 16, 24 or 32 bytes long, and GenerateNewDataSecurityKey writes 32. With
		// no key stored, dataKey fails and encrypt throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dataKey(), "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
		// copyOf keeps the IV in the first 16 bytes. For example, a 5-byte text gives 16 bytes of
		// cipher text and a 32-byte result, which is 44 Base64 characters.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * The clear text, or null when it can't be decrypted under the data security key.
	 */
	public String decrypt(String cypherText) {
		try {
			// Any failure here, such as a wrong key, bad padding or input that is not Base64, is
			// swallowed and returns null.
			return decrypt(cypherText, dataKey());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Decrypts data written before the data security key existed, under the SHA-256 of the
	 * Migration key; null when it can't.
	 */
	public String decryptRecovery(String cypherText) {
		try {
			KeyStore store = keyProvider().GetOrInitKeyStore(mContext);
			// Both spellings of the account are tried, the capitalized one first.
			String migration = store.GetKeyFromAccount(KeyKeeper.KEY_TYPE.Migration.toString());
			if (migration == null) {
				migration = store.GetKeyFromAccount(KeyKeeper.KEY_TYPE.migration.toString());
			}
			// When neither account holds a key, migration is null and the resulting exception
			// lands in the catch, giving null. SHA-256 yields 32 bytes, which serves as an AES-256
			// key.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(migration.getBytes(StandardCharsets.UTF_8));
			return decrypt(cypherText, key);
		} catch (Exception e) {
			return null;
		}
	}

	private String decrypt(String cypherText, byte[] key) throws Exception {
		// Input shorter than 16 bytes fails in IvParameterSpec, and the public methods then return
		// null.
		byte[] in = Base64.decode(cypherText, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
		// Everything after the IV is the cipher text, and it is decoded as UTF-8, matching the
		// layout encrypt writes.
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private byte[] dataKey() throws InstantiationException {
		// The key is read on every call, so a key replaced by GenerateNewDataSecurityKey takes
		// effect at once, and data encrypted under the old key stops decrypting.
		String key = keyProvider().GetOrInitKeyStore(mContext).GetKeyFromAccount(DataProtectionKeyProvider.DATA_KEY_ACCOUNT);
		return Base64.decode(key, Base64.NO_WRAP);
	}

	private DataProtectionKeyProvider keyProvider() throws InstantiationException {
		return DataProtectionKeyProvider.GetInstance(cordova, webView);
	}
}
