/*
 * Checks whether a dialpad contact hit's number has WhatsApp, via WhatsappHelper.
 */
package com.example.smsreply

import android.content.Context

fun dialpadHasWhatsApp(context: Context, c: ContactHelper.ContactHit) =
    WhatsappHelper.hasWhatsApp(context, c.number)
