/*
 * Drives PhoneStateReceiver with phone-state broadcasts, then checks the Robolectric shadows for
 * sent SMS, posted notifications, started activities and services, and scheduled alarms. setUp
 * grants the permissions, saves two templates and selects index 1 as the automatic message.
 * endCall sends the states and a final IDLE, then polls the receiver's state preferences until
 * KEY_NUMBER disappears, taking that as the sign that end-of-call work is done. The helper then
 * returns the next started activity.
 */
package com.example.smsreply

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use fetches the shadow of the current SmsManager.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    private val notifs get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val number = "0612345678"

    @Before fun setUp() {
        installDevice(app)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
        TemplateStore.saveTemplates(app, listOf("Je vous rappelle.", "En consultation, je rappelle dans l'heure."))
        // Index 1 is the second template, which is the text the missed-call test expects as the
        // automatic SMS.
        TemplateStore.setAutoIndex(app, 1)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun phone(state: String) {
        // Each state carries the same incoming number; idle() then delivers the broadcast on the
        // main looper.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        idle()
    }

    /** Runs a call to its end (IDLE) and waits for the end-of-call thread; returns the opened popup's intent. */
    private fun endCall(vararg states: String): Intent? {
        states.forEach { phone(it) }
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        // Polling stops after 8 s even if the key remains; a timeout is not reported and only
        // shows up in the later assertions.
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end &&
            app.getSharedPreferences(PhoneStateReceiver.STATE_PREFS, 0).contains(PhoneStateReceiver.KEY_NUMBER)) {
            Thread.sleep(50); idle()
        }
        // The extra pause and idle give work posted after the key's removal a chance to run.
        Thread.sleep(100); idle()
        // nextStartedActivity removes the intent it returns, or gives null when nothing was
        // started.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun missedCallSendsAutoSmsShowsQuickRepliesAndOpensPopup_quickReplySendsAndCancels() {
        DeviceProviders.addCall(app, number, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis())
        // RINGING then IDLE, with no OFFHOOK, together with the MISSED log entry added above, is
        // the missed-call case.
        val popup = endCall(TelephonyManager.EXTRA_STATE_RINGING)

        assertEquals("En consultation, je rappelle dans l'heure.", sms.lastSentTextMessageParams.text)
        assertEquals(number, sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(PostCallActivity::class.java.name, popup!!.component!!.className)
        assertEquals(number, popup.getStringExtra("PHONE_NUMBER"))

        // single() requires exactly one notification.
        val notif = notifs.allNotifications.single()
        val titles = notif.actions.map { it.title.toString() }
        assertTrue(titles.toString(), titles.any { it.contains("Je vous rappelle") })

        // Clearing first means that any later text must come from the quick reply.
        sms.clearLastSentTextMessageParams()
        val reply = notif.actions.first { it.title.contains("Je vous rappelle") }
        // A reply that could not be sent leaves the notification for another try.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        reply.actionIntent.send()
        // Idling runs the receiver that the action's PendingIntent targets.
        idle()
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(1, notifs.allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        reply.actionIntent.send()
        idle()
        assertEquals("Je vous rappelle.", sms.lastSentTextMessageParams.text)
        assertEquals(number, sms.lastSentTextMessageParams.destinationAddress)
        // Only a successful send removes the notification.
        assertTrue(notifs.allNotifications.isEmpty())
    }

    @Test
    fun noAutoSmsWhenAnsweredRepliedOrAutoOff_popupStillOpens() {
        // Answered: no missed-call notification, no SMS, but the popup.
        var popup = endCall(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertNull(sms.lastSentTextMessageParams)
        assertTrue(notifs.allNotifications.isEmpty())
        assertEquals(PostCallActivity::class.java.name, popup!!.component!!.className)

        // A quick reply already sent while it rang: the call no longer counts as missed.
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        // The receiver is called directly while the call is still ringing, so the reply is
        // recorded before IDLE.
        SmsSendReceiver().onReceive(app, Intent(SmsSendReceiver.ACTION_SEND)
            .putExtra(SmsSendReceiver.EXTRA_NUMBER, number).putExtra(SmsSendReceiver.EXTRA_MESSAGE, "Je vous rappelle."))
        // This drops the reply's own SMS, so the assertions below see only what the end of the
        // call sends.
        sms.clearLastSentTextMessageParams()
        // The RINGING state is already delivered, so only IDLE is sent here.
        endCall()
        assertNull(sms.lastSentTextMessageParams)
        assertTrue(notifs.allNotifications.isEmpty())

        // Auto-send off: the notification, no SMS.
        TemplateStore.setAutoEnabled(app, false)
        popup = endCall(TelephonyManager.EXTRA_STATE_RINGING)
        assertNull(sms.lastSentTextMessageParams)
        // Unlike the cases above, exactly one notification is posted even though no SMS is sent.
        assertEquals(1, notifs.allNotifications.size)
        assertEquals(number, popup!!.getStringExtra("PHONE_NUMBER"))

        // Outgoing call whose appointment was taken during the call: no second popup.
        app.sendBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number))
        idle()
        // The flag is set after the outgoing-call broadcast and before the call ends.
        PhoneStateReceiver.rdvHandledDuringCall = true
        // A null result means no activity was started when the call ended.
        assertNull(endCall(TelephonyManager.EXTRA_STATE_OFFHOOK))
    }

    @Test
    fun bootReschedulesRemindersAndStartsMonitorWhenOn() {
        TemplateStore.setReminderEnabled(app, true)
        TemplateStore.setReminderBeforeEnabled(app, true)
        TemplateStore.setMonitorEnabled(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Each alarm's PendingIntent is traced back to the receiver class it would start.
        val targets = alarms.map { shadowOf(it.operation).savedIntent.component!!.className }.toSet()
        assertEquals(setOf(ReminderReceiver::class.java.name, TimedReminderReceiver::class.java.name), targets)
        // Reading nextStartedService also removes it, so the null check below sees only a new
        // start.
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Monitoring off, reminders off: nothing is set, nothing starts.
        TemplateStore.setMonitorEnabled(app, false)
        TemplateStore.setReminderEnabled(app, false)
        TemplateStore.setReminderBeforeEnabled(app, false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // The list is empty even though the first boot scheduled alarms, so a boot with reminders
        // off must also remove those alarms.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }
}
