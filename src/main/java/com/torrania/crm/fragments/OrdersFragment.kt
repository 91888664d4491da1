/*
 * Shows the Orders tab: a list of the user's orders fetched from the API, plus buttons that open
 * the native create-order screen, a web new-order page and the leads screen. Both resuming the
 * fragment and a pull-to-refresh call load, which fetches on the IO dispatcher and then fills the
 * adapter or shows a toast. The view binding exists only between onCreateView and onDestroyView,
 * so load checks it again after the request returns.
 */
package com.torrania.crm.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.torrania.crm.adapters.OrderAdapter
import com.torrania.crm.api.ApiClient
import com.torrania.crm.databinding.FragmentOrdersBinding
import com.torrania.crm.screens.CreateOrderActivity
import com.torrania.crm.screens.CrmWebViewActivity
import com.torrania.crm.screens.LeadsActivity
import com.torrania.crm.screens.OrderDetailActivity
import com.torrania.crm.utils.PrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mobile Orders tab — native list + jump to the full web "new order" flow + my leads.
 * Shows an empty state instead of a blank area when there's nothing to display.
 */
class OrdersFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: FragmentOrdersBinding? = null
    private val binding get() = _binding!!

    /**
     * Lazy, so one adapter is built per fragment instance and reused if the view is recreated;
     * tapping a row opens the order's detail screen.
     */
    private val adapter: OrderAdapter by lazy {
        OrderAdapter { order ->
            startActivity(Intent(requireContext(), OrderDetailActivity::class.java).apply {
                putExtra("order_id", order.id)
                putExtra("order_number", order.orderNumber)
                // Null parts become empty strings, so a null name with phone "555" gives " 555".
                putExtra("customer", "${order.customerName.orEmpty()} ${order.customerPhone.orEmpty()}")
                putExtra("total", order.total)
                putExtra("order_status", order.orderStatus)
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOrdersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { load() }

        // Primary action: native create-order screen.
        binding.fabCreateOrder.setOnClickListener {
            startActivity(Intent(requireContext(), CreateOrderActivity::class.java))
        }
        binding.btnOpenOrderWeb.setOnClickListener {
            startActivity(Intent(requireContext(), CrmWebViewActivity::class.java)
                .putExtra(CrmWebViewActivity.EXTRA_PATH, "/crm/orders/new"))
        }
        binding.btnMyLeads.setOnClickListener {
            startActivity(Intent(requireContext(), LeadsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume also refreshes the list after returning from the screens this
        // fragment launches.
        load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun load() {
        // Without a stored token no request is made, and a spinner started by a pull is stopped.
        val token = PrefsHelper.token(requireContext()) ?: run { binding.swipeRefresh.isRefreshing = false; return }
        binding.swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { ApiClient.service.getOrders(ApiClient.bearer(token)) }
            }
            // The view may be destroyed while the request runs; touching binding then would throw.
            if (_binding == null) return@launch
            binding.swipeRefresh.isRefreshing = false
            result.onSuccess {
                adapter.submit(it.orders)
                // The empty state shows only when the fetch succeeds with zero orders.
                binding.emptyState.visibility = if (it.orders.isEmpty()) View.VISIBLE else View.GONE
                binding.tvEmpty.visibility = View.GONE
            }.onFailure {
                // On failure the current list and empty-state visibility are left as they were.
                Toast.makeText(requireContext(), "Failed: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
