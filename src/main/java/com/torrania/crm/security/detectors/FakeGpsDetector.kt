package com.torrania.crm.security.detectors

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build

/**
 * Fake-GPS detection:
 *
 * 1. [isMockFix] — whether a given location fix came from a mock provider.
 *
 * 2. [scanInstalled] — known fake-GPS packages installed on the device.
 */
object FakeGpsDetector {

    data class InstalledFakeApps(
        val installedPackages: List<String>,
        val any: Boolean
    )

    private val FAKE_GPS_APPS = arrayOf(
        "com.lexa.fakegps",
        "com.incorporateapps.fakegps",
        "com.evezzon.fakegps",
        "com.blogspot.newapphorizons.fakegps",
        "com.theappninjas.fakegpsjoystick",
        "com.gsmartstudio.fakegps",
        "ru.gavrikov.mocklocations",
        "org.hola",
        "com.fly.gps",
        "com.fakegps.mock",
        "com.rosteam.gpsemulator"
    )

    /** Returns true if the given fix was reported by a mock provider. */
    fun isMockFix(loc: Location?): Boolean {
        /**
         * With no fix there is nothing to flag, so null reads as not mocked.
         */
        if (loc == null) return false
        return try {
            // `isMock` exists from API 31 (S); older releases use the deprecated flag. Any failure
            // reads as not mocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock
            else @Suppress("DEPRECATION") loc.isFromMockProvider
        } catch (_: Throwable) { false }
    }

    fun scanInstalled(ctx: Context): InstalledFakeApps {
        // Without a package manager the result is empty and `any` is false.
        val pm = ctx.packageManager ?: return InstalledFakeApps(emptyList(), false)
        val hits = mutableListOf<String>()
        for (pkg in FAKE_GPS_APPS) {
            try {
                // This call throws NameNotFoundException when the package is absent, so reaching
                // the next line means it is installed.
                pm.getPackageInfo(pkg, 0)
                hits += pkg
            } catch (_: PackageManager.NameNotFoundException) { /* not installed */ }
            catch (_: Exception) { /* ignore */ }
        }
        return InstalledFakeApps(hits, hits.isNotEmpty())
    }
}
