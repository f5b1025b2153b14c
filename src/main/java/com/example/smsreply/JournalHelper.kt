package com.example.smsreply

import android.content.Context

/** Une ligne du journal : un appel, ou un SMS quand ils sont inclus. */
data class JournalEntry(
    val number: String,
    val name: String?,
    val timeMillis: Long,
    /** "Entrant", "Sortant", "Manqué", "SMS reçu", "SMS envoyé". */
    val label: String,
    val isSms: Boolean,
    val text: String = ""
)

object JournalHelper {
    /** Les [limit] derniers appels (et SMS si [includeSms]), les plus récents en tête. */
    fun getEntries(context: Context, includeSms: Boolean, limit: Int): List<JournalEntry> {
        val calls = CallLogHelper.getRecentCalls(context, limit).map {
            JournalEntry(it.number, it.name, it.date.time, callTypeLabel(it.type), false)
        }
        val sms = if (includeSms) SmsHelper.getRecentSms(context, limit).map {
            JournalEntry(it.address, ContactHelper.getContactName(context, it.address), it.date.time,
                if (it.received) "SMS reçu" else "SMS envoyé", true, it.body)
        } else emptyList()
        return (calls + sms).sortedByDescending { it.timeMillis }.take(limit)
    }
}
