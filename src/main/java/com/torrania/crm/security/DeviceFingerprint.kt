/*
 * Builds one device identifier from the Android ID and Build properties and caches it for reuse.
 * compute joins the labelled values into a single string and hashes it to lowercase hex, and
 * summary adds model and OS details to that hash. The cache lives in a volatile field, so later
 * calls on any thread return the stored hash without reading settings again. Without an Android
 * ID, the hash still covers the Build values.
 */
package com.torrania.crm.security

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * HARDWARE FINGERPRINT
 * ------------------------------------------------------------------
 * Identifier for the device: a SHA-256 hash over the Android ID and a
 * set of Build properties. Computed once per process and cached.
 */
object DeviceFingerprint {

    /**
     * Volatile so a hash stored by one thread is seen by the others; it starts as null, meaning
     * not yet computed.
     */
    @Volatile private var cached: String? = null

    fun compute(ctx: Context): String {
        cached?.let { return it }
        val androidId = try {
            // A missing or unreadable ID becomes an empty string, so compute never fails on it.
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Throwable) { "" }

        val parts = arrayOf(
            "androidId=$androidId",
            "manufacturer=${Build.MANUFACTURER}",
            "brand=${Build.BRAND}",
            "model=${Build.MODEL}",
            "device=${Build.DEVICE}",
            "product=${Build.PRODUCT}",
            "hardware=${Build.HARDWARE}",
            "board=${Build.BOARD}",
            "bootloader=${Build.BOOTLOADER}",
            "fingerprint=${Build.FINGERPRINT}",
            "supportedAbis=${Build.SUPPORTED_ABIS.joinToString(",")}"
        ).joinToString("|")

        // The same inputs always give the same hash, so a second thread computing in parallel
        // stores an equal value.
        val hashed = sha256(parts)
        cached = hashed
        return hashed
    }

    /** Returns the fingerprint together with basic device and OS details. */
    fun summary(ctx: Context): Map<String, Any> = mapOf(
        "fingerprint"   to compute(ctx),
        "manufacturer"  to Build.MANUFACTURER,
        "model"         to Build.MODEL,
        "android_sdk"   to Build.VERSION.SDK_INT,
        "android_release" to Build.VERSION.RELEASE
    )

    private fun sha256(input: String): String = try {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte prints as two hex digits, so a 32-byte digest gives 64 characters.
        md.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    } catch (_: Throwable) { input.hashCode().toString() }
}
