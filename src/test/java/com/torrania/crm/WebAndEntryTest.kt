/*
 * Checks the screens that forward into the in-app web view and the manual time entry form.
 * Forwarding screens finish at once after starting CrmWebViewActivity; webViewFrom replays that
 * intent so tests can read the URL the web view loaded and ask its client how links are routed.
 * The entry tests submit the form and check the toast and what the backend stored.
 */
package com.torrania.crm

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.torrania.crm.screens.CrmWebViewActivity
import com.torrania.crm.screens.LivePulseActivity
import com.torrania.crm.screens.ManualEntryActivity
import com.torrania.crm.screens.SmartInsightsActivity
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
class WebAndEntryTest : BackendTest() {

    /** Starts [screen], follows it into the web view it forwards to, and returns that web view. */
    private fun webViewFrom(screen: Class<out android.app.Activity>): Pair<CrmWebViewActivity, WebView> {
        val forwarder = Robolectric.buildActivity(screen).setup().get()
        assertTrue(forwarder.isFinishing)
        val web = Robolectric.buildActivity(CrmWebViewActivity::class.java, shadowOf(forwarder).nextStartedActivity).setup().get()
        return web to web.findViewById(R.id.webView)
    }

    @Test fun withATokenLivePulseLoadsThroughTheBridge() {
        signIn()
        val (_, webView) = webViewFrom(LivePulseActivity::class.java)
        // With a session the page is reached through the bridge endpoint, which gets the wanted
        // path in next and the session token in token.
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("/api/auth/mobile-bridge", url.path)
        assertEquals("/crm/pulse", url.getQueryParameter("next"))
        assertTrue(url.getQueryParameter("token")!!.isNotBlank())
    }

    @Test fun withoutATokenSmartInsightsLoadsThePageAndLinksAreRouted() {
        val (web, webView) = webViewFrom(SmartInsightsActivity::class.java)
        // Without a session the page URL is loaded as it is.
        assertEquals("https://portal.example/admin/ai-insights", shadowOf(webView).lastLoadedUrl)

        // Builds a minimal main-frame GET with a gesture and no headers and asks the web view's
        // client whether to take the URL away from the web view; true means it was handed out as
        // an intent.
        fun route(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // A link on the portal's app host stays in the web view, so nothing is started.
        assertFalse(route("https://app.portal.example/crm/leads"))
        assertNull(shadowOf(web).nextStartedActivity)
        // Phone links, wa.me links and links to other hosts are each handed out as an intent.
        assertTrue(route("tel:+919876543210"))
        assertEquals("tel:+919876543210", shadowOf(web).nextStartedActivity.data.toString())
        assertTrue(route("https://wa.me/919876543210"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).nextStartedActivity.action)
        assertTrue(route("https://elsewhere.example/x"))
        assertEquals("elsewhere.example", shadowOf(web).nextStartedActivity.data!!.host)
    }

    /**
     * Returns the screen so a caller can wait for it to finish.
     */
    private fun entry(date: String, hours: String): ManualEntryActivity {
        val a = Robolectric.buildActivity(ManualEntryActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etDate).setText(date)
        a.findViewById<EditText>(R.id.etHours).setText(hours)
        a.findViewById<EditText>(R.id.etNotes).setText("Site visit")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        return a
    }

    @Test fun manualEntryRefusesABadDateOrZeroHours() {
        signIn()
        // A day-first date is refused by its format, and zero hours is refused as well, so 0
        // itself lies outside the accepted range.
        entry("15/12/2026", "2")
        assertEquals("Date must be YYYY-MM-DD", ShadowToast.getTextOfLatestToast())
        entry("2026-12-15", "0")
        assertEquals("Hours must be between 0 and 24", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.manualEntries.isEmpty())
    }

    @Test fun manualEntryIsSentAndHeldByTheBackend() {
        signIn()
        // Fractional hours are accepted and stored exactly as sent.
        val a = entry("2026-12-15", "1.5")
        waitUntil("the entry") { a.isFinishing }
        assertEquals("Entry submitted (pending review)", ShadowToast.getTextOfLatestToast())
        val held = backend.manualEntries.single()
        assertEquals("2026-12-15", held.date)
        assertEquals(1.5, held.hours, 0.0)
        assertEquals("Site visit", held.notes)
    }
}
