package com.torrania.crm.screens

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torrania.crm.R
import com.torrania.crm.api.ApiClient
import com.torrania.crm.api.CreateOrderRequest
import com.torrania.crm.utils.PrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Native create-order form. Prefilled from a lead's extras when LeadsActivity converts one;
 * the product field offers the backend's matches as you type (see searchDebounce).
 */
class CreateOrderActivity : AppCompatActivity() {

    private lateinit var etName: EditText
    private lateinit var etPhone: EditText
    private lateinit var etEmail: EditText
    private lateinit var etProduct: AutoCompleteTextView
    private lateinit var etAmount: EditText
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_order)
        etName = findViewById(R.id.etCustomerName)
        etPhone = findViewById(R.id.etCustomerPhone)
        etEmail = findViewById(R.id.etCustomerEmail)
        etProduct = findViewById(R.id.etProduct)
        etAmount = findViewById(R.id.etAmount)

        etName.setText(intent.getStringExtra("prefill_name"))
        etPhone.setText(intent.getStringExtra("prefill_phone"))
        etEmail.setText(intent.getStringExtra("prefill_email"))
        etProduct.setText(intent.getStringExtra("prefill_product"))
        if (intent.hasExtra("prefill_amount")) etAmount.setText(intent.getDoubleExtra("prefill_amount", 0.0).toString())

        // Added after the prefill, so only typing searches; each keystroke replaces the pending search.
        etProduct.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchJob?.cancel()
                val q = s?.toString()?.trim().orEmpty()
                if (q.isEmpty() || etProduct.isPerformingCompletion) return
                searchJob = lifecycleScope.launch { searchDebounce(q) }
            }
        })
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit(it as Button) }
    }

    internal suspend fun searchProducts(q: String) {
        val token = PrefsHelper.token(this) ?: return
        val r = withContext(Dispatchers.IO) {
            runCatching { ApiClient.service.searchProducts(ApiClient.bearer(token), q) }
        }
        r.onSuccess { resp ->
            val names = resp.products.map { it.name }
            etProduct.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, names))
            if (names.isNotEmpty() && etProduct.hasWindowFocus()) etProduct.showDropDown()
        }
    }

    private fun submit(btnSubmit: Button) {
        val name = etName.text.toString().trim()
        val product = etProduct.text.toString().trim()
        if (name.isEmpty() || product.isEmpty()) { toast("Customer name and product are required"); return }
        val req = CreateOrderRequest(
            customerName = name,
            customerPhone = etPhone.text.toString().trim().ifBlank { null },
            customerEmail = etEmail.text.toString().trim().ifBlank { null },
            product = product,
            amount = etAmount.text.toString().toDoubleOrNull(),
            leadId = intent.getLongExtra("lead_id", 0L).takeIf { it > 0 }
        )
        val token = PrefsHelper.token(this) ?: return
        btnSubmit.isEnabled = false
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching { ApiClient.service.createOrder(ApiClient.bearer(token), req) }
            }
            btnSubmit.isEnabled = true
            r.onSuccess {
                if (it.success) { toast("Order created"); finish() }
                else toast(it.message ?: "Failed")
            }.onFailure { toast("Failed: ${it.message}") }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
