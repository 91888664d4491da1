package com.torrania.crm.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.torrania.crm.R

/** View binding for layout/fragment_orders (written by hand: no Gradle here). */
class FragmentOrdersBinding private constructor(
    val root: FrameLayout,
    val recyclerView: RecyclerView,
    val swipeRefresh: SwipeRefreshLayout,
    val fabCreateOrder: View,
    val btnOpenOrderWeb: MaterialButton,
    val btnMyLeads: MaterialButton,
    val emptyState: View,
    val tvEmpty: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentOrdersBinding {
            val root = inflater.inflate(R.layout.fragment_orders, parent, false) as FrameLayout
            if (attachToParent) parent?.addView(root)
            return FragmentOrdersBinding(
                root,
                root.findViewById(R.id.recyclerView),
                root.findViewById(R.id.swipeRefresh),
                root.findViewById(R.id.fabCreateOrder),
                root.findViewById(R.id.btnOpenOrderWeb),
                root.findViewById(R.id.btnMyLeads),
                root.findViewById(R.id.emptyState),
                root.findViewById(R.id.tvEmpty)
            )
        }
    }
}
