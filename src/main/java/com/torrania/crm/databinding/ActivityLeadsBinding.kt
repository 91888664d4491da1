package com.torrania.crm.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.torrania.crm.R

/** View binding for layout/activity_leads (written by hand: no Gradle here). */
class ActivityLeadsBinding private constructor(
    val root: LinearLayout,
    val toolbar: MaterialToolbar,
    val chipsStage: ChipGroup,
    val swipeRefresh: SwipeRefreshLayout,
    val recyclerLeads: RecyclerView,
    val progressBar: ProgressBar,
    val tvEmpty: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLeadsBinding {
            val root = inflater.inflate(R.layout.activity_leads, null, false) as LinearLayout
            return ActivityLeadsBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.chipsStage),
                root.findViewById(R.id.swipeRefresh),
                root.findViewById(R.id.recyclerLeads),
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.tvEmpty)
            )
        }
    }
}
