/*
 * Uses the journal widget the way a home screen would. It creates the widget, takes its ListView,
 * builds rows from JournalWidgetService's factory and lays them out through a plain adapter so
 * real row views exist. It then checks row order and texts. It also checks that a row click and
 * each row button reach WidgetActionRouterActivity with ACTION, PHONE_NUMBER and CONTACT_NAME
 * extras, and that the router then starts the matching screen or intent.
 */
package com.example.smsreply

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.provider.CallLog
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JournalWidgetTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun listShowsRecentCallsAndEachButtonFillsInItsAction() {
        installDevice(ctx)
        val now = System.currentTimeMillis()
        DeviceProviders.addContact(ctx, "Martin Dupont", "0612345678")
        DeviceProviders.addCall(ctx, "0612345678", CallLog.Calls.MISSED_TYPE, now - 60_000L)
        DeviceProviders.addCall(ctx, "0698765432", CallLog.Calls.INCOMING_TYPE, now)

        // The home screen adds the widget: its list gets the row template.
        val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = widgets.createWidget(JournalWidgetProvider::class.java, R.layout.widget_journal)
        val list = widgets.getViewFor(id).findViewById<ListView>(R.id.widget_list)!!
        // The click checks below depend on this PendingIntent being set on the list.
        assertTrue(list.tag is PendingIntent)

        // ... and binds the list to the service's factory, as RemoteViewsAdapter does.
        val factory = Robolectric.setupService(JournalWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // onCreate comes before onDataSetChanged, after which count covers the two logged calls.
        factory.onCreate(); factory.onDataSetChanged()
        val rows = (0 until factory.count).map {
            // The flag marks each row as a child of a collection, so fill-in intents set on its
            // views go through the list's template when clicked.
            factory.getViewAt(it).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }
        }
        list.adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(p: Int) = rows[p]
            override fun getItemId(p: Int) = p.toLong()
            // Each RemoteViews is inflated into the list on demand.
            override fun getView(p: Int, v: View?, parent: ViewGroup) = rows[p].apply(ctx, parent)
        }
        // Measuring and laying out at 1080×1920 px makes the ListView create its child views,
        // which getChildAt relies on.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)

        fun text(row: Int, view: Int) = list.getChildAt(row).findViewById<TextView>(view)!!.text.toString()
        // The newest call comes first. Row 0 has no contact, so its number is shown as the name.
        // Row 1 shows the contact name.
        assertEquals(listOf("0698765432", "Martin Dupont"), listOf(text(0, R.id.item_name), text(1, R.id.item_name)))
        assertEquals("0612345678", text(1, R.id.item_sub))
        // item_info starts with the call type label, and anything after " ·" is ignored.
        assertEquals("Manqué", text(1, R.id.item_info).substringBefore(" ·"))

        val app = shadowOf(ctx)
        // Each click reaches the router with its ACTION, which starts the matching screen.
        fun routed(action: String): Intent = app.nextStartedActivity.let {
            assertEquals("com.example.smsreply.WidgetActionRouterActivity", it.component?.className)
            assertEquals(Triple(action, "0612345678", "Martin Dupont"),
                Triple(it.getStringExtra("ACTION"), it.getStringExtra("PHONE_NUMBER"), it.getStringExtra("CONTACT_NAME")))
            Robolectric.buildActivity(WidgetActionRouterActivity::class.java, it).setup()
            app.nextStartedActivity
        }
        // A click on the whole row maps to "patient".
        list.performItemClick(list.getChildAt(1), 1, 1L)
        assertEquals(PatientActivity::class.java.name, routed("patient").component?.className)
        list.getChildAt(1).findViewById<View>(R.id.item_rdv)!!.performClick()
        assertEquals(AppointmentActivity::class.java.name, routed("rdv").component?.className)
        // Each button maps to an action and the URI the router is expected to open: tel:, smsto:
        // or a wa.me link.
        for ((button, action, uri) in listOf(Triple(R.id.item_call, "call", "tel:0612345678"),
            Triple(R.id.item_sms, "sms", "smsto:0612345678"), Triple(R.id.item_whatsapp, "whatsapp", "https://wa.me/0612345678"))) {
            list.getChildAt(1).findViewById<View>(button)!!.performClick()
            assertEquals(uri, routed(action).data.toString())
        }
    }
}
