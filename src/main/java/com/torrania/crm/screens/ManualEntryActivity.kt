/*
 * Lets a signed-in user log a manual time entry. onCreate prefills today's date and wires the
 * button to submit, which checks the date and hours on the main thread, then sends the request on
 * an IO thread and reports the result by toast.
 */
package com.torrania.crm.screens

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torrania.crm.api.ApiClient
import com.torrania.crm.api.ManualEntryRequest
import com.torrania.crm.databinding.ActivityManualEntryBinding
import com.torrania.crm.utils.PrefsHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManualEntryActivity : AppCompatActivity() {

    private lateinit var b: ActivityManualEntryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityManualEntryBinding.inflate(layoutInflater)
        setContentView(b.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Default date = today
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        b.etDate.setText(today)

        b.btnSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        val date  = b.etDate.text?.toString().orEmpty()
        val hours = b.etHours.text?.toString().orEmpty()
        val notes = b.etNotes.text?.toString().orEmpty().ifBlank { null }

        // Checks the digit shape only: four, two and two digits joined by hyphens.
        if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            toast("Date must be YYYY-MM-DD"); return
        }
        val h = hours.toDoubleOrNull()
        // Accepts hours above 0 up to and including 24, so "24" passes while "0" or "-1" fails.
        if (h == null || h <= 0 || h > 24) { toast("Hours must be between 0 and 24"); return }

        // Without a stored token this returns silently, with no toast and the button still
        // enabled.
        val token = PrefsHelper.token(this) ?: return
        // Disabled so repeated taps cannot send duplicate entries while a request is running.
        b.btnSubmit.isEnabled = false
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    ApiClient.service.submitManualEntry(
                        ApiClient.bearer(token),
                        ManualEntryRequest(date, h, notes)
                    )
                }
            }
            b.btnSubmit.isEnabled = true
            r.onSuccess {
                // Only a success flag of true closes the screen; otherwise the server message, or
                // "Failed" when it is null, is shown.
                if (it.success) { toast("Entry submitted (pending review)"); finish() }
                else toast(it.message ?: "Failed")
            }.onFailure { toast("Failed: ${it.message}") }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    override fun onSupportNavigateUp(): Boolean { finish(); return true }
}
