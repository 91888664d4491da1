/*
 * Stores and reads an employee's monitoring consent in a private SharedPreferences file. Consent
 * is valid only when the accepted flag is set and the stored policy version equals
 * CURRENT_POLICY_VERSION. Raising that constant therefore makes earlier acceptances fail
 * hasAccepted until recordAcceptance runs again. Both recordAcceptance and revoke write prefs
 * first and then emit a SecurityEventLogger event. snapshot exposes the raw stored values next to
 * the current version.
 */
package com.torrania.crm.compliance

import android.content.Context

import com.torrania.crm.security.DeviceFingerprint
import com.torrania.crm.security.SecurityEventLogger

/**
 * Records explicit employee consent to workforce monitoring.
 *
 * The consent flag is stored in workops_compliance prefs and logged via
 * SecurityEventLogger.
 */
object ConsentManager {

    /**
     * All four keys live in this one prefs file, which revoke clears as a whole.
     */
    private const val PREFS = "workops_compliance"
    private const val KEY_ACCEPTED = "consent_accepted"
    private const val KEY_ACCEPTED_AT = "consent_accepted_at"
    private const val KEY_ACCEPTED_VERSION = "consent_accepted_version"
    private const val KEY_EMPLOYEE_ID = "consent_employee_id"

    /** Consent only counts if it was given for this policy version. */
    const val CURRENT_POLICY_VERSION = 1

    fun hasAccepted(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored version this reads 0, which never matches CURRENT_POLICY_VERSION, so a
        // fresh install reports false.
        val v = prefs.getInt(KEY_ACCEPTED_VERSION, 0)
        return prefs.getBoolean(KEY_ACCEPTED, false) && v == CURRENT_POLICY_VERSION
    }

    fun recordAcceptance(ctx: Context, employeeId: String? = null) {
        // The same timestamp is both persisted and logged, so the two records agree.
        val now = System.currentTimeMillis()
        // apply() writes to disk asynchronously but updates the in-memory prefs at once, so an
        // immediate hasAccepted already sees the new values.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putLong(KEY_ACCEPTED_AT, now)
            .putInt(KEY_ACCEPTED_VERSION, CURRENT_POLICY_VERSION)
            .putString(KEY_EMPLOYEE_ID, employeeId ?: "")
            .apply()
        SecurityEventLogger.log(
            ctx,
            "compliance.consent_accepted",
            SecurityEventLogger.Severity.INFO,
            mapOf(
                "policy_version" to CURRENT_POLICY_VERSION,
                "accepted_at" to now,
                "employee_id" to employeeId,
                "device_fingerprint" to DeviceFingerprint.compute(ctx),
            )
        )
    }

    /**
     * Returns the raw stored values with defaults (false, 0, 0 and an empty id) when nothing is
     * stored, such as after revoke.
     */
    fun snapshot(ctx: Context): Map<String, Any?> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return mapOf(
            "accepted" to prefs.getBoolean(KEY_ACCEPTED, false),
            "accepted_at" to prefs.getLong(KEY_ACCEPTED_AT, 0L),
            "accepted_version" to prefs.getInt(KEY_ACCEPTED_VERSION, 0),
            "current_version" to CURRENT_POLICY_VERSION,
            "employee_id" to prefs.getString(KEY_EMPLOYEE_ID, ""),
        )
    }

    /** Wipe consent and log the revocation. */
    fun revoke(ctx: Context) {
        // Clearing every key makes hasAccepted return false until consent is recorded again.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        SecurityEventLogger.log(ctx, "compliance.consent_revoked", SecurityEventLogger.Severity.HIGH)
    }
}
