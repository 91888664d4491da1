/*
 * Reads three device settings through the content resolver and bundles them as a Snapshot whose
 * any flag is true when at least one is on; each read falls back to false if it throws, so a
 * snapshot is always produced.
 */
package com.torrania.crm.security.detectors

import android.content.Context
import android.provider.Settings

/**
 * Reports whether Android's Developer Options, ADB debugging or the legacy
 * `mock_location` setting are switched on.
 */
object DeveloperModeDetector {

    data class Snapshot(
        val developerOptionsOn: Boolean,
        val adbDebuggingOn: Boolean,
        val mockLocationAllowed: Boolean
    ) {
        val any: Boolean get() = developerOptionsOn || adbDebuggingOn || mockLocationAllowed
    }

    fun snapshot(ctx: Context): Snapshot {
        val cr = ctx.contentResolver
        val dev = try {
            // A missing setting reads as the default 0, so it counts as off.
            Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        } catch (_: Throwable) { false }
        val adb = try {
            Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (_: Throwable) { false }
        val mock = try {
            Settings.Secure.getString(cr, Settings.Secure.ALLOW_MOCK_LOCATION) == "1"
        } catch (_: Throwable) { false }
        return Snapshot(dev, adb, mock)
    }
}
