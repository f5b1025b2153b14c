/*
 * Feeds the call-log home-screen widget. onUpdate binds each widget's list to JournalWidgetService
 * with its own adapter intent and a shared mutable PendingIntent template, then tells the list
 * data to reload. The service hands out a JournalWidgetFactory, which loads up to 30 recent calls
 * in onDataSetChanged. Each call becomes a row whose root and buttons carry an ACTION extra
 * (patient, call, sms, rdv, whatsapp) plus the number and name, merged into the template on tap.
 * refresh reruns onUpdate for every placed widget.
 */
package com.example.smsreply

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CallLog
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Widget « Journal des appels » : la liste des appels récents, chaque ligne ouvrant la fiche
 * patient et ses boutons appel / SMS / RDV / WhatsApp passant par [WidgetActionRouterActivity].
 */
class JournalWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_journal)
            // The data URI makes each widget's adapter intent distinct.
            val adapterIntent = Intent(context, JournalWidgetService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // Intents that differ only in extras compare as equal, so the system could share one
            // adapter between widgets. Turning the intent into its own data URI puts the widget id
            // into that comparison.
            adapterIntent.data = Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.widget_list, adapterIntent)
            views.setEmptyView(R.id.widget_list, R.id.widget_empty)
            // Mutable: each row fills in ACTION, PHONE_NUMBER and CONTACT_NAME.
            val template = PendingIntent.getActivity(
                context, 0, Intent().setClass(context, WidgetActionRouterActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            views.setPendingIntentTemplate(R.id.widget_list, template)
            manager.updateAppWidget(id, views)
        }
        // Forces each factory's onDataSetChanged to run, so the rows reload even when the
        // RemoteViews set above are unchanged.
        manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
    }

    companion object {
        /** Met à jour tous les widgets de l'app (après un appel ou une réponse reçue). */
        fun refresh(context: Context) {
            try {
                val manager = AppWidgetManager.getInstance(context) ?: return
                val ids = manager.getAppWidgetIds(ComponentName(context, JournalWidgetProvider::class.java))
                // onUpdate uses no instance state, so a new provider object is enough to rerun it.
                // Exceptions are swallowed, so callers are never interrupted.
                if (ids.isNotEmpty()) JournalWidgetProvider().onUpdate(context, manager, ids)
            } catch (_: Exception) { }
        }
    }
}

class JournalWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = JournalWidgetFactory(applicationContext)
}

class JournalWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {
    private var calls: List<CallLogHelper.CallLogEntry> = emptyList()

    override fun onCreate() {}
    /**
     * Runs before getCount and getViewAt are asked for new data. The list is replaced as a whole,
     * so both read the same snapshot.
     */
    override fun onDataSetChanged() { calls = CallLogHelper.getRecentCalls(context, 30) }
    override fun onDestroy() { calls = emptyList() }
    override fun getCount(): Int = calls.size
    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Ids are just positions and hasStableIds is false, so rows are not tracked across reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false

    override fun getViewAt(position: Int): RemoteViews {
        val c = calls[position]
        val name = c.name?.takeIf { it.isNotBlank() }
        val type = when (c.type) {
            CallLog.Calls.OUTGOING_TYPE -> "Sortant"
            CallLog.Calls.INCOMING_TYPE -> "Entrant"
            CallLog.Calls.MISSED_TYPE -> "Manqué"
            CallLog.Calls.REJECTED_TYPE -> "Rejeté"
            CallLog.Calls.BLOCKED_TYPE -> "Bloqué"
            else -> "Appel"
        }
        // Converts 40 dp to pixels for the avatar bitmap, with a floor of 1 px; for example,
        // density 2.75 gives 110.
        val size = (40 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        return RemoteViews(context.packageName, R.layout.widget_journal_item).apply {
            setImageViewBitmap(R.id.item_avatar, WidgetAvatar.create(context, name, c.photoUri, size))
            setTextViewText(R.id.item_name, name ?: c.number)
            // Without a contact name, the number becomes the title and "Numéro inconnu" the
            // subtitle.
            setTextViewText(R.id.item_sub, if (name != null) c.number else "Numéro inconnu")
            setTextViewText(R.id.item_info, "$type · " + SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(c.date))
            for ((viewId, action) in listOf(R.id.item_root to "patient", R.id.item_call to "call",
                R.id.item_sms to "sms", R.id.item_rdv to "rdv", R.id.item_whatsapp to "whatsapp")) {
                // Only the extras differ per view. The widget host merges them into the shared
                // template, and WidgetActionRouterActivity reads ACTION to tell which part of the
                // row was tapped.
                setOnClickFillInIntent(viewId, Intent().putExtra("ACTION", action)
                    .putExtra("PHONE_NUMBER", c.number).putExtra("CONTACT_NAME", name))
            }
        }
    }
}
