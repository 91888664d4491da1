package com.torrania.crm.screens

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.torrania.crm.databinding.ActivityCrmWebviewBinding
import com.torrania.crm.utils.PrefsHelper

/**
 * Full-screen WebView for CRM pages.
 *
 * Auth: when a token is stored, the first load goes through the mobile-bridge
 * endpoint with `token=<jwt>&next=<path>`; otherwise the requested path is
 * opened directly.
 *
 * Hardening:
 *  - Cookies persist (CookieManager.setAcceptCookie + setAcceptThirdPartyCookies).
 *  - URL whitelist: only the CRM host loads inside the WebView;
 *    other http(s) links and mailto:/tel:/sms:/whatsapp: links open
 *    in an external app via Intent.ACTION_VIEW.
 *  - JS enabled. No @JavascriptInterface is exposed.
 */
class CrmWebViewActivity : AppCompatActivity() {

    private lateinit var b: ActivityCrmWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCrmWebviewBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.toolbar.setNavigationOnClickListener { finish() }

        setupWebView()
        wireBackPress()
        loadInitial()
    }

    private fun setupWebView() {
        // Accept cookies, including third-party ones.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // This setting is per WebView, so it needs the view instance, unlike setAcceptCookie.
        cm.setAcceptThirdPartyCookies(b.webView, true)

        with(b.webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            // Append the app tag to the user agent.
            userAgentString = "${userAgentString ?: ""}$UA_SUFFIX"
        }

        b.webView.webViewClient = object : WebViewClient() {
            // WebView does not call this for loadUrl(), so the first load from loadInitial never
            // passes through handleUrl. Returning true cancels the WebView's own load.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUrl(request.url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                b.progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                b.progress.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                Log.w(TAG, "onReceivedError: ${error?.description} for ${request?.url}")
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                Log.w(TAG, "onReceivedHttpError: ${errorResponse?.statusCode} for ${request?.url}")
            }

        }

        b.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 the bar hides. onPageStarted and onPageFinished also toggle it, so either
                // source can show or hide the bar.
                if (newProgress in 0..99) {
                    b.progress.visibility = View.VISIBLE
                    b.progress.setProgressCompat(newProgress, true)
                } else {
                    b.progress.visibility = View.GONE
                }
            }
        }

        b.webView.setDownloadListener { url, _, _, _, _ ->
            // Hand downloads to an external app.
            try {
                val name = URLUtil.guessFileName(url, null, null)
                Log.i(TAG, "Download requested: $name")
                // The guessed file name is only logged. If no app handles the URL, startActivity
                // throws and the toast is shown instead of a crash.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Log.w(TAG, "download dispatch failed: ${e.message}")
                Toast.makeText(this, "Could not start download", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Decides what to do with a navigation request.
     * @return true if we handled it externally, false to let the WebView load.
     */
    private fun handleUrl(uri: Uri): Boolean {
        // A missing scheme or host becomes "" so the checks below just fail to match.
        val scheme = uri.scheme?.lowercase() ?: ""
        val host = uri.host?.lowercase() ?: ""
        // Always-external schemes — delegate to system handlers.
        if (scheme == "tel" || scheme == "mailto" || scheme == "sms" || scheme == "whatsapp") {
            launchExternal(uri); return true
        }
        // wa.me / whatsapp.com → open in WhatsApp app / web.
        if (host == "wa.me" || host.endsWith("whatsapp.com")) {
            launchExternal(uri); return true
        }
        // Same-origin → WebView.
        if (host == "portal.example" || host.endsWith(".portal.example")) return false
        // Anything else → system browser.
        if (scheme == "http" || scheme == "https") {
            launchExternal(uri); return true
        }
        // Only schemes other than the listed ones and http(s) get here, such as about: or data:.
        // The WebView loads these itself.
        return false
    }

    private fun launchExternal(uri: Uri) {
        try {
            // startActivity throws when no installed app handles the intent.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Log.w(TAG, "launchExternal failed: ${e.message}")
            Toast.makeText(this, "No app available to open this link", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadInitial() {
        val token = PrefsHelper.token(this) ?: ""
        val path  = intent.getStringExtra(EXTRA_PATH)?.takeIf { it.startsWith("/") } ?: DEFAULT_PATH
        val url = if (token.isNotBlank()) {
            // Uri.Builder encodes the query values, so next=/crm/pulse is sent as
            // next=%2Fcrm%2Fpulse.
            Uri.parse(BASE_URL).buildUpon()
                .path(BRIDGE_PATH)
                .appendQueryParameter("token", token)
                .appendQueryParameter("next", path)
                .build()
                .toString()
        } else {
            // Not paired — open the page directly without the bridge.
            "$BASE_URL$path"
        }
        b.webView.loadUrl(url)
    }

    private fun wireBackPress() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback disables itself before dispatching again. Otherwise it would catch
                // its own dispatch and loop, and the default handler would never finish the
                // activity.
                if (b.webView.canGoBack()) b.webView.goBack()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })
    }

    override fun onPause() { super.onPause(); b.webView.onPause() }
    override fun onResume() { super.onResume(); b.webView.onResume() }
    override fun onDestroy() {
        // Detach and destroy the WebView so it isn't leaked.
        try {
            // The view is detached from its parent before destroy(). Exceptions are swallowed so
            // super.onDestroy() always runs.
            b.webView.stopLoading()
            (b.webView.parent as? ViewGroup)?.removeView(b.webView)
            b.webView.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CrmWebViewActivity"
        private const val BASE_URL = "https://portal.example"
        private const val BRIDGE_PATH = "/api/auth/mobile-bridge"
        /**
         * The leading space separates this tag from the existing user agent, which is treated as
         * "" when null.
         */
        private const val UA_SUFFIX = " TorraniaCRMApp/1.16.0-debug"
        private const val DEFAULT_PATH = "/crm/dashboard"
        const val EXTRA_PATH = "extra_path"
    }
}
