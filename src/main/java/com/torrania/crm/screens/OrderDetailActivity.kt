package com.torrania.crm.screens

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torrania.crm.R
import com.torrania.crm.api.ApiClient
import com.torrania.crm.api.OrderUpdateRequest
import com.torrania.crm.utils.PrefsHelper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One order, from the extras OrdersFragment sends; updates its order and/or payment status.
 */
class OrderDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        findViewById<TextView>(R.id.tvOrderNumber).text = intent.getStringExtra("order_number")
        findViewById<TextView>(R.id.tvCustomer).text = intent.getStringExtra("customer")?.trim()
        findViewById<TextView>(R.id.tvTotal).text =
            "₹" + String.format(Locale.US, "%,.2f", intent.getDoubleExtra("total", 0.0))
        findViewById<TextView>(R.id.tvOrderStatus).text = intent.getStringExtra("order_status")
        val btnUpdate = findViewById<Button>(R.id.btnUpdate)
        btnUpdate.setOnClickListener { update(btnUpdate) }
    }

    private fun update(btnUpdate: Button) {
        // A blank field stays null, so Gson leaves that status out of the request.
        val req = OrderUpdateRequest(
            orderStatus = findViewById<EditText>(R.id.etOrderStatus).text.toString().trim().ifBlank { null },
            paymentStatus = findViewById<EditText>(R.id.etPaymentStatus).text.toString().trim().ifBlank { null }
        )
        val token = PrefsHelper.token(this) ?: return
        val orderId = intent.getLongExtra("order_id", 0L)
        btnUpdate.isEnabled = false
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { ApiClient.service.updateOrder(ApiClient.bearer(token), orderId, req) }
            }
            btnUpdate.isEnabled = true
            r.onSuccess {
                if (it.success) { toast("Order updated"); finish() }
                else toast(it.message ?: "Failed")
            }.onFailure { toast("Failed: ${it.message}") }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
