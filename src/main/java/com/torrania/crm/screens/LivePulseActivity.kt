/*
 * Launches the CRM web screen on the pulse page, then finishes so Back skips this blank screen.
 */
package com.torrania.crm.screens

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Forwards into `CrmWebViewActivity` on the CRM's `/crm/pulse` page.
 */
class LivePulseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, CrmWebViewActivity::class.java).apply {
            // Paths not starting with a slash fall back to the dashboard.
            putExtra(CrmWebViewActivity.EXTRA_PATH, "/crm/pulse")
        })
        finish()
    }
}
