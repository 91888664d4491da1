/*
 * Checks MessagesPoller.pollOnce, a suspend call run here with runBlocking, against messages
 * seeded in the backend and the last_seen_id kept in the workops_msg preferences.
 */
package com.torrania.crm.api

import android.app.NotificationManager
import android.content.Context
import com.torrania.crm.BackendTest
import com.torrania.crm.stubs.StandInBackend.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesPollerTest : BackendTest() {

    @Test fun onePassNotifiesUnreadMessagesAboveLastSeenAndMarksThemRead() {
        signIn()
        val prefs = ctx.getSharedPreferences("workops_msg", Context.MODE_PRIVATE)
        prefs.edit().putLong("last_seen_id", 2).apply()
        backend.messages += listOf(
            Message(2, "Old", "seen on an earlier pass"),
            Message(3, "Read", "already read", readAt = "2026-12-14T10:00:00Z"),
            Message(4, "Target", "Visit 3 stores today", priority = "URGENT"),
        )
        // With last_seen_id at 2, message 2 is not above it and message 3 is already read, so only
        // message 4 qualifies, giving one notification and a count of 1.
        assertEquals(1, runBlocking { MessagesPoller.pollOnce(ctx) })

        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Target"), shown.map { it.extras.getString("android.title") })
        // last_seen_id moves to 4, the highest id fetched, and only the notified message is marked
        // read; message 2 keeps readAt null.
        assertEquals(4L, prefs.getLong("last_seen_id", 0))
        assertNotNull(backend.messages[2].readAt)
        assertNull(backend.messages[0].readAt)
    }

    @Test fun withoutATokenNothingIsFetched() {
        backend.messages += Message(1, "Hi", "there")
        // With no session no request is made at all, not even one the backend would refuse.
        assertEquals(0, runBlocking { MessagesPoller.pollOnce(ctx) })
        assertTrue(backend.requests.isEmpty())
    }
}
