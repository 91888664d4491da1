package com.torrania.crm

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torrania.crm.api.MessagesPoller
import com.torrania.crm.compliance.ConsentActivity
import com.torrania.crm.compliance.ConsentManager
import com.torrania.crm.compliance.MonitoringBanner
import com.torrania.crm.fragments.OrdersFragment
import com.torrania.crm.screens.LivePulseActivity
import com.torrania.crm.screens.ManualEntryActivity
import com.torrania.crm.screens.SmartInsightsActivity
import com.torrania.crm.security.IntegritySweep
import com.torrania.crm.utils.PrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Launcher: consent first, then sign-in, then the Orders tab with the monitoring banner,
 * the integrity sweep and a manager-messages poll on each resume.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!ConsentManager.hasAccepted(this)) { handOver(ConsentActivity::class.java); return }
        if (PrefsHelper.token(this) == null) { handOver(LoginActivity::class.java); return }

        setContentView(R.layout.activity_main)
        open(R.id.btnLivePulse, LivePulseActivity::class.java)
        open(R.id.btnSmartInsights, SmartInsightsActivity::class.java)
        open(R.id.btnManualEntry, ManualEntryActivity::class.java)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, OrdersFragment()).commit()
        }

        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(MonitoringBanner.NOTIFICATION_ID, MonitoringBanner.build(this))
        lifecycleScope.launch(Dispatchers.IO) { IntegritySweep.run(applicationContext) }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch(Dispatchers.IO) { MessagesPoller.pollOnce(applicationContext) }
    }

    private fun handOver(screen: Class<*>) {
        startActivity(Intent(this, screen))
        finish()
    }

    private fun open(buttonId: Int, screen: Class<*>) {
        findViewById<View>(buttonId).setOnClickListener { startActivity(Intent(this, screen)) }
    }
}
