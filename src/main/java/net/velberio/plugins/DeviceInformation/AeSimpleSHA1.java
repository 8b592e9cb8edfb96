/*
 * Hashes a string with SHA-1 into lower-case hex, which the key provider uses to fingerprint the
 * data security key.
 */
package net.velberio.plugins.DeviceInformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes of text.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x pads each byte to two digits and prints a negative byte as its unsigned value,
            // so a 20-byte digest gives 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
