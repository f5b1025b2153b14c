/*
 * Checks whether a journal entry's number has WhatsApp, via WhatsappHelper.
 */
package com.example.smsreply

import android.content.Context

fun journalRowHasWhatsApp(context: Context, entry: JournalEntry) =
    WhatsappHelper.hasWhatsApp(context, entry.number)
