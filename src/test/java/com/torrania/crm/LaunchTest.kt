package com.torrania.crm

import android.app.NotificationManager
import android.widget.Button
import android.widget.EditText
import com.torrania.crm.compliance.ConsentActivity
import com.torrania.crm.compliance.ConsentManager
import com.torrania.crm.compliance.MonitoringBanner
import com.torrania.crm.fragments.OrdersFragment
import com.torrania.crm.screens.ManualEntryActivity
import com.torrania.crm.stubs.StandInBackend
import com.torrania.crm.utils.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest : BackendTest() {

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun withoutConsentTheLauncherOpensConsent() {
        val main = launch()
        assertEquals(ConsentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test fun withConsentButNoTokenTheLauncherOpensLogin() {
        ConsentManager.recordAcceptance(ctx)
        val main = launch()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun signedInShowsOrdersPostsBannerAndPollsMessages() {
        ConsentManager.recordAcceptance(ctx)
        signIn()
        backend.messages += StandInBackend.Message(1, "Visit", "Call the Pune lead")
        val main = launch()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is OrdersFragment)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        assertNotNull(nm.getNotification(MonitoringBanner.NOTIFICATION_ID))
        waitUntil("the poll marks the message read") { backend.messages[0].readAt != null }

        main.findViewById<Button>(R.id.btnManualEntry).performClick()
        assertEquals(ManualEntryActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    private fun login(email: String, password: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etEmail).setText(email)
        a.findViewById<EditText>(R.id.etPassword).setText(password)
        a.findViewById<Button>(R.id.btnLogin).performClick()
        return a
    }

    @Test fun loginWithGoodCredentialsStoresTheSessionAndOpensMain() {
        backend.users += StandInBackend.User(7, "asha@example.com", "Asha", "s3cret")
        val a = login("asha@example.com", "s3cret")
        waitUntil("the main screen") { a.isFinishing }
        assertEquals(7L, PrefsHelper.userId(ctx))
        assertNotNull(PrefsHelper.token(ctx))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun loginWithAWrongPasswordShowsTheBackendsMessage() {
        backend.users += StandInBackend.User(7, "asha@example.com", "Asha", "s3cret")
        login("asha@example.com", "nope")
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast())
        assertNull(PrefsHelper.token(ctx))
    }

    @Test fun loginWithAnEmptyFieldSendsNothing() {
        login("asha@example.com", "")
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requests.isEmpty())
    }
}
