/*
 * Turns each security event into a JSON payload and posts it to the backend endpoint in the
 * background. If the upload fails or is rejected, the payload is added to a JSON array string in
 * private shared preferences. A single-thread executor runs every upload and every local append,
 * so events go out one at a time in the order they were logged. The caller only builds the payload
 * and writes a log line before returning.
 */
package com.torrania.crm.security

import android.content.Context
import android.util.Log
import com.torrania.crm.api.ApiClient
import com.torrania.crm.utils.PrefsHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * SECURITY EVENT LOGGER
 * ------------------------------------------------------------------
 * Posts security events to the backend (best-effort) and queues them
 * locally when the upload fails or is rejected.
 */
object SecurityEventLogger {

    private const val TAG          = "WorkOpsSecurity"
    private const val ENDPOINT     = "/api/workops/security-events"
    private const val PENDING_KEY  = "workops_security_pending"

    enum class Severity { INFO, WARN, HIGH, CRITICAL }

    /**
     * With one worker, the read-modify-write in queueLocally never runs on two threads at once.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Fire-and-forget log. Failed or rejected uploads are queued
     * locally.
     */
    fun log(
        ctx: Context,
        eventType: String,
        severity: Severity = Severity.WARN,
        details: Map<String, Any?> = emptyMap()
    ) {
        // The payload, including the timestamp and fingerprint, is built on the caller's thread,
        // so the timestamp is the time of logging, not of sending.
        val payload = JSONObject().apply {
            put("event_type", eventType)
            put("severity", severity.name)
            put("device_fingerprint", DeviceFingerprint.compute(ctx))
            put("ts", System.currentTimeMillis())
            // Null values become JSONObject.NULL, so their keys still appear as JSON null.
            put("details", JSONObject(details.mapValues { it.value ?: JSONObject.NULL }))
        }
        Log.w(TAG, "[$severity] $eventType: $details")
        executor.execute {
            try {
                val body = payload.toString().toRequestBody(
                    "application/json".toMediaType()
                )
                // The token is read when the upload runs, so a token saved after the log call is
                // still used.
                val token = PrefsHelper.token(ctx)
                val req = Request.Builder()
                    .url("https://crm-backend.example$ENDPOINT")
                    .post(body)
                    .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
                    .build()
                // use closes the response on every path.
                ApiClient.okHttpRaw().newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // Any non-2xx status queues the event, just as a thrown exception does.
                        queueLocally(ctx, payload.toString())
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to ship event: ${e.message}")
                queueLocally(ctx, payload.toString())
            }
        }
    }

    /**
     * Appends by editing the string: a stored "[A]" plus event B becomes "[A,B]", and an empty
     * "[]" becomes "[B]".
     */
    private fun queueLocally(ctx: Context, json: String) {
        try {
            val sp = ctx.getSharedPreferences("workops_security", Context.MODE_PRIVATE)
            val current = sp.getString(PENDING_KEY, "[]") ?: "[]"
            // Append the event to the JSON array string kept in prefs
            val merged = if (current == "[]") "[$json]"
                         else current.dropLast(1) + "," + json + "]"
            // apply writes to disk asynchronously, and a failure here is swallowed, so the event
            // is then lost.
            sp.edit().putString(PENDING_KEY, merged).apply()
        } catch (_: Throwable) { /* best-effort */ }
    }
}
