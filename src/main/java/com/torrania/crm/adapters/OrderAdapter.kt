package com.torrania.crm.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrania.crm.R
import com.torrania.crm.api.Order
import java.util.Locale

/**
 * Rows of the Orders tab: number, customer, total and order status. A tap calls [onClick].
 */
class OrderAdapter(private val onClick: (Order) -> Unit) : RecyclerView.Adapter<OrderAdapter.VH>() {

    private var items: List<Order> = emptyList()

    fun submit(list: List<Order>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvOrderNumber: TextView = v.findViewById(R.id.tvOrderNumber)
        val tvCustomer: TextView = v.findViewById(R.id.tvCustomer)
        val tvTotal: TextView = v.findViewById(R.id.tvTotal)
        val tvStatus: TextView = v.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val order = items[position]
        holder.tvOrderNumber.text = order.orderNumber
        holder.tvCustomer.text = order.customerName?.takeIf { it.isNotBlank() } ?: "(no name)"
        holder.tvTotal.text = "₹" + String.format(Locale.US, "%,.2f", order.total)
        holder.tvStatus.text = order.orderStatus
        holder.itemView.setOnClickListener { onClick(order) }
    }
}
