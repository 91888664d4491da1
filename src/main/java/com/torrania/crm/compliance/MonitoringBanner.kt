/*
 * Builds the ongoing notification that tells the user monitoring is active. ensureChannel creates
 * the low-importance channel once, and build calls it before assembling a notification whose tap
 * opens MainActivity. build only returns the Notification and never posts it. A caller posts it,
 * or uses it for a foreground service, under NOTIFICATION_ID, so repeated posts replace one
 * banner.
 */
package com.torrania.crm.compliance

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.torrania.crm.MainActivity
import com.torrania.crm.R

/**
 * Persistent, ongoing notification showing that monitoring is active.
 */
object MonitoringBanner {
    /**
     * The channel id must stay fixed, because after creation the system keeps the channel's
     * user-visible settings under this id.
     */
    const val CHANNEL_ID = "workops_monitoring"
    const val NOTIFICATION_ID = 9301

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel already exists, so repeated calls from build are cheap
        // and do not recreate it.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Workforce Monitoring",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Always-on transparency banner so you always know monitoring is active."
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    fun build(ctx: Context, status: String = "Active monitoring"): Notification {
        ensureChannel(ctx)
        // With request code 0 and FLAG_UPDATE_CURRENT, every build reuses one PendingIntent and
        // refreshes its Intent. FLAG_IMMUTABLE stops other apps from altering it.
        val openIntent = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The status text appears as the collapsed line and again as the first line of the
        // expanded text.
        return NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setContentTitle("Acme FieldSuite")
            .setContentText(status)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$status\n" +
                "This device is enrolled in your employer's workforce monitoring program. " +
                "Tap for details."
            ))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setShowWhen(false)
            .setContentIntent(openIntent)
            .build()
    }
}
