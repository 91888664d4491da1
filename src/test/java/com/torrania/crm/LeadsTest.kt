package com.torrania.crm

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.torrania.crm.api.Lead
import com.torrania.crm.screens.CreateOrderActivity
import com.torrania.crm.screens.LeadsActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LeadsTest : BackendTest() {

    private lateinit var leads: LeadsActivity
    private lateinit var list: RecyclerView

    @Before fun open() {
        signIn()
        backend.leads += listOf(
            Lead(1, "Anil", "98765 43210", null, null, null, "new"),
            Lead(2, "Meena", "9000000000", "m@example.com", "Inverter 1kVA", 7999.0, "PAID"),
            Lead(3, "Kiran", null, null, null, null, "lost"),
        )
        leads = Robolectric.buildActivity(LeadsActivity::class.java).setup().get()
        list = leads.findViewById(R.id.recyclerLeads)
    }

    private fun row(position: Int): View {
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun names() = (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.tvCustomerName).text.toString() }

    @Test fun activeViewHidesClosedStagesAndAChipShowsOnlyItsStage() {
        waitUntil("the active leads") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Anil", "Meena"), names())

        leads.findViewById<Chip>(R.id.chipPaid).performClick()
        waitUntil("the paid leads") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Meena"), names())
        assertEquals("PAID", row(0).findViewById<TextView>(R.id.tvStage).text.toString())
    }

    @Test fun convertAndCallHandTheLeadOn() {
        waitUntil("the active leads") { list.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.btnConvert).visibility)

        row(1).findViewById<View>(R.id.btnConvert).performClick()
        val convert = shadowOf(leads).nextStartedActivity
        assertEquals(CreateOrderActivity::class.java.name, convert.component!!.className)
        assertEquals("Meena", convert.getStringExtra("prefill_name"))
        assertEquals(7999.0, convert.getDoubleExtra("prefill_amount", 0.0), 0.0)
        assertEquals(2L, convert.getLongExtra("lead_id", 0))

        row(0).findViewById<View>(R.id.btnCall).performClick()
        val dial = shadowOf(leads).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:98765 43210", dial.data.toString())
        row(0).findViewById<View>(R.id.btnWhatsapp).performClick()
        assertEquals("https://wa.me/919876543210", shadowOf(leads).nextStartedActivity.data.toString())
    }
}
