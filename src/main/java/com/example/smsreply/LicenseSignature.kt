package com.example.smsreply

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * SHA256withRSA verification of the signed server response.
 *
 * Canonical string:
 *   "{active}|{expiresAt}|{serverTime}"
 * active = "true"/"false", expiresAt/serverTime = int64 milliseconds.
 * Signature over the UTF-8 bytes of this canonical string.
 *
 * A blank public key skips verification.
 */
object LicenseSignature {
    fun verify(publicKeyB64: String, json: JSONObject): Boolean {
        // A blank key accepts every response unsigned.
        if (publicKeyB64.isBlank()) return true // development
        return try {
            val sigB64 = json.optString("sig", "")
            // This return leaves the whole function, skipping the try block's value.
            if (sigB64.isBlank()) return false // no signature -> treat as untrustworthy
            val active = json.optBoolean("active", false)
            val expiresAt = json.optLong("expiresAt", 0L)
            val serverTime = json.optLong("serverTime", 0L)
            // Missing fields fall back to false/0, so the server must sign with the same defaults.
            // Example: "true|1700000000000|1699990000000".
            val canonical = "$active|$expiresAt|$serverTime"

            val keyBytes = Base64.decode(publicKeyB64, Base64.DEFAULT)
            val kf = KeyFactory.getInstance("RSA")
            val spec = X509EncodedKeySpec(keyBytes)
            val key = kf.generatePublic(spec)
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(key)
            sig.update(canonical.toByteArray(Charsets.UTF_8))
            // Any decode or key error is caught below and treated as a failed verification.
            sig.verify(Base64.decode(sigB64, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }
}
