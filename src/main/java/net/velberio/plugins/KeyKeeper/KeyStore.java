package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key accounts, kept in its private storage; the store is made on its first write.
 */
public class KeyStore {
	private static final String PREFS = "KeyKeeper";
	private final SharedPreferences accounts;

	KeyStore(Context context) {
		accounts = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String GetKeyFromAccount(String name) {
		// Null when the account has never been written.
		return accounts.getString(name, null);
	}

	public void StoreKeyInOrCreateAccount(String name, String value) {
		// commit writes synchronously, so the key is stored before this returns. An existing
		// account is overwritten.
		accounts.edit().putString(name, value).commit();
	}
}
