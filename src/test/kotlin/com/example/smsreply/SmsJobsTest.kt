/*
 * Robolectric tests of the jobs that read or send SMS. They cover patient replies that confirm,
 * cancel, or ask for the agenda or a new appointment. They also cover messaging notifications
 * taken in by MessageNotificationListener, and the day-before and hours-before reminders sent by
 * two receivers. The shared helpers form one path: setUpCabinet prepares the device and the
 * appointment calendar, appt writes events, and a broadcast or a direct service call starts the
 * job. await polls while draining the main looper, and results are read from ConfirmationLog, from
 * the event's title and description, and from the shadow SmsManager. takeSms clears what it reads,
 * so each call sees only what was sent since the previous one.
 */
package com.example.smsreply

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.TimeZone

/**
 * A getter, so each use returns the application of the test that is running.
 */
private val ctx: Application get() = ApplicationProvider.getApplicationContext()
private const val NUM = "0612345678"

/** Providers, SMS sending as on a phone, and the appointment calendar (its id). */
private fun setUpCabinet(): Long {
    installDevice(ctx)
    // Stores the new calendar as the appointment calendar, the one the jobs read.
    return DeviceProviders.addCalendar(ctx, "Cabinet").also { TemplateStore.setAppointmentCalendarId(ctx, it) }
}

/** An appointment; those booked by the app carry its marker in the description. */
private fun appt(cal: Long, phone: String, start: Long, viaApp: Boolean = true) = DeviceProviders.addEvent(
    ctx, cal, "Martin Dupont", start, start + 1_800_000L,
    "Patient: Martin Dupont\nTel: $phone\nSoin: Kinésithérapie" + if (viaApp) "\nEnregistré par Assistant Cabinet." else "")

/** (title, description) of event [id]. */
private fun event(id: Long) = ctx.contentResolver.query(CalendarContract.Events.CONTENT_URI,
    arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DESCRIPTION),
    "${CalendarContract.Events._ID} = ?", arrayOf("$id"), null
)!!.use { it.moveToFirst(); it.getString(0) to it.getString(1) }

/**
 * A getter, so each use wraps the current SmsManager.
 */
private val sms get() = shadowOf(ctx.getSystemService(SmsManager::class.java))

/** (number, text) of the last SMS sent since the last call, or null. */
private fun takeSms(): Pair<String, String>? {
    // Long texts are split by divideMessage and sent as multipart, so their parts are joined back
    // into one text.
    val one = sms.lastSentTextMessageParams?.let { it.destinationAddress to it.text }
    val multi = sms.lastSentMultipartTextMessageParams?.let { it.destinationAddress to it.parts.joinToString("") }
    // Both records are cleared, so the next call returns null unless something new was sent.
    sms.clearLastSentTextMessageParams(); sms.clearLastSentMultipartTextMessageParams()
    // If both kinds were recorded, the single-part message wins.
    return one ?: multi
}

/**
 * Gives up silently after 8 s and leaves the caller's assertions to fail; every 50 ms pause is
 * followed by a looper drain, so queued work runs.
 */
private fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    while (!done() && System.currentTimeMillis() < end) { Thread.sleep(50); shadowOf(ctx.mainLooper).idle() }
}

@RunWith(RobolectricTestRunner::class)
class RepliesTest {
    private var id = 0L

    @Before fun setUp() {
        // Two days ahead, so the appointment lies in the future for the reply tests.
        val start = System.currentTimeMillis() + 2 * 86_400_000L
        id = appt(setUpCabinet(), NUM, start)
    }

    /** The system's SMS_RECEIVED: one SMS-DELIVER PDU (3GPP, UCS-2 text, sent 01/01/26 00:00 UTC). */
    private fun receive(body: String) {
        // UCS-2 text as big-endian UTF-16: "Oui merci" gives 18 bytes, and ud.size becomes the
        // length byte.
        val ud = body.toByteArray(Charsets.UTF_16BE)
        // Each pair of digits is swapped and read as hex, so "0612345678" becomes 0x60, 0x21,
        // 0x43, 0x65, 0x87.
        val pdu = byteArrayOf(0, 4, 10, 0x81.toByte()) + NUM.chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() } +
            byteArrayOf(0, 8, 0x62, 0x10, 0x10, 0, 0, 0, 0, ud.size.toByte()) + ud
        // The PDU array and its format go in the same extras the system broadcast uses.
        ctx.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
    }

    private fun awaitLog(n: Int): List<ConfirmationLog.Entry> {
        // Waits for at least n entries, then asserts exactly n, so an extra entry also fails. The
        // expectations read entry 0 as the newest.
        await { ConfirmationLog.recent(ctx).size >= n }
        return ConfirmationLog.recent(ctx).also { assertEquals(n, it.size) }
    }

    @Test fun yesConfirmsThenCannotCancelsTheNextAppointment() {
        receive("Oui merci")
        assertEquals("Confirmé", awaitLog(1)[0].verdict)
        val (title, desc) = event(id)
        assertTrue(title, title.startsWith("✅"))
        assertTrue(desc, desc.contains("Réponse reçue") && desc.contains("confirmé"))

        // A later refusal still cancels an appointment that was already confirmed, and it is
        // logged with its own detail.
        receive("Je ne peux pas, désolé")
        val log = awaitLog(2)
        assertEquals("Annulé" to "RDV annulé", log[0].verdict to log[0].detail)
        assertTrue(event(id).first.startsWith("❌"))
    }

    @Test fun agendaIsSentOnceADayAndRequestWaits() {
        receive("Mes rendez-vous ?")
        assertEquals("Agenda envoyé au patient", awaitLog(1)[0].detail)
        // The agenda is built from the event description, which includes the treatment name.
        assertTrue(takeSms()!!.second.contains("Kinésithérapie"))

        // A second agenda request on the same day is logged but sends nothing.
        receive("mes rdv svp")
        assertEquals("Agenda déjà envoyé aujourd'hui", awaitLog(2)[0].detail)
        assertNull(takeSms())

        // An appointment request is stored for the number and leaves the existing event's status
        // at 0.
        receive("Je voudrais un rendez-vous")
        assertEquals("Reçu", awaitLog(3)[0].verdict)
        assertEquals(NUM, PendingRequestStore.all(ctx).single().number)
        assertEquals(0, CalendarHelper.statusOf(event(id).first))
    }

    @Test fun capturedMessagingNotificationIsStoredAndHandled() {
        DeviceProviders.addContact(ctx, "Martin Dupont", NUM)
        // The contact lets the sender name in the notification resolve to NUM, and capture must be
        // switched on.
        TemplateStore.setRcsCaptureEnabled(ctx, true)
        val pkg = "com.google.android.apps.messaging"
        val n = NotificationCompat.Builder(ctx, "msg").setSmallIcon(R.drawable.ic_sms)
            .setStyle(NotificationCompat.MessagingStyle(Person.Builder().setName("Moi").build())
                .addMessage("Oui, c'est noté", System.currentTimeMillis(), Person.Builder().setName("Martin Dupont").build()))
            .build()
        // The service is created by Robolectric, and the notification is delivered by calling
        // onNotificationPosted directly.
        Robolectric.setupService(MessageNotificationListener::class.java).onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, android.os.Process.myUserHandle(), null, System.currentTimeMillis()))
        assertEquals("Confirmé", awaitLog(1)[0].verdict)
        val c = CapturedMessagesStore.getAll(ctx).single()
        // The stored message keeps the resolved number, the shown name and the text.
        assertEquals(listOf(NUM, "Martin Dupont", "Oui, c'est noté"), listOf(c.number, c.displayName, c.body))
        assertTrue(event(id).first.startsWith("✅"))
    }
}

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * Saved here and restored in tearDown, so later tests keep their own default zone.
     */
    private val savedZone = TimeZone.getDefault()
    private var cal = 0L

    @Before fun setUp() {
        // A zone where it is now about noon: the receivers send nothing before 7 h.
        val off = (12 - (System.currentTimeMillis() / 3_600_000L % 24).toInt() + 36) % 24 - 12
        // %+03d always writes a sign and two digits, as in GMT-03:00 or GMT+09:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)))
        cal = setUpCabinet()
    }

    @After fun tearDown() = TimeZone.setDefault(savedZone)

    /** Fires the alarm's broadcast as ReminderScheduler sets it; the last SMS sent, or null. */
    private fun fire(receiver: Class<*>, action: String, done: () -> Boolean): Pair<String, String>? {
        // Discards anything sent before the broadcast.
        takeSms()
        ctx.sendBroadcast(Intent(ctx, receiver).setAction("com.example.smsreply.$action"))
        await(done)
        // After the done condition holds, a short extra pause gives any further send time to be
        // recorded before the read.
        Thread.sleep(300); shadowOf(ctx.mainLooper).idle()
        return takeSms()
    }

    /** A run that cannot send (no SMS permission) sends nothing; the permission is then given back. */
    private fun failOnce(receiver: Class<*>, action: String) {
        // Without the permission the run shows a toast, which is the done condition, and must send
        // nothing.
        shadowOf(ctx).denyPermissions(Manifest.permission.SEND_SMS)
        assertNull(fire(receiver, action) { ShadowToast.getTextOfLatestToast() != null })
        shadowOf(ctx).grantPermissions(Manifest.permission.SEND_SMS)
    }

    @Test fun dayBeforeReminderGoesOnceToTomorrowsAppBookedAppointments() {
        TemplateStore.setReminderEnabled(ctx, true)
        // Tomorrow at 09:00 in the zone set by setUp.
        val nine = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Only the first of these three is due. The second was not booked by the app, and the
        // third is two days away.
        val id = appt(cal, NUM, nine)
        appt(cal, "0698765432", nine + 7_200_000L, viaApp = false)
        appt(cal, "0611111111", nine + 86_400_000L)

        failOnce(ReminderReceiver::class.java, "SEND_REMINDERS")
        // Waits until the description carries the day-before reminder marker.
        val (to, text) = fire(ReminderReceiver::class.java, "SEND_REMINDERS") { event(id).second.contains("Rappel veille") }!!
        assertEquals(NUM, to)
        assertTrue(text, text.contains("demain") && text.contains("09:00") && text.contains("Kinésithérapie"))
        // A second run sends nothing, since the marker is already there; done never holds, so this
        // waits the full 8 s.
        assertNull(fire(ReminderReceiver::class.java, "SEND_REMINDERS") { false })
    }

    @Test fun hoursBeforeReminderGoesOnceWithinTheConfiguredHours() {
        TemplateStore.setReminderBeforeEnabled(ctx, true)
        // With a 2-hour window, an appointment in 1 h is due and one in 2 h 10 is not.
        TemplateStore.setReminderBeforeHours(ctx, 2)
        val now = System.currentTimeMillis()
        val id = appt(cal, NUM, now + 3_600_000L)
        appt(cal, "0698765432", now + 7_800_000L) // 2 h 10: not yet

        failOnce(TimedReminderReceiver::class.java, "TIMED_REMINDERS")
        // Waits for the same-day reminder marker in the description; the text says today instead
        // of tomorrow.
        val (to, text) = fire(TimedReminderReceiver::class.java, "TIMED_REMINDERS") { event(id).second.contains("Rappel jour") }!!
        assertEquals(NUM, to)
        assertTrue(text, text.contains("aujourd'hui"))
        assertNull(fire(TimedReminderReceiver::class.java, "TIMED_REMINDERS") { false })
    }
}
