/*
 * Scores build properties and the presence of certain filesystem paths, adding a fixed weight and
 * a text label for each matched signal; check returns the capped score, the labels and a flag
 * computed from the uncapped score. The Context argument is not used.
 */
package com.torrania.crm.security.detectors

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Heuristic emulator detection. Combines multiple signals so a single quirky
 * device model doesn't trigger a false positive. Output is a score 0–100; a
 * raw score of 40 or more marks the device as a likely emulator.
 */
object EmulatorDetector {

    /**
     * score is capped at 100 while isLikelyEmulator uses the raw sum, e.g. fingerprint 30 +
     * hardware 25 = 55 gives true, but model 25 + board 10 = 35 gives false.
     */
    data class Verdict(
        val score: Int,
        val signals: List<String>,
        val isLikelyEmulator: Boolean
    )

    /**
     * Matched as case-insensitive substrings, so any property value containing one of these
     * entries counts.
     */
    private val SUSPICIOUS_BUILD_FINGERPRINTS = arrayOf(
        "generic", "unknown", "google_sdk", "Emulator", "Android SDK built for x86",
        "ttVM_Hdragon", "vbox86p", "test-keys"
    )

    private val SUSPICIOUS_FILES = arrayOf(
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd",
        "/dev/qemu_pipe",
        "/dev/socket/qemud",
        "/system/lib/libdroid4x.so",
        "/system/bin/microvirt-prop",
        "/system/lib/libnoxd.so",
        "/system/bin/nox",
        "/system/bin/nox-prop"
    )

    fun check(@Suppress("UNUSED_PARAMETER") ctx: Context): Verdict {
        val signals = mutableListOf<String>()
        var score = 0

        // 1. Build property substrings
        if (matchesFingerprint(Build.FINGERPRINT)) {
            signals += "build.fingerprint=${Build.FINGERPRINT}"; score += 30
        }
        if (matchesFingerprint(Build.MODEL) ||
            Build.MODEL.contains("sdk", true) ||
            Build.MODEL.contains("Emulator", true)
        ) {
            signals += "build.model=${Build.MODEL}"; score += 25
        }
        if (matchesFingerprint(Build.MANUFACTURER) ||
            Build.MANUFACTURER.equals("Genymotion", true)
        ) {
            signals += "build.manufacturer=${Build.MANUFACTURER}"; score += 20
        }
        /**
         * The goldfish and ranchu checks are case-sensitive, unlike the vbox one.
         */
        if (Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("vbox", true)
        ) {
            signals += "build.hardware=${Build.HARDWARE}"; score += 25
        }
        if (Build.PRODUCT.contains("sdk", true) ||
            Build.PRODUCT.contains("vbox86p", true)
        ) {
            signals += "build.product=${Build.PRODUCT}"; score += 20
        }
        if (Build.BOARD.contains("unknown", true) ||
            Build.BOOTLOADER.contains("unknown", true)) {
            signals += "build.board/bootloader=unknown"; score += 10
        }

        // 2. Known emulator binaries / sockets on the filesystem
        for (path in SUSPICIOUS_FILES) {
            try {
                if (File(path).exists()) {
                    signals += "file=$path"
                    score += 30
                    break
                }
            } catch (_: Exception) { /* ignore */ }
        }

        /**
         * The raw maximum is 30+25+20+25+20+10+30 = 160, reported as 100.
         */
        return Verdict(
            score = score.coerceAtMost(100),
            signals = signals,
            isLikelyEmulator = score >= 40
        )
    }

    private fun matchesFingerprint(s: String?): Boolean {
        // A null property never matches.
        if (s == null) return false
        return SUSPICIOUS_BUILD_FINGERPRINTS.any { s.contains(it, true) }
    }
}
