/*
 * Shows the signed-in user's leads: each load fetches the full list from the server off the main
 * thread, filters it on the device by the selected stage, and passes the result to the adapter.
 * Loads run on creation, on every resume, on pull-to-refresh and on each chip change. The
 * `stageFilter` field is set by the chip listener and read when a response arrives, so a response
 * filters by the chip checked at that moment. Rows fire dial, WhatsApp and conversion intents
 * straight from their bound lead.
 */
package com.torrania.crm.screens

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.torrania.crm.R
import com.torrania.crm.api.ApiClient
import com.torrania.crm.api.Lead
import com.torrania.crm.databinding.ActivityLeadsBinding
import com.torrania.crm.utils.PrefsHelper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sales leads pipeline.
 * Stage chips filter the client-side list; tap Call / WhatsApp to act; tap Convert on a
 * `paid` or `qr_sent` lead to launch CreateOrderActivity prefilled.
 */
class LeadsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first load, and every load touches it, so no load may start
     * earlier.
     */
    private lateinit var b: ActivityLeadsBinding
    /**
     * Bound to this activity's conversion handler when the activity is constructed, so every row's
     * Convert tap reaches onConvertClicked.
     */
    private val adapter = LeadsAdapter(onConvert = ::onConvertClicked)
    // Default = "Active" view (anything not in a CLOSED_STAGES bucket). Checking a specific
    // chip switches to that exact stage.
    private var stageFilter: String? = null   // null = Active

    companion object {
        /**
         * Compared against the lowercased stage, so the Active view hides a stage such as "Won" as
         * well as "won".
         */
        private val CLOSED_STAGES = setOf("lost", "not_interested", "wrong_number", "order_created", "won")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLeadsBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.toolbar.setNavigationOnClickListener { finish() }
        b.recyclerLeads.layoutManager = LinearLayoutManager(this)
        b.recyclerLeads.adapter = adapter
        b.swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.brand_green))
        // A pull relies on the swipe layout's own indicator, so the centre progress bar stays
        // hidden.
        b.swipeRefresh.setOnRefreshListener { load(showSpinner = false) }

        // Only the first checked id counts; the four mapped chips set an exact stage, and any
        // other id or no selection sets the Active view.
        b.chipsStage.setOnCheckedStateChangeListener { _, ids ->
            stageFilter = when (ids.firstOrNull()) {
                R.id.chipNew -> "new"
                R.id.chipNegotiating -> "negotiating"
                R.id.chipQrSent -> "qr_sent"
                R.id.chipPaid -> "paid"
                else -> null   // any other chip (or empty selection) → Active view
            }
            // Reload from server when filter changes.
            load(showSpinner = true)
        }

        load(showSpinner = true)
    }

    /**
     * Each return to this screen refetches the list, so leads converted or edited elsewhere are
     * shown again with fresh data.
     */
    override fun onResume() {
        super.onResume()
        load(showSpinner = false)
    }

    /**
     * Both indicators are cleared once a response or error arrives, whichever one was started.
     */
    private fun load(showSpinner: Boolean) {
        // Without a stored token nothing is fetched, and a refresh indicator started by a pull is
        // stopped.
        val token = PrefsHelper.token(this) ?: run { b.swipeRefresh.isRefreshing = false; return }
        if (showSpinner) b.progressBar.visibility = View.VISIBLE
        // The coroutine runs in the activity's lifecycle scope, so it is cancelled if the activity
        // is destroyed before the response arrives.
        lifecycleScope.launch {
            // The network call runs on the IO dispatcher, and runCatching turns any thrown error
            // into a failed Result instead of crashing the coroutine.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    ApiClient.service.listLeads(ApiClient.bearer(token))
                }
            }
            b.progressBar.visibility = View.GONE
            b.swipeRefresh.isRefreshing = false

            // In the Active view a null stage becomes "", which is not closed, so a lead with no
            // stage appears both in Active and under the New chip.
            result.onSuccess { resp ->
                val all = resp.leads
                // A null stage counts as "new", as its row is labelled NEW.
                val visible = stageFilter?.let { want ->
                    all.filter { (it.stage?.lowercase(Locale.US) ?: "new") == want }
                } ?: all.filter { (it.stage?.lowercase(Locale.US) ?: "") !in CLOSED_STAGES }
                // The previous list is replaced only on success.
                adapter.submit(visible)
                b.tvEmpty.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
            }.onFailure {
                // On failure the list keeps whatever it showed before, and only the error message
                // is shown.
                Toast.makeText(this@LeadsActivity, "Failed: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onConvertClicked(lead: Lead) {
        val i = Intent(this, CreateOrderActivity::class.java).apply {
            putExtra("prefill_name", lead.customerName.orEmpty())
            putExtra("prefill_phone", lead.phone.orEmpty())
            putExtra("prefill_email", lead.email.orEmpty())
            putExtra("prefill_product", lead.productInterest.orEmpty())
            // The amount extra is added only when a quote exists, so the receiver can tell a
            // missing quote from zero.
            lead.amountQuoted?.let { putExtra("prefill_amount", it) }
            putExtra("lead_id", lead.id)
        }
        startActivity(i)
    }

    // ---------- adapter ----------
    private class LeadsAdapter(
        private val onConvert: (Lead) -> Unit,
    ) : RecyclerView.Adapter<LeadsAdapter.VH>() {

        private var items: List<Lead> = emptyList()

        /**
         * Each submit swaps the whole list and redraws every row, with no per-item diffing.
         */
        fun submit(list: List<Lead>) {
            items = list
            notifyDataSetChanged()
        }

        /**
         * Views are looked up once per holder and reused on every bind of that holder.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvCustomerName: TextView = v.findViewById(R.id.tvCustomerName)
            val tvStage: TextView = v.findViewById(R.id.tvStage)
            val tvPhone: TextView = v.findViewById(R.id.tvPhone)
            val tvProductInterest: TextView = v.findViewById(R.id.tvProductInterest)
            val tvAmount: TextView = v.findViewById(R.id.tvAmount)
            val btnCall: ImageView = v.findViewById(R.id.btnCall)
            val btnWhatsapp: ImageView = v.findViewById(R.id.btnWhatsapp)
            val btnConvert: MaterialButton = v.findViewById(R.id.btnConvert)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lead, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val lead = items[position]
            val ctx = holder.itemView.context

            // A null, empty or whitespace-only name shows the placeholder.
            holder.tvCustomerName.text = lead.customerName?.takeIf { it.isNotBlank() } ?: "(no name)"

            // Stage chip — colour by stage
            val stage = (lead.stage ?: "new").lowercase(Locale.US)
            // For example "qr_sent" is shown as "QR SENT".
            holder.tvStage.text = stage.replace('_', ' ').uppercase(Locale.US)
            // Unknown stages fall back to the same colour as "new".
            val stageColorRes = when (stage) {
                "new" -> R.color.lead_new
                "contacted" -> R.color.lead_called
                "negotiating" -> R.color.lead_callback
                "qr_sent" -> R.color.priority_low
                "paid" -> R.color.brand_green
                "won" -> R.color.brand_green_dark
                "lost" -> R.color.brand_red
                "not_interested" -> R.color.brand_red
                "wrong_number" -> R.color.brand_red
                "order_created" -> R.color.brand_green_dark  // closed stage
                else -> R.color.lead_new
            }
            holder.tvStage.backgroundTintList = ContextCompat.getColorStateList(ctx, stageColorRes)

            // Phone — call & WhatsApp only when phone present
            val phone = lead.phone?.trim().orEmpty()
            // With no phone the call and WhatsApp buttons are hidden, so any listener left on a
            // recycled holder cannot be reached.
            if (phone.isBlank()) {
                holder.tvPhone.text = "—"
                holder.btnCall.visibility = View.GONE
                holder.btnWhatsapp.visibility = View.GONE
            } else {
                holder.tvPhone.text = phone
                holder.btnCall.visibility = View.VISIBLE
                holder.btnWhatsapp.visibility = View.VISIBLE
                // If no app handles the intent, runCatching swallows the error and the tap does
                // nothing.
                holder.btnCall.setOnClickListener {
                    runCatching {
                        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                    }
                }
                holder.btnWhatsapp.setOnClickListener {
                    // Every non-digit is stripped, e.g. "+91 98765-43210" becomes "919876543210".
                    val digits = phone.replace(Regex("\\D"), "")
                    // Only an exactly ten-digit number gets the prefix: "9876543210" becomes
                    // "919876543210", while a twelve-digit number is used unchanged.
                    val intl = if (digits.length == 10) "91$digits" else digits
                    runCatching {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$intl")))
                    }
                }
            }

            // Product interest — hide line if blank so the row stays compact
            val interest = lead.productInterest?.trim().orEmpty()
            if (interest.isBlank()) {
                holder.tvProductInterest.visibility = View.GONE
            } else {
                holder.tvProductInterest.visibility = View.VISIBLE
                holder.tvProductInterest.text = interest
            }

            // Amount quoted
            val amt = lead.amountQuoted
            // Zero or negative quotes are hidden just like a missing one.
            if (amt == null || amt <= 0.0) {
                holder.tvAmount.visibility = View.GONE
            } else {
                holder.tvAmount.visibility = View.VISIBLE
                // Grouped with no decimals in the US locale, e.g. 1500.0 shows as "₹1,500".
                holder.tvAmount.text = "₹" + String.format(Locale.US, "%,.0f", amt)
            }

            // Convert button — only for paid / qr_sent
            val canConvert = stage == "paid" || stage == "qr_sent"
            holder.btnConvert.visibility = if (canConvert) View.VISIBLE else View.GONE
            // The listener is replaced on every bind, so a recycled holder never keeps the
            // callback of the lead it showed before.
            holder.btnConvert.setOnClickListener(
                if (canConvert) View.OnClickListener { onConvert(lead) } else null,
            )
        }
    }
}
