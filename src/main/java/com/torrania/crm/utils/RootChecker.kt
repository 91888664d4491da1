package com.torrania.crm.utils

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Heuristic root check: a test-keys build, or an su binary in one of the usual places.
 */
object RootChecker {

    private val SU_PATHS = arrayOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/sd/xbin/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/system/app/Superuser.apk"
    )

    fun isProbablyRooted(@Suppress("UNUSED_PARAMETER") ctx: Context): Boolean {
        if (Build.TAGS?.contains("test-keys") == true) return true
        // An unreadable path counts as absent.
        return SU_PATHS.any { runCatching { File(it).exists() }.getOrDefault(false) }
    }
}
