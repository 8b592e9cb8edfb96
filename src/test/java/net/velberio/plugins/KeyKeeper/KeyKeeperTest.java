/*
 * Exercises the KeyKeeper plugin through Bridge, which starts a fresh app and sends each action as
 * the page would, so every check reads a status and a message. The tests store and read named
 * keys, round-trip text through encode and decode, provoke each fault code decode reports, and
 * check the hash and crckey answers. Plain answers come back as strings. Decode faults come back
 * as a JSONObject whose code field the code() helper reads.
 */
package net.velberio.plugins.KeyKeeper;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;
import net.velberio.sosta.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyKeeperTest {
    /**
     * Cordova result statuses as Bridge reports them: 1 is OK and 9 is ERROR.
     */
    private static final int OK = 1, ERROR = 9;

    /**
     * Used only for answers that are JSONObjects: optString gives "" when there is no code field,
     * and the cast throws if the message is a plain string.
     */
    private static String code(Bridge.Result result) {
        return ((JSONObject) result.message).optString("code");
    }

    @Test
    public void setKeyKeepsAKeyThatGetKeyReadsAfterARestart() throws Exception {
        Bridge app = new Bridge();
        Bridge.Result set = app.call("KeyKeeper", "setKey", "Migration", "k-1");
        assertEquals(OK, set.status);
        assertEquals("DONE", set.message);
        assertEquals("k-1", app.call("KeyKeeper", "getKey", "Migration").message);
        // A second Bridge builds a new activity and plugin instance, so reading k-1 there shows
        // the key outlived the first one.
        assertEquals("k-1", new Bridge().call("KeyKeeper", "getKey", "Migration").message);

        // Key names are case sensitive: a lower-case migration was never set and gives ERROR.
        assertEquals(ERROR, app.call("KeyKeeper", "getKey", "migration").status);
        // datakey and crckey are refused as setKey names, each with a message that names the key.
        Bridge.Result datakey = app.call("KeyKeeper", "setKey", "datakey", "x");
        assertEquals(ERROR, datakey.status);
        assertEquals("datakey key cannot be set", datakey.message);
        assertEquals("crckey key cannot be set", app.call("KeyKeeper", "setKey", "crckey", "x").message);
        // With a name but no value, setKey fails with its own message.
        assertEquals("Key value missing", app.call("KeyKeeper", "setKey", "Migration").message);
        // An empty name counts as no first argument at all.
        Bridge.Result noName = app.call("KeyKeeper", "setKey", "", "x");
        assertEquals(ERROR, noName.status);
        assertEquals("KeyKeeper always requires at least 1st argument", noName.message);
    }

    @Test
    public void decodeGivesBackWhatEncodeEncoded() throws Exception {
        Bridge app = new Bridge();
        // encode answers a JSONObject whose data, hash and fingerprint fields are passed back to
        // decode in that order, after the key name.
        Bridge.Result encoded = app.call("KeyKeeper", "encode", "datakey", "targa AB123CD");
        assertEquals(OK, encoded.status);
        JSONObject sealed = (JSONObject) encoded.message;

        Bridge.Result decoded = app.call("KeyKeeper", "decode", "datakey",
                sealed.getString("data"), sealed.getString("hash"), sealed.getString("fingerprint"));
        assertEquals(OK, decoded.status);
        assertEquals("targa AB123CD", decoded.message);
    }

    @Test
    public void decodeAnswersEachFaultAsTheCodeBuildsIt() throws Exception {
        Bridge app = new Bridge();
        // With a fingerprint the plugin never produced, decode reports FingerprintNotFound
        // whatever data and hash it is given.
        assertEquals("FingerprintNotFound", code(app.call("KeyKeeper", "decode", "datakey", "ZGF0YQ==", "hash", "fp")));

        JSONObject sealed = (JSONObject) app.call("KeyKeeper", "encode", "datakey", "targa AB123CD").message;
        String data = sealed.getString("data"), hash = sealed.getString("hash"), fingerprint = sealed.getString("fingerprint");
        // The plugin's cordova and webView let the test build its own EncryptionProvider, so it
        // can make hashes sealed the way decode expects.
        KeyKeeper plugin = (KeyKeeper) app.appView.getPluginManager().getPlugin("KeyKeeper");
        EncryptionProvider provider = new EncryptionProvider(app.activity, plugin.cordova, plugin.webView);

        // Only data after the key name, fewer than the three decode arguments, gives
        // InvalidDecodeCall.
        Bridge.Result tooFew = app.call("KeyKeeper", "decode", "datakey", data);
        assertEquals(ERROR, tooFew.status);
        assertEquals("InvalidDecodeCall", code(tooFew));
        // Each call below keeps all but one argument valid, so its code names the one check that
        // failed: a different fingerprint, a hash that cannot be decrypted, a readable hash of
        // other text, then data whose hash matches but which cannot be decrypted.
        assertEquals("FingerprintMismatch", code(app.call("KeyKeeper", "decode", "datakey", data, hash, "other")));
        assertEquals("InvalidHash", code(app.call("KeyKeeper", "decode", "datakey", data, "bm90IGEgaGFzaA==", fingerprint)));
        // A hash is the encrypted SHA-1 of the data string, so encrypting the SHA-1 of other text
        // gives a hash that decrypts but does not match.
        String otherHash = provider.encrypt(AeSimpleSHA1.SHA1("other data"));
        assertEquals("HashMismatch", code(app.call("KeyKeeper", "decode", "datakey", data, otherHash, fingerprint)));
        String unreadable = "c2hvcnQ=";
        // Hashing the unreadable data string itself lets it pass the hash check, so the fault
        // comes from decrypting the data.
        String unreadableHash = provider.encrypt(AeSimpleSHA1.SHA1(unreadable));
        Bridge.Result invalidData = app.call("KeyKeeper", "decode", "datakey", unreadable, unreadableHash, fingerprint);
        assertEquals(ERROR, invalidData.status);
        assertEquals("InvalidData", code(invalidData));
        // Empty data answers OK with "" even though hash was made for other data, so the empty
        // case is answered without matching the hash.
        Bridge.Result empty = app.call("KeyKeeper", "decode", "datakey", "", hash, fingerprint);
        assertEquals(OK, empty.status);
        assertEquals("", empty.message);

        // data that an older version wrote under the Migration key, before the data key existed
        app.call("KeyKeeper", "setKey", "Migration", "m-1");
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is the 32-byte SHA-256 digest of the Migration value, so the cipher is
        // AES-256 in CBC mode with PKCS5 padding.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest("m-1".getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        byte[] old = cipher.doFinal("targa OLD".getBytes(StandardCharsets.UTF_8));
        // Layout decode reads: a 16-byte IV prefix, left as zeros to match iv, then the
        // ciphertext.
        byte[] written = new byte[16 + old.length];
        System.arraycopy(old, 0, written, 16, old.length);
        // With an empty hash and fingerprint, decode still answers OK by reading the data with the
        // key stored under Migration.
        Bridge.Result recovered = app.call("KeyKeeper", "decode", "datakey", Base64.encodeToString(written, Base64.NO_WRAP), "", "");
        assertEquals(OK, recovered.status);
        // A recovered answer is a JSONObject that holds both the code and the text, unlike a
        // normal decode, which answers the text alone.
        assertEquals("DataRetrievedWithRecoveryProcedure", code(recovered));
        assertEquals("targa OLD", ((JSONObject) recovered.message).getString("data"));
    }

    @Test
    public void hashAnswersTheSha1OfItsText() throws Exception {
        // hash answers the lowercase hex SHA-1 digest of its argument: 40 characters for 20 bytes.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new Bridge().call("KeyKeeper", "hash", "abc").message);
    }

    @Test
    public void getKeyOfTheHiddenCrcKeyAnswersEmpty() throws Exception {
        // getKey of crckey answers OK with "", not the ERROR that a key never set gives.
        Bridge.Result crc = new Bridge().call("KeyKeeper", "getKey", "crckey");
        assertEquals(OK, crc.status);
        assertEquals("", crc.message);
    }
}
