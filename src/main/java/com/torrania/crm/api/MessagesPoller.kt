/*
 * Fetches the message list with the stored bearer token and posts a notification for each unread
 * message whose id is above the saved last-seen id. It then asks the server to mark those ids
 * read. The only persisted state is that last-seen id, kept in private shared preferences, and it
 * stops later passes from notifying the same messages again. pollOnce creates the channel first,
 * posts through showNotification, and calls markRead last, after last-seen has been saved.
 */
package com.torrania.crm.api

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.torrania.crm.MainActivity
import com.torrania.crm.R
import com.torrania.crm.utils.PrefsHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Polls /api/workops/messages, shows a notification for any unread messages
 * newer than the last seen id, then bulk-marks them as read.
 */
object MessagesPoller {

    private const val TAG = "WorkOpsMsgPoll"
    private const val PREFS = "workops_msg"
    private const val KEY_LAST_SEEN_ID = "last_seen_id"
    private const val CHANNEL_ID = "workops_messages"
    /**
     * Notification ids are this base plus the low 16 bits of a message id, so they fall in
     * 5000..70535.
     */
    private const val NOTIFICATION_BASE_ID = 5000

    /** Run one poll pass. Returns the number of new messages turned into notifications, or 0 on failure. */
    suspend fun pollOnce(ctx: Context): Int {
        // Without a saved token the pass returns 0 and makes no request.
        val token = PrefsHelper.token(ctx) ?: return 0
        var newCount = 0
        ensureChannel(ctx)
        try {
            val req = okhttp3.Request.Builder()
                .url("https://workops.example/api/workops/messages")
                .header("Authorization", "Bearer $token")
                .build()
            // The call blocks the current thread, and use closes the response. Each return inside
            // the block exits pollOnce and leaves last-seen unchanged.
            ApiClient.okHttpRaw().newCall(req).execute().use { r ->
                if (!r.isSuccessful) return 0
                val body = r.body?.string() ?: return 0
                val json = JSONObject(body)
                if (!json.optBoolean("ok")) return 0
                val messages: JSONArray = json.optJSONArray("messages") ?: return 0

                val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The default of 0 makes the first pass treat every listed message as new.
                val lastSeen = prefs.getLong(KEY_LAST_SEEN_ID, 0L)
                var maxId = lastSeen
                val unreadIds = mutableListOf<Long>()

                for (i in 0 until messages.length()) {
                    val m = messages.getJSONObject(i)
                    val id = m.getLong("id")
                    // With lastSeen 10 and ids 9, 11 and 12, id 9 is skipped and maxId ends at 12.
                    if (id <= lastSeen) continue
                    if (id > maxId) maxId = id
                    // Only notify for unread ones; read ones still update last-seen.
                    if (m.isNull("read_at")) {
                        showNotification(ctx, m)
                        unreadIds.add(id)
                        newCount++
                    }
                }
                // Last-seen is saved before markRead, so a failed mark-read call does not lead to
                // these messages being notified again.
                if (maxId > lastSeen) prefs.edit().putLong(KEY_LAST_SEEN_ID, maxId).apply()
                if (unreadIds.isNotEmpty()) markRead(ctx, token, unreadIds)
            }
        } catch (e: Exception) {
            // Any exception, including malformed JSON, reports 0 even if some notifications were
            // already posted.
            newCount = 0
            Log.w(TAG, "poll: ${e.message}")
        }
        return newCount
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so its name and importance are set only when it is
        // first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, "Manager Messages", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Push messages from your manager"
        }
        nm.createNotificationChannel(ch)
    }

    private fun showNotification(ctx: Context, m: JSONObject) {
        val title = m.optString("title", "Message")
        val body  = m.optString("body", "")
        val priority = m.optString("priority", "NORMAL")
        val id = m.optLong("id", 0L)

        // Using the message id as the request code gives each message its own PendingIntent.
        val tap = PendingIntent.getActivity(
            ctx, id.toInt(),
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The priority mapping matters on devices before Android 8; newer devices use the
        // channel's importance instead.
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .setPriority(
                when (priority) {
                    "URGENT" -> NotificationCompat.PRIORITY_MAX
                    "HIGH"   -> NotificationCompat.PRIORITY_HIGH
                    "LOW"    -> NotificationCompat.PRIORITY_LOW
                    else     -> NotificationCompat.PRIORITY_DEFAULT
                }
            )
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // For example, id 70000 masks to 4464, giving notification id 9464. Ids that differ by
        // 65536 share a slot and replace each other.
        nm.notify(NOTIFICATION_BASE_ID + (id.toInt() and 0xFFFF), notif)
    }

    private fun markRead(ctx: Context, token: String, ids: List<Long>) {
        // Failures are swallowed and the server's reply is not read.
        try {
            // The body has the shape {"ids": [...]} and holds only the ids notified in this pass.
            val payload = JSONObject().put("ids", JSONArray(ids)).toString()
            val req = okhttp3.Request.Builder()
                .url("https://workops.example/api/workops/messages")
                .patch(payload.toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $token")
                .build()
            ApiClient.okHttpRaw().newCall(req).execute().use { }
        } catch (e: Exception) { /* best-effort */ }
    }
}
