/*
 * Checks the consent flow and the monitoring banner. The consent screen must keep accept disabled
 * until the box is ticked, then record acceptance, open login and report a compliance event.
 * ConsentManager must store, report and revoke the accepted policy version.
 */
package com.torrania.crm.compliance

import android.app.Notification
import android.app.NotificationManager
import android.widget.Button
import android.widget.CheckBox
import com.torrania.crm.BackendTest
import com.torrania.crm.LoginActivity
import com.torrania.crm.security.DeviceFingerprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComplianceTest : BackendTest() {

    private fun consentScreen() = Robolectric.buildActivity(ConsentActivity::class.java).setup().get()

    @Test fun tickAndAcceptRecordsConsentAndOpensLogin() {
        val a = consentScreen()
        // CheckBox is itself a Button, so the accept button is the one Button that is not a
        // CheckBox.
        val accept = views(a.window.decorView, Button::class.java).single { it !is CheckBox }
        views(a.window.decorView, CheckBox::class.java).single().isChecked = true
        assertTrue(accept.isEnabled)
        accept.performClick()

        assertTrue(ConsentManager.hasAccepted(ctx))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The event is posted in the background, so the backend's list is polled; the backend
        // accepts security events sent before sign-in.
        waitUntil("the consent event") { backend.securityEvents.any { it["event_type"].asString == "compliance.consent_accepted" } }
        val event = backend.securityEvents.first { it["event_type"].asString == "compliance.consent_accepted" }
        assertEquals(DeviceFingerprint.compute(ctx), event["device_fingerprint"].asString)
    }

    @Test fun acceptWithoutTheTickRecordsNothing() {
        val a = consentScreen()
        val accept = views(a.window.decorView, Button::class.java).single { it !is CheckBox }
        assertFalse(accept.isEnabled)
        // performClick reaches the click listener even on a disabled button, so the toast shows
        // that the handler itself checks the tick.
        accept.performClick()
        assertEquals("Please tick the box first", ShadowToast.getTextOfLatestToast())
        assertFalse(ConsentManager.hasAccepted(ctx))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun consentRecordSnapshotAndRevoke() {
        ConsentManager.recordAcceptance(ctx, "42")
        assertTrue(ConsentManager.hasAccepted(ctx))
        // While consent stands, the snapshot reports the employee id given and the current policy
        // version; after revoke, the version reads 0.
        val snap = ConsentManager.snapshot(ctx)
        assertEquals("42", snap["employee_id"])
        assertEquals(ConsentManager.CURRENT_POLICY_VERSION, snap["accepted_version"])

        ConsentManager.revoke(ctx)
        assertFalse(ConsentManager.hasAccepted(ctx))
        assertEquals(0, ConsentManager.snapshot(ctx)["accepted_version"])
        waitUntil("the revocation event") { backend.securityEvents.any { it["event_type"].asString == "compliance.consent_revoked" } }
    }

    @Test fun bannerIsOngoingOnItsOwnLowChannel() {
        val n = MonitoringBanner.build(ctx, "On shift")
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MonitoringBanner.CHANNEL_ID, n.channelId)
        // The test expects build to have registered this channel, at low importance.
        val channel = ctx.getSystemService(NotificationManager::class.java).getNotificationChannel(MonitoringBanner.CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    }
}
