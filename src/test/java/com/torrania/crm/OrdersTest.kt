/*
 * Drives the order screens against the in-memory backend: each test seeds orders, products or
 * leads, opens an activity through Robolectric, acts on its views, then checks either the intents
 * the screen started or what the backend now holds. Replies arrive asynchronously, so results are
 * polled with waitUntil, and every test starts with consent recorded and a session signed in.
 */
package com.torrania.crm

import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torrania.crm.api.Lead
import com.torrania.crm.api.Order
import com.torrania.crm.api.Product
import com.torrania.crm.compliance.ConsentManager
import com.torrania.crm.screens.CreateOrderActivity
import com.torrania.crm.screens.CrmWebViewActivity
import com.torrania.crm.screens.LeadsActivity
import com.torrania.crm.screens.OrderDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrdersTest : BackendTest() {

    /**
     * Only id and status vary; the customer, phone, total of 1500 and payment "unpaid" are the
     * same for every order built here.
     */
    private fun order(id: Long, status: String = "pending") =
        Order(id, "ORD-$id", "Ravi", "98765 43210", 1500.0, status, "unpaid", null)

    @Before fun session() {
        ConsentManager.recordAcceptance(ctx)
        signIn()
    }

    private fun mainScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * nextStartedActivity returns and removes the oldest intent the activity started, or null when
     * none is left, so consecutive calls read consecutive launches.
     */
    private fun started(a: android.app.Activity): Intent = shadowOf(a).nextStartedActivity

    @Test fun ordersTabListsTheBackendsOrdersAndOpensOneOnTap() {
        backend.orders += listOf(order(1), order(2))
        val main = mainScreen()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills only after the orders request returns, so the row count is polled.
        waitUntil("two rows") { list.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyState).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvEmpty).visibility)

        // Measures and lays out the list at 1080×1920 so its rows are bound to view holders;
        // position 1 is the second order, id 2, which the extras below must name.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = started(main)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2L, detail.getLongExtra("order_id", 0))
        assertEquals("Ravi 98765 43210", detail.getStringExtra("customer"))
    }

    @Test fun ordersTabShowsTheEmptyStateAndItsActions() {
        val main = mainScreen()
        // No orders are seeded, so the empty state must appear once loading ends.
        waitUntil("the empty state") { main.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }

        // Each click is followed by one started() call that consumes that click's intent, which
        // keeps each check paired with its button.
        main.findViewById<View>(R.id.fabCreateOrder).performClick()
        assertEquals(CreateOrderActivity::class.java.name, started(main).component!!.className)
        main.findViewById<View>(R.id.btnOpenOrderWeb).performClick()
        assertEquals("/crm/orders/new", started(main).getStringExtra(CrmWebViewActivity.EXTRA_PATH))
        main.findViewById<View>(R.id.btnMyLeads).performClick()
        assertEquals(LeadsActivity::class.java.name, started(main).component!!.className)
    }

    @Test fun orderDetailSendsOnlyTheStatusThatWasFilledIn() {
        backend.orders += order(3)
        val intent = Intent(ctx, OrderDetailActivity::class.java)
            .putExtra("order_id", 3L).putExtra("order_number", "ORD-3").putExtra("order_status", "pending")
        val a = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()
        assertEquals("ORD-3", a.findViewById<TextView>(R.id.tvOrderNumber).text.toString())
        // Only the status is filled in; the backend keeps any field the request leaves null, so
        // payment staying "unpaid" shows none was sent.
        a.findViewById<EditText>(R.id.etOrderStatus).setText("shipped")
        a.findViewById<Button>(R.id.btnUpdate).performClick()
        waitUntil("the update") { a.isFinishing }
        assertEquals("shipped", backend.orders[0].orderStatus)
        assertEquals("unpaid", backend.orders[0].paymentStatus)
    }

    @Test fun productSearchWaitsForTheDebounceAndKeepsOnlyTheLastQuery() {
        backend.products += listOf(Product(1, "Solar Panel 300W", 12000.0), Product(2, "Inverter 1kVA", 8000.0))
        val a = Robolectric.buildActivity(CreateOrderActivity::class.java).setup().get()
        val product = a.findViewById<AutoCompleteTextView>(R.id.etProduct)
        // Two quick edits: the debounce must drop the first so only "solar" is searched.
        product.setText("inv")
        product.setText("solar")
        // Running only the tasks already due leaves the debounced search pending, so no adapter
        // exists yet.
        ShadowLooper.idleMainLooper()
        assertNull(product.adapter)

        // Advancing 300 ms fires the pending search; the test relies on the debounce being no
        // longer than that.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        waitUntil("the matches") { product.adapter != null }
        // The backend matches by case-insensitive substring, so "solar" finds only the panel, and
        // a single GET shows "inv" was never sent.
        assertEquals(1, product.adapter.count)
        assertEquals("Solar Panel 300W", product.adapter.getItem(0))
        assertEquals(1, backend.requests.count { it == "GET /api/products" })
    }

    @Test fun convertedLeadIsPrefilledAndSubmittedAsAnOrder() {
        backend.leads += Lead(5, "Meena", "9000000000", null, "Inverter 1kVA", 7999.0, "paid")
        val intent = Intent(ctx, CreateOrderActivity::class.java)
            .putExtra("prefill_name", "Meena").putExtra("prefill_phone", "9000000000")
            .putExtra("prefill_product", "Inverter 1kVA").putExtra("prefill_amount", 7999.0).putExtra("lead_id", 5L)
        val a = Robolectric.buildActivity(CreateOrderActivity::class.java, intent).setup().get()
        // Submitted untouched, so everything sent comes from the prefill extras.
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        waitUntil("the order") { a.isFinishing }
        val created = backend.orders.single()
        assertEquals("Meena", created.customerName)
        // No products are seeded, so the 7999 total can only come from the amount extra.
        assertEquals(7999.0, created.total, 0.0)
        assertEquals("order_created", backend.leads[0].stage)
        assertTrue(backend.requests.none { it == "GET /api/products" })

        val main = mainScreen()
        waitUntil("the new order in the list") { main.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 1 }
    }

    @Test fun createOrderWithoutACustomerNameSendsNothing() {
        val a = Robolectric.buildActivity(CreateOrderActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etProduct).setText("Inverter")
        a.findViewById<Button>(R.id.btnSubmit).performClick()
        // Advances the clock a second so any delayed work has run before checking that nothing was
        // posted.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("Customer name and product are required", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requests.none { it == "POST /api/orders" })
    }
}
