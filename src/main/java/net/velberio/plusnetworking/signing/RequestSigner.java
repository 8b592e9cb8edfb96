/*
 * Computes Base64 HMAC-SHA256 signatures of request data and exposes the app key as keyId.
 */
package net.velberio.plusnetworking.signing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs service requests for one app key.
 */
public class RequestSigner {
    /**
     * Holds the app key exactly as it was passed in.
     */
    public final String keyId;

    public RequestSigner(String appKey, String appSecret) {
        this.keyId = appKey;
    }

    /**
     * Base64 of the HMAC-SHA256 of data under key.
     */
    public String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Both key and data are taken as UTF-8 bytes. The NO_WRAP result has no line breaks:
            // the 32-byte MAC gives 44 characters.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Failures are rethrown unchecked, so callers need no catch block.
            throw new IllegalStateException("Unable to sign request", e);
        }
    }
}
