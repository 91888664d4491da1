/*
 * Opens the web CRM at the AI insights path, then finishes itself so that screen replaces this
 * one.
 */
package com.torrania.crm.screens

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SmartInsightsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Open the web-based AI Insights dashboard
        val intent = Intent(this, CrmWebViewActivity::class.java)
        intent.putExtra(CrmWebViewActivity.EXTRA_PATH, "/admin/ai-insights")
        startActivity(intent)
        // Closing now keeps this empty activity off the back stack.
        finish()
    }
}
