/*
 * Forwards the includeSms flag and a limit of 200 to JournalHelper.getEntries.
 */
package com.example.smsreply

import android.content.Context

fun journalEntries(context: Context, includeSms: Boolean) =
    JournalHelper.getEntries(context, includeSms, 200)
