/*
 * Checks the integrity sweep, the security logger's fallback queue, the device fingerprint and the
 * mock-location check, using the shadow package manager and the in-memory backend.
 */
package com.torrania.crm.security

import android.content.pm.PackageInfo
import android.location.Location
import com.torrania.crm.BackendTest
import com.torrania.crm.security.detectors.FakeGpsDetector
import com.torrania.crm.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityTest : BackendTest() {

    @Test fun sweepReportsAFakeGpsAppAndTheBackendReceivesTheEvent() {
        // Installing the package through the shadow package manager is enough for the sweep to
        // list it as a fake-GPS app and mark the result high.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.lexa.fakegps" })
        val result = IntegritySweep.run(ctx)
        assertEquals(listOf("com.lexa.fakegps"), result.fakeGpsApps)
        assertTrue(result.anyHigh)
        // The event is posted in the background; it must carry severity HIGH and name the package
        // under details.packages.
        waitUntil("the fake-GPS event") {
            backend.securityEvents.any { it["event_type"].asString == "location.fake_gps_app_installed" }
        }
        val event = backend.securityEvents.first { it["event_type"].asString == "location.fake_gps_app_installed" }
        assertEquals("HIGH", event["severity"].asString)
        assertEquals("com.lexa.fakegps", event["details"].asJsonObject["packages"].asJsonArray[0].asString)
    }

    @Test fun anEventTheBackendRefusesIsQueuedInPrefs() {
        // A token the backend never issued draws a 401, so the event is kept in the
        // workops_security preferences as a JSON array, with the null detail value stored as JSON
        // null.
        PrefsHelper.saveLogin(ctx, "expired-token", 7)
        SecurityEventLogger.log(ctx, "test.refused", SecurityEventLogger.Severity.INFO, mapOf("note" to null))
        val prefs = ctx.getSharedPreferences("workops_security", 0)
        waitUntil("the queued event") { prefs.getString("workops_security_pending", null) != null }
        val queued = org.json.JSONArray(prefs.getString("workops_security_pending", null))
        assertEquals("test.refused", queued.getJSONObject(0).getString("event_type"))
        assertTrue(queued.getJSONObject(0).getJSONObject("details").isNull("note"))
        assertTrue(backend.securityEvents.isEmpty())
    }

    @Test fun fingerprintIsStableSha256Hex() {
        val fp = DeviceFingerprint.compute(ctx)
        // 64 lowercase hex digits is the length of a SHA-256 digest; the value must repeat across
        // calls and match the summary's fingerprint entry.
        assertTrue(fp.matches(Regex("[0-9a-f]{64}")))
        assertEquals(fp, DeviceFingerprint.compute(ctx))
        assertEquals(fp, DeviceFingerprint.summary(ctx)["fingerprint"])
    }

    @Test fun mockFixIsFlaggedAndNoFixIsNot() {
        val fix = Location("gps").apply { isMock = true }
        assertTrue(FakeGpsDetector.isMockFix(fix))
        assertFalse(FakeGpsDetector.isMockFix(Location("gps")))
        // A null location counts as not mocked.
        assertFalse(FakeGpsDetector.isMockFix(null))
    }
}
