/*
 * Computes request signatures as an HMAC-SHA1, keyed with the provider key, over the payload
 * pieces joined together and followed by the provider secret, encoded as single-line Base64. If
 * setup fails, the stack trace is printed and getSignature returns null.
 */
package me.calrolix.mobile.sdk.networking;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class CalrolixAuth {

    private String mSecret;
    private Mac mAlgorithm;
    private static String TAG = "CalrolixAuth";

    CalrolixAuth(ApiConfig apiConfig) {
        try {
            mAlgorithm = Mac.getInstance("HmacSHA1");
            mAlgorithm.init(new SecretKeySpec(apiConfig.providerKey.getBytes("UTF-8"), "HmacSHA1"));
            mSecret = apiConfig.providerSecret;
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * The pieces "a", null and "b" are hashed as "ab" plus the secret, while the logged text keeps
     * all three pieces separated by spaces.
     */
    String getSignature(String ... payload) {
        if (mAlgorithm == null || mSecret == null) return null;
        String jPayload = TextUtils.join(" ", payload);
        Log.d(TAG, String.format("Request: %s", jPayload));
        StringBuilder sb = new StringBuilder();
        for (String payloadPiece : payload) {
            // Both a real null and the literal text "null", in any case, are left out of the
            // signed string.
            if (payloadPiece == null || "null".equalsIgnoreCase(payloadPiece)) continue;
            sb.append(payloadPiece);
        }
        return getHash(sb.toString());
    }

    /**
     * Synchronized: the one Mac serves every request thread of the client, and is not thread-safe.
     */
    synchronized private String getHash(String payload) {
        byte[] signature_raw;
        try {
            signature_raw = mAlgorithm.doFinal(payload.concat(mSecret).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        // Base64.DEFAULT inserts line breaks, and removing them keeps the signature on one line.
        return Base64.encodeToString(signature_raw, Base64.DEFAULT).replace("\n", "");
    }
}
