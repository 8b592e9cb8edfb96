/*
 * Android Cordova plugin that runs JavaScript key and data-protection requests on a background
 * thread and reports each one through its callback. The requests cover reading and storing keys
 * through the key store of DataProtectionKeyProvider, encrypting and decrypting data with
 * EncryptionProvider, and SHA-1 hashing. Each branch of execute fills in keyResult, keyResultJson
 * or errorMessage, and one shared block at the end turns them into an OK or ERROR result.
 * initialize must run before execute, because it sets mContext and encProvider.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyKeeper extends CordovaPlugin {

	/**
	 * Status markers compared by text against keyResult; a keyResult of exactly DONE or ERROR is
	 * read as a status, and any other text is sent as the payload.
	 */
	enum RESULT { DONE, ERROR };

	enum ACTION {
		/**
		 * valueOf is case-sensitive, so both spellings are listed; "getKey" and "getkey" reach the
		 * same case, while "GETKEY" maps to unknown.
		 */
		unknown, getKey, getkey, setKey, setkey, encode, decode, hash;

		/**
		 * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		 * null; both are logged and mapped to unknown, so the caller's switch falls to its default
		 * instead of throwing.
		 */
		public static ACTION fromString(String value) {
			try {
				return valueOf(value);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "Unsupported action \"" + value + "\" (" + ex.getMessage() + ")");
				return unknown;
			} catch (NullPointerException ex) {
				Log.e(TAG, "Invalid enum name for action \"" + value + "\" (" + ex.getMessage() + ")");
				return unknown;
			}
		}
	};

	enum KEY_TYPE {
		unknown, crckey, datakey, Migration, migration;

		/**
		 * Parses the first JS argument for the key, encode and decode actions; it maps failures to
		 * unknown the same way ACTION does.
		 */
		public static KEY_TYPE fromString(String value) {
			try {
				return valueOf(value);
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "Unsupported action \"" + value + "\" (" + ex.getMessage() + ")");
				return unknown;
			} catch (NullPointerException ex) {
				Log.e(TAG, "Invalid enum name for action \"" + value + "\" (" + ex.getMessage() + ")");
				return unknown;
			}
		}
	};

	private static final String TAG = "KeyKeeper";
	private EncryptionProvider encProvider;

	private Context mContext;

	@Override
	public void initialize(
		CordovaInterface cordova,
		CordovaWebView webView) {

		super.initialize(cordova, webView);

		mContext = cordova.getActivity().getApplicationContext();
		
		// Set here and used by encode and decode; execute depends on initialize having run first.
		encProvider = new EncryptionProvider(mContext, cordova, webView); 
	}

	// exec JS command and args asynchronously; always returns true
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// execute returns right away; inside run, each path ends by sending one result, either
		// from the empty-argument check, the final status dispatch, or the catch block.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// keyResult is either a status marker or a plain payload, keyResultJson is a
					// structured payload, and errorMessage is the fallback text for an ERROR that
					// has no JSON.
					String keyResult = null;
					JSONObject keyResultJson = null;
					String errorMessage = null;

					// A missing first argument makes getString throw, which the catch below
					// reports as ERROR; this argument is the key type for most actions and the
					// input text for hash.
					String name = args.getString(0);
					if (isNullOrEmptyString(name)) {
						Log.d(TAG, "Sending INVALID_ACTION result");
						callbackContext.sendPluginResult(
							new PluginResult(
								PluginResult.Status.ERROR,
								"KeyKeeper always requires at least 1st argument"));
						return;
					}

					switch (ACTION.fromString(action)) {
						case getkey:
						case getKey:
							// try to retrieve encrypted key from account
							switch (KEY_TYPE.fromString(name)) {
								case migration:
								case Migration:
									Log.d(TAG, name + " Key requested");
									// An empty lookup becomes the ERROR marker, so the caller gets
									// an error with no JSON and a null errorMessage.
									keyResult = GetKeyProvider().GetOrInitKeyStore(mContext).GetKeyFromAccount(name);
									if (isNullOrEmptyString(keyResult)) {
										keyResult = RESULT.ERROR.toString();
									}
									break;
								case datakey:
									// unsupported
									throw new Exception("Data Security Key cannot be read");
								case crckey:
									Log.d(TAG, name + " Key requested");
									// transform returns "" on failure, which is neither marker, so
									// the caller receives OK with an empty string.
									keyResult = GetCrcKey();
									break;
								default:
									throw new Exception("Cannot get unsupported key type " + name);
							}
							break;

						case setkey:
						case setKey:
							// save key in secure account
							switch (KEY_TYPE.fromString(name)) {
								case datakey:
								case crckey:
									// unsupported
									throw new Exception(name + " key cannot be set");
								// Covers every name except datakey and crckey, including
								// unrecognised ones; for example, setKey("Migration", "abc")
								// stores "abc" under "Migration" and replies OK with "DONE".
								default:
									if (args.length() < 2) {
										throw new Exception("Key value missing");
									}
									String keyValue = args.getString(1);
									if (isNullOrEmptyString(keyValue)) {
										throw new Exception("Key value is null");
									}

									GetKeyProvider().GetOrInitKeyStore(mContext).StoreKeyInOrCreateAccount(name, keyValue);

									keyResult = RESULT.DONE.toString();
									break;
							}
							break;

						case encode:
							Log.d(TAG, "Requested string encoding with Key Type " + name);
							if (args.length() < 2) {
								throw new Exception("Key value missing");
							}

							switch (KEY_TYPE.fromString(name)) {
								case datakey:
									String clearTextString = args.getString(1);
									if (isNullOrEmptyString(clearTextString)) {
										throw new Exception("Clear text is null");
									}

									// encrypt data
									GetKeyProvider().GenerateNewDataSecurityKey(mContext);
									String encryptedData = encProvider.encrypt(clearTextString);
									// The SHA-1 is taken over the ciphertext, not the clear text,
									// and is then encrypted itself; decode recomputes it over the
									// received ciphertext.
									String upperHash = AeSimpleSHA1.SHA1(encryptedData);
									String encryptedHash = encProvider.encrypt(upperHash);
									String fingerprint = GetKeyProvider().GetDataSecurityKeyFingerprint(mContext);

									keyResultJson = new JSONObject();
									keyResultJson.put("data",encryptedData);
									keyResultJson.put("hash", encryptedHash);
									keyResultJson.put("fingerprint", fingerprint);

									keyResult = RESULT.DONE.toString();
									break;
								default:
									throw new Exception("Cannot encode data with key type " + name);
							}
							break;

						case decode:
							Log.d(TAG, "Requested string decoding with Key Type " + name);
							if (args.length() < 2) {
								throw new Exception("Text to decode missing");
							}

							switch (KEY_TYPE.fromString(name)) {
								case datakey:
									boolean skipDecode = false;
									String cypherHash = null;
									// Decode expects the arguments [type, cipherData,
									// encryptedHash, fingerprint]; with fewer than four it replies
									// InvalidDecodeCall without touching the data.
									if (args.length() < 4) {
										Log.d(TAG, "Error in plugin call: missing hash or fingerprint");
										skipDecode = true;
										keyResult = RESULT.ERROR.toString();
										keyResultJson = new JSONObject();
										keyResultJson.put("code", "InvalidDecodeCall");
										keyResultJson.put("message","Invalid decode call");
										errorMessage = "InvalidDecodeCall";
									}
									if (!skipDecode) {
										String cypherData = args.getString(1);
										String fingerprint = args.getString(3);

										// Empty or "null" ciphertext is not decoded and replies OK
										// with an empty string.
										if (isNullOrEmptyString(cypherData)) {
											// nothing to decode: empty result
											keyResult = "";
											skipDecode = true;
										} else {

											String dataKeyFP = GetKeyProvider().GetDataSecurityKeyFingerprint(mContext);
											// The fingerprint is checked only when the caller
											// supplies one; a missing stored fingerprint and a
											// mismatch each produce an ERROR with their own code.
											if (!isNullOrEmptyString(fingerprint)) {
												if (dataKeyFP == null) {
													Log.d(TAG, "Fingerprint not found");
													skipDecode = true;
													keyResult = RESULT.ERROR.toString();
													keyResultJson = new JSONObject();
													keyResultJson.put("code", "FingerprintNotFound");
													keyResultJson.put("message", "Fingerprint not found; data length: " + cypherData.length() + "" + fingerprint);
													errorMessage = "FingerprintNotFound";
												} else if (!dataKeyFP.equals(fingerprint)) {
													Log.d(TAG, "Fingerprint mismatch");
													skipDecode = true;
													keyResult = RESULT.ERROR.toString();
													keyResultJson = new JSONObject();
													keyResultJson.put("code", "FingerprintMismatch");
													keyResultJson.put("message", "Fingerprint mismatch; data length: " + cypherData.length() + "" + fingerprint);
													errorMessage = "FingerprintMismatch";
												}
											}

											// A supplied fingerprint that failed skips this whole
											// block, including the recovery attempt, so that ERROR
											// goes out unchanged.
											if (isNullOrEmptyString(fingerprint) || !skipDecode) { // no fingerprint given, or it matches
												Log.d(TAG, "Fingerprint is OK");
												cypherHash = args.getString(2);
												String hash = encProvider.decrypt(cypherHash);
												String hashCheck = AeSimpleSHA1.SHA1(cypherData);
												Log.d(TAG, "cypherHash: " + cypherHash);
												Log.d(TAG, "hash: " + hash);
												Log.d(TAG, "hashCheck: " + hashCheck);
												if (cypherHash != null && hash == null) {
													Log.d(TAG, "Invalid Hash");
													skipDecode = true;
													keyResult = RESULT.ERROR.toString();
													keyResultJson = new JSONObject();
													keyResultJson.put("code", "InvalidHash");
													keyResultJson.put("message", "Invalid hash; data length: " + cypherData.length());
													errorMessage = "InvalidHash";
												} else if (!hash.equals(hashCheck)) {
													Log.d(TAG, "Hash mismatch");
													skipDecode = true;
													keyResult = RESULT.ERROR.toString();
													keyResultJson = new JSONObject();
													keyResultJson.put("code", "HashMismatch");
													keyResultJson.put("message", "Hash mismatch; data length: " + cypherData.length());
													errorMessage = "HashMismatch";
												} else {
													// decrypt data
													keyResult = encProvider.decrypt(cypherData);
													if (keyResult == null) {
														Log.d(TAG, "Can't decrypt cypher text");
														skipDecode = true;
														keyResult = RESULT.ERROR.toString();
														keyResultJson = new JSONObject();
														keyResultJson.put("code", "InvalidData");
														keyResultJson.put("message", "Invalid data; data length: " + cypherData.length());
														errorMessage = "InvalidData";
													}
												}
												// Reached after InvalidHash, HashMismatch or
												// InvalidData; if decryptRecovery succeeds, the
												// outcome becomes DONE with JSON {code, data} and
												// the error is dropped; otherwise the error JSON
												// stays.
												if (keyResult.equals(RESULT.ERROR.toString())) {
													Log.d(TAG, "Decryption error - Trying recovery procedure to retrieve data");
													String clearData = encProvider.decryptRecovery(cypherData);
													if (clearData == null) {
														Log.d(TAG, "Recovery procedure failed. Unable to retrieve data");
													} else {
														Log.d(TAG, "Recovery procedure completed. Data retrieved successfully");
														keyResult = RESULT.DONE.toString();
														keyResultJson = new JSONObject();
														keyResultJson.put("code", "DataRetrievedWithRecoveryProcedure");
														keyResultJson.put("data", clearData);
													}
												}
											}
										}
									}
									break;
								default:
									throw new Exception("Cannot decode data with key type " + name);
							}

							break;

						case hash:
							// use SHA1 to hash key data
							Log.d(TAG, "Requested string hashing");
							// Hashes the first argument itself; no second argument is read.
							keyResult = AeSimpleSHA1.SHA1(name);
							break;

						// Nothing is set here, so the final dispatch sends ERROR "empty return".
						default:
							// no known action
							Log.d(TAG, "Ignoring unsupported action \"" + action + "\"");
							break;
					}

					// A null keyResult sends OK with the JSON if there is one, otherwise ERROR
					// "empty return".
					if (keyResult == null) {
						if (keyResultJson != null) {
							Log.d(TAG, "Sending OK response with JSON result");
							callbackContext.sendPluginResult(
								new PluginResult(
									PluginResult.Status.OK,
									keyResultJson));
						} else {
							Log.d(TAG, "Sending ERROR result");
							callbackContext.sendPluginResult(
								new PluginResult(
									PluginResult.Status.ERROR,
									"empty return"));
						}

					} else {
						// The ERROR marker prefers the JSON payload and falls back to
						// errorMessage.
						if (keyResult.equals(RESULT.ERROR.toString())) {
							Log.d(TAG, "Sending ERROR due to error result");
							if (keyResultJson != null) {
								Log.d(TAG, "Sending ERROR response with JSON result");
								callbackContext.sendPluginResult(
									new PluginResult(
										PluginResult.Status.ERROR,
										keyResultJson));
							} else {
								Log.d(TAG, "Sending ERROR response with errorMessage");

								callbackContext.sendPluginResult(
									new PluginResult(
										PluginResult.Status.ERROR,
										errorMessage));
							}

						} else {
							// DONE sends OK with the JSON if present, otherwise the literal
							// "DONE"; any other string (a key value, hash or decrypted text) is
							// sent as the OK payload.
							if (keyResult.equals(RESULT.DONE.toString())) {
								if (keyResultJson != null) {
									Log.d(TAG, "Sending OK response with JSON result");
									callbackContext.sendPluginResult(
											new PluginResult(
													PluginResult.Status.OK,
													keyResultJson));
								} else {
									Log.d(TAG, "Sending OK response");
									callbackContext.sendPluginResult(
											new PluginResult(
													PluginResult.Status.OK, keyResult));
								}
							} else {
								Log.d(TAG, "Sending OK response");
								callbackContext.sendPluginResult(
										new PluginResult(
												PluginResult.Status.OK, keyResult));
							}
						}
					}
				} catch (Exception ex) {
					// Catches argument errors, the exceptions the branches throw and provider
					// failures, and sends the exception message as the error text.
					Log.d(TAG, "Sending ERROR result due to internal exception" + ex.getMessage());
					callbackContext.sendPluginResult(
							new PluginResult(
									PluginResult.Status.ERROR,
									ex.getMessage()));
				}
			}
		});
		return true;
	}

	/**
	 * Fetches the provider on each call; InstantiationException reaches the catch in execute and
	 * becomes an ERROR result.
	 */
	private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException {
		return DataProtectionKeyProvider.GetInstance(cordova, webView);
	}

	/**
	 * Also treats the text "null" as empty, so a JSON null argument read through getString is
	 * rejected like a missing one.
	 */
	private boolean isNullOrEmptyString(String testString) {
		if (testString == null || testString.isEmpty() || testString.equals("null")) return true;
		return false;
	}

	/**
	 * Returns whatever transform yields, which is "" if the evaluation throws.
	 */
	private String GetCrcKey() {
		return transform(new byte[]{});
	}

	/**
	 * Converts the returned bytes with the platform default charset; any exception is swallowed,
	 * and "" is returned instead.
	 */
	private String transform(byte[] inpData) {
		try {
			byte[] data = CiceroEvaluator.get(inpData, new byte[]{});
			return new String(data);
		} catch (Exception ex) {

		}
		return "";
	}
}
