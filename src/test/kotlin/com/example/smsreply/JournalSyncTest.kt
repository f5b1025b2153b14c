/*
 * Checks that the call, SMS and captured-message syncs copy each new item into the selected
 * journal calendar exactly once, ordered by time. Items are dated relative to t, logging is
 * switched on after the first call, then all three syncs run twice. The event titles, sorted by
 * start, must match the expected list one for one, with no missing or repeated entry.
 */
package com.example.smsreply

import android.app.Application
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalSyncTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Reads the titles of one calendar's events ordered by DTSTART ASC, stepping the cursor until
     * moveToNext fails. The expected list below is therefore in time order.
     */
    private fun titles(cal: Long) = ctx.contentResolver.query(CalendarContract.Events.CONTENT_URI,
        arrayOf(CalendarContract.Events.TITLE), "${CalendarContract.Events.CALENDAR_ID} = ?", arrayOf("$cal"),
        "${CalendarContract.Events.DTSTART} ASC"
    )!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test fun newCallsSmsAndCapturedMessagesAreCopiedOnce() {
        installDevice(ctx)
        val t = System.currentTimeMillis()
        DeviceProviders.addCall(ctx, "0600000000", CallLog.Calls.INCOMING_TYPE, t - 60_000L) // before logging
        val cal = DeviceProviders.addCalendar(ctx, "Journal")
        TemplateStore.setSelectedCalendarId(ctx, cal)
        TemplateStore.setCallLoggingEnabled(ctx, true)
        TemplateStore.setSmsLoggingEnabled(ctx, true)
        // cachedName supplies "Martin Dupont". The other call has none, so its title reads
        // "Inconnu".
        DeviceProviders.addCall(ctx, "0612345678", CallLog.Calls.MISSED_TYPE, t + 1_000L, cachedName = "Martin Dupont")
        DeviceProviders.addCall(ctx, "0698765432", CallLog.Calls.INCOMING_TYPE, t + 2_000L, duration = 65)
        DeviceProviders.addSms(ctx, "0612345678", "Bonjour", date = t + 3_000L)
        DeviceProviders.addSms(ctx, "0612345678", "À demain", Telephony.Sms.MESSAGE_TYPE_SENT, t + 4_000L)
        // A draft is expected to be left out of the journal.
        DeviceProviders.addSms(ctx, "0612345678", "Brouillon", Telephony.Sms.MESSAGE_TYPE_DRAFT, t + 5_000L)
        CapturedMessagesStore.add(ctx, CapturedMessagesStore.Captured("0698765432", "Julie", "Merci", t + 6_000L, "RCS"))

        // The second pass must add nothing. A duplicate would make the title list longer than the
        // five expected entries.
        repeat(2) {
            CallSyncHelper.sync(ctx); SmsSyncHelper.sync(ctx); SmsSyncHelper.syncCaptured(ctx)
        }
        assertEquals(listOf(
            "Martin Dupont, 0612345678 — Manqué",
            "Inconnu, 0698765432 — Entrant",
            "Inconnu, 0612345678 — SMS reçu",
            "Inconnu, 0612345678 — SMS envoyé",
            "Julie, 0698765432 — SMS reçu",
        ), titles(cal))
    }
}
