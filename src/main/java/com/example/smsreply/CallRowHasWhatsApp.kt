/*
 * Checks whether a call log row's number has WhatsApp, via WhatsappHelper.
 */
package com.example.smsreply

import android.content.Context

fun callRowHasWhatsApp(context: Context, call: CallLogHelper.CallLogEntry) =
    WhatsappHelper.hasWhatsApp(context, call.number)
