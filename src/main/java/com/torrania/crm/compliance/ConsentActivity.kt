/*
 * Shows the monitoring policy and gates the rest of the app on the employee accepting it. The
 * whole screen is built in code: a header, a weighted scroll area of titled text blocks, a
 * checkbox and an accept button. The button stays disabled until the box is ticked. On accept it
 * reads the signed-in user id, records acceptance through ConsentManager, then opens LoginActivity
 * in a fresh task and finishes itself.
 */
package com.torrania.crm.compliance

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.torrania.crm.LoginActivity
import com.torrania.crm.utils.PrefsHelper

/**
 * Consent screen. No XML layout — built in code.
 */
class ConsentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view tree comes from buildLayout instead of an inflated layout resource.
        setContentView(buildLayout())
    }

    private fun buildLayout(): View {
        // Converts dp to pixels and truncates; for example, 16dp at density 2.0 gives 32 px, and
        // 24dp gives 48 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val padLg = (24 * resources.displayMetrics.density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padLg, padLg, padLg, padLg)
            // Colour literals are ARGB Longs because 0xFF... exceeds Int range, so toInt()
            // reinterprets the bits as the packed colour int.
            setBackgroundColor(0xFF0B1220.toInt())
        }

        val header = TextView(this).apply {
            text = "Acme FieldSuite"
            textSize = 26f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        val subHeader = TextView(this).apply {
            text = "Workforce Intelligence Operations"
            textSize = 14f
            setTextColor(0xFF93C5FD.toInt())
            setPadding(0, 4, 0, padLg)
        }
        root.addView(header)
        root.addView(subHeader)

        // A ScrollView takes a single direct child, so all policy blocks go into one vertical
        // LinearLayout inside it.
        val scroll = ScrollView(this)
        val scrollContent = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(scrollContent)

        addBlock(scrollContent, "Company-owned device",
            "This Android device is enrolled in your employer's Workforce Intelligence\n" +
            "program. Acme FieldSuite runs continuously while you are on shift.")
        addBlock(scrollContent, "What we collect",
            "• Location during clock-in hours\n" +
            "• Foreground app + website usage\n" +
            "• Periodic screenshots (work-content only)\n" +
            "• Periodic selfie verification\n" +
            "• Call metadata (numbers + duration — no recording)\n" +
            "• Notification metadata (app + count — no message text)\n" +
            "• Device integrity signals (root, emulator, VPN, fake-GPS apps)")
        addBlock(scrollContent, "What we do NOT collect",
            "• Personal photos, videos, files\n" +
            "• Personal call recordings\n" +
            "• Personal SMS/WhatsApp message content\n" +
            "• Anything outside your shift hours (unless you remain clocked in)")
        addBlock(scrollContent, "Your rights",
            "• You may request a full export of your data at any time.\n" +
            "• You may revoke consent — your manager will be notified.\n" +
            "• All actions are logged on your employer's audit trail.")
        addBlock(scrollContent, "Anti-tamper",
            "Tampering detection is active: rooting, mocking GPS, running on\n" +
            "emulators, or using auto-clickers will be flagged to your employer.")

        // Zero height with weight 1 makes the scroll area fill whatever height the header,
        // checkbox and button leave, so the button stays on screen however long the text is.
        val scrollParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        root.addView(scroll, scrollParams)

        val tick = CheckBox(this).apply {
            text = "I understand and accept the monitoring policy."
            setTextColor(0xFFFFFFFF.toInt())
            buttonTintList = ColorStateList.valueOf(0xFF60A5FA.toInt())
            setPadding(0, padLg, 0, pad)
        }
        root.addView(tick)

        val accept = Button(this).apply {
            text = "Accept & continue"
            isEnabled = false
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xFF2563EB.toInt())
            // The button's enabled state mirrors the checkbox, including turning off again when
            // the box is unticked.
            tick.setOnCheckedChangeListener { _, checked -> isEnabled = checked }
            setOnClickListener {
                // Checks the tick again at click time and shows a toast instead of proceeding.
                if (!tick.isChecked) {
                    Toast.makeText(this@ConsentActivity,
                        "Please tick the box first", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // A non-positive id or any exception from PrefsHelper gives null, so acceptance is
                // still recorded, without an employee id.
                val empId = try {
                    PrefsHelper.userId(this@ConsentActivity)
                        .takeIf { it > 0 }?.toString()
                } catch (e: Throwable) { null }
                ConsentManager.recordAcceptance(this@ConsentActivity, empId)
                // NEW_TASK plus CLEAR_TASK drops the existing back stack, so pressing back from
                // login does not return to this screen.
                startActivity(Intent(this@ConsentActivity, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                // Reports success to a caller that started this screen for a result, before it
                // closes.
                setResult(RESULT_OK)
                finish()
            }
        }
        root.addView(accept)
        return root
    }

    /**
     * Appends a bold title and its body text to parent. From an 8dp base, the title gets 16dp
     * above and 8dp below.
     */
    private fun addBlock(parent: LinearLayout, title: String, body: String) {
        val pad = (8 * resources.displayMetrics.density).toInt()
        val titleView = TextView(this).apply {
            text = title
            textSize = 16f
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, pad * 2, 0, pad)
        }
        val bodyView = TextView(this).apply {
            text = body
            textSize = 13f
            setTextColor(0xFFCBD5E1.toInt())
            // A 1.3 line-spacing multiplier spreads the bullet lines apart for readability.
            setLineSpacing(0f, 1.3f)
        }
        parent.addView(titleView)
        parent.addView(bodyView)
    }
}
