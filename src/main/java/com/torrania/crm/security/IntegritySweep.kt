/*
 * Runs the root, emulator, VPN, fake GPS, remote control and developer mode checks one after
 * another on the caller's thread, then packs their results into one Result. When emit is true,
 * each positive finding is passed to SecurityEventLogger with a severity. The logger uploads in
 * the background, so run returns without waiting for the network. Only root, emulator, remote
 * control and fake GPS findings count toward anyHigh. A VPN or developer mode is logged as WARN
 * and reported in its own field.
 */
package com.torrania.crm.security

import android.content.Context
import com.torrania.crm.security.detectors.DeveloperModeDetector
import com.torrania.crm.security.detectors.EmulatorDetector
import com.torrania.crm.security.detectors.FakeGpsDetector
import com.torrania.crm.security.detectors.RemoteControlDetector
import com.torrania.crm.security.detectors.VpnDetector
import com.torrania.crm.utils.RootChecker

/**
 * INTEGRITY SWEEP
 * ------------------------------------------------------------------
 * Runs every detector in a single call and, when `emit` is set, logs
 * each finding through [SecurityEventLogger].
 *
 * Returns an [Result] data class with all signals plus a single
 * derived [Result.anyHigh] boolean.
 */
object IntegritySweep {

    /**
     * A flat copy of the detector results; the mock location flag is logged but has no field here.
     */
    data class Result(
        val rooted: Boolean,
        val emulatorScore: Int,
        val emulatorSignals: List<String>,
        val vpnActive: Boolean,
        val fakeGpsApps: List<String>,
        val remoteControlApps: List<String>,
        val automationApps: List<String>,
        val devModeOn: Boolean,
        val adbDebugOn: Boolean,
        val anyHigh: Boolean
    )

    /**
     * Pass emit = false to read the results without sending any events.
     */
    fun run(ctx: Context, emit: Boolean = true): Result {
        val rooted     = RootChecker.isProbablyRooted(ctx)
        val emu        = EmulatorDetector.check(ctx)
        val vpn        = VpnDetector.isActive(ctx)
        val fakeApps   = FakeGpsDetector.scanInstalled(ctx)
        val remote     = RemoteControlDetector.scan(ctx)
        val dev        = DeveloperModeDetector.snapshot(ctx)

        /**
         * Example: a device with only a VPN and ADB debugging on gives anyHigh = false, while
         * rooted alone gives true.
         */
        val anyHigh = rooted
            || emu.isLikelyEmulator
            || remote.any
            || fakeApps.any

        /**
         * Each condition is checked on its own, so one run can send several events, one per
         * positive detector.
         */
        if (emit) {
            if (rooted)                       SecurityEventLogger.log(ctx, "device.rooted",            SecurityEventLogger.Severity.HIGH)
            if (emu.isLikelyEmulator)         SecurityEventLogger.log(ctx, "device.emulator",          SecurityEventLogger.Severity.HIGH,
                mapOf("score" to emu.score, "signals" to emu.signals))
            // The VPN event carries the detector's own details map, while the other events build
            // their maps here.
            if (vpn)                          SecurityEventLogger.log(ctx, "network.vpn_active",       SecurityEventLogger.Severity.WARN,
                VpnDetector.details(ctx))
            if (fakeApps.any)                 SecurityEventLogger.log(ctx, "location.fake_gps_app_installed", SecurityEventLogger.Severity.HIGH,
                mapOf("packages" to fakeApps.installedPackages))
            if (remote.any)                   SecurityEventLogger.log(ctx, "device.remote_control_apps", SecurityEventLogger.Severity.HIGH,
                mapOf("remote_packages" to remote.remoteControlPackages, "automation_packages" to remote.automationPackages))
            // Sent if any developer setting is on, and all three flags go with it.
            if (dev.any)                      SecurityEventLogger.log(ctx, "device.developer_mode",    SecurityEventLogger.Severity.WARN,
                mapOf("developer_options" to dev.developerOptionsOn, "adb_debug" to dev.adbDebuggingOn, "mock_location" to dev.mockLocationAllowed))
        }

        return Result(
            rooted = rooted,
            emulatorScore = emu.score,
            emulatorSignals = emu.signals,
            vpnActive = vpn,
            fakeGpsApps = fakeApps.installedPackages,
            remoteControlApps = remote.remoteControlPackages,
            automationApps = remote.automationPackages,
            devModeOn = dev.developerOptionsOn,
            adbDebugOn = dev.adbDebuggingOn,
            anyHigh = anyHigh
        )
    }
}
