/*
 * Probes the package manager for two fixed lists of package names and returns which ones are
 * installed, split into remote-control and automation groups, with any set when either group is
 * non-empty. Without a package manager it returns an empty verdict.
 */
package com.torrania.crm.security.detectors

import android.content.Context

/**
 * Detects third-party remote-access / screen-sharing / automation apps.
 * Having one of these installed does NOT prove misuse, it only flags their
 * presence in the package manager.
 */
object RemoteControlDetector {

    /**
     * Both lists keep the order of their source arrays and hold only installed names.
     */
    data class Verdict(
        val remoteControlPackages: List<String>,
        val automationPackages: List<String>,
        val any: Boolean
    )

    private val REMOTE_CONTROL_APPS = arrayOf(
        "com.teamviewer.teamviewer.market.mobile",
        "com.teamviewer.quicksupport.market",
        "com.anydesk.anydeskandroid",
        "com.splashtop.remote.business",
        "com.splashtop.streamer",
        "com.zoho.assist",
        "com.airdroid",
        "com.sand.airdroid",
        "com.microsoft.rdc.android",
        "com.realvnc.viewer.android",
        "com.scrcpy.client",
        "com.truedevelopersstudio.automatictap.autoclicker",
        "com.cookiegames.autoclicker",
        "com.x0.strai.frep",
        "com.macroapp.autoclicker",
        "com.icecoldapps.autoclicker"
    )

    private val ACCESSIBILITY_AUTOMATION_APPS = arrayOf(
        "com.tasker.taskerm",
        "net.dinglisch.android.taskerm",
        "com.macrodroid.tools"
    )

    fun scan(ctx: Context): Verdict {
        val pm = ctx.packageManager ?: return Verdict(emptyList(), emptyList(), false)
        val rc = mutableListOf<String>()
        val auto = mutableListOf<String>()
        for (pkg in REMOTE_CONTROL_APPS) {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // add means it is installed; any other exception also leaves the package out.
            try { pm.getPackageInfo(pkg, 0); rc += pkg }
            catch (_: android.content.pm.PackageManager.NameNotFoundException) { }
            catch (_: Exception) { }
        }
        for (pkg in ACCESSIBILITY_AUTOMATION_APPS) {
            try { pm.getPackageInfo(pkg, 0); auto += pkg }
            catch (_: android.content.pm.PackageManager.NameNotFoundException) { }
            catch (_: Exception) { }
        }
        /**
         * E.g. one automation hit and no remote-control hits still gives any = true.
         */
        return Verdict(rc, auto, rc.isNotEmpty() || auto.isNotEmpty())
    }
}
