/*
 * Robolectric tests that open MainActivity, switch to the Paramètres tab, change a setting through
 * its Compose fields and buttons, and then run the code that reads that setting. That code is the
 * phone-state broadcast and SMS sending, Booking.availableSlots, the reminder alarm, the in-call
 * service, the word lists, and export with import. The helpers find nodes by text, scroll each
 * node into view before acting on it, and drain the main looper. settings() returns the scenario,
 * and each test closes it with use. setUp grants the call log, contacts, phone state and calendar
 * permissions on top of the SEND_SMS grant that installDevice gives.
 */
package com.example.smsreply

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

/** Each setting changed in the Paramètres tab as MainActivity shows it, then the job that reads it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every read goes to the smsreply_prefs file as it is now; the export test
     * compares its whole map.
     */
    private val prefs get() = app.getSharedPreferences("smsreply_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        installDevice(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR)
    }

    /**
     * Switches to the settings tab before returning, so every caller starts on Paramètres.
     */
    private fun settings() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).also {
        compose.onNodeWithText("Paramètres").performClick()
    }
    /**
     * hasSetTextAction keeps only editable fields, so a button with the same word is never
     * matched. index picks among fields whose label or text matches. performTextReplacement
     * replaces the whole content.
     */
    private fun field(label: String, text: String, index: Int = 0) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[index].performScrollTo().performTextReplacement(text)
    /**
     * index picks among several nodes with the same text, in tree order.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()
    /**
     * Runs the tasks queued on the main looper, such as broadcast receivers and dialog callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun templateChosenForTheAutomaticReplyIsTheOneAMissedCallSends() {
        settings().use {
            field("Modèle 2", "Je vous rappelle après 18 h.")
            // Index 1 selects the second button with this text.
            click("Utiliser pour la réponse automatique", 1)
            field("Modèle 1", "") // an emptied template is dropped, the chosen one stays chosen
            click("Enregistrer")
        }
        // A ringing state followed by idle, with no answer in between, is the sequence that should
        // trigger the automatic reply. Each broadcast is drained before the next state is sent.
        listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE).forEach {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, it).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0612000001"))
            idle()
        }
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        // The SMS may be recorded after the receiver returns, so the loop sleeps and drains the
        // looper for up to 8 s.
        val end = System.currentTimeMillis() + 8000
        while (sms.lastSentTextMessageParams == null && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        assertEquals("0612000001" to "Je vous rappelle après 18 h.",
            sms.lastSentTextMessageParams.destinationAddress to sms.lastSentTextMessageParams.text)
    }

    @Test fun openingHoursClosedDateAndCabinsChangeTheFreeSlots() {
        val calId = DeviceProviders.addCalendar(app, "Cabinet")
        TemplateStore.setAppointmentCalendarId(app, calId)
        // Tomorrow at 10:00 sharp; the busy event fills 10:00 to 11:00.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 10)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        DeviceProviders.addEvent(app, calId, "Occupé", day.timeInMillis, day.timeInMillis + 3_600_000)
        // Hours of the free 60-minute slots on that day, using the cabin count saved in settings.
        fun slots() = Booking.availableSlots(app, day, 60, TemplateStore.getCabines(app)).map { it.get(Calendar.HOUR_OF_DAY) }
        settings().use {
            field("Ouverture", "09:00"); field("Fermeture", "12:00"); field("Nb", "1")
            click("Enregistrer")
            // Hours 9 to 12 give slots at 9, 10 and 11. With one cabin the busy event takes 10,
            // which leaves [9, 11].
            assertEquals(listOf(9, 11), slots())
            field("Nb", "2"); click("Enregistrer")
            // With two cabins one event fills only one of them, so 10 is free again.
            assertEquals(listOf(9, 10, 11), slots())
            // The button opens a platform DatePickerDialog. The test sets it to the event's day
            // and confirms with the positive button.
            click("Ajouter un congé")
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            // A closed day has no slots at all, and the screen lists it under its dateKey.
            assertEquals(emptyList<Int>(), slots())
            compose.onNodeWithText("Fermé le ${TemplateStore.dateKey(day)}").assertExists()
        }
    }

    @Test fun aChangedReminderHourReschedulesTheAlarm() {
        // The reminder is on before the screen opens, so saving a new hour has an alarm to
        // reschedule.
        TemplateStore.setReminderEnabled(app, true)
        settings().use {
            field("h", "6")
            click("Enregistrer")
        }
        // single fails if no alarm, or more than one, targets ReminderReceiver. Rescheduling must
        // therefore replace the earlier alarm, not add a second one.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component!!.className == ReminderReceiver::class.java.name }
        assertEquals(6, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }.get(Calendar.HOUR_OF_DAY))
    }

    @Test fun aBlockedNumberIsRefusedByTheInCallServiceUntilRemoved() {
        val sent = mutableListOf<String>()
        settings().use {
            // The number is typed with spaces, yet the call from the same digits without spaces is
            // matched.
            field("Numéro à bloquer", "06 55 55 55 55")
            click("Bloquer")
            // ringCall records each request the app sends to telecom; a blocked caller yields
            // exactly rejectCall.
            ringCall(app, "0655555555", sent)
            assertEquals(listOf("rejectCall"), sent)
            // After removal, no request is added to sent, and the in-call service opens
            // CallActivity instead.
            click("Retirer")
            ringCall(app, "0655555555", sent)
            assertEquals(listOf("rejectCall"), sent)
            assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test fun restoringAWordListBringsItsDefaultsBack() {
        settings().use {
            field("Confirment le RDV", "d'acc")
            click("Enregistrer")
            // getConfirmWords returns the saved text split into a list; the raw getter below
            // compares the unsplit text.
            assertEquals(listOf("d'acc"), TemplateStore.getConfirmWords(app))
            click("Rétablir les listes par défaut")
            // Restoring writes the default list back to storage and to the field on screen.
            assertEquals(TemplateStore.DEFAULT_CONFIRM_WORDS, TemplateStore.getConfirmWordsRaw(app))
            compose.onNode(hasSetTextAction() and hasText("Confirment le RDV")).assert(hasText(TemplateStore.DEFAULT_CONFIRM_WORDS))
        }
    }

    @Test fun settingsExportedAndImportedOnAFreshInstallComeBackTheSame() {
        // Values of several kinds (a long, an int, a boolean, a channel and a template list) are
        // set so the round trip covers each kind.
        TemplateStore.setAppointmentCalendarId(app, 7L); TemplateStore.setCabines(app, 3)
        TemplateStore.setReminderEnabled(app, true); TemplateStore.setConfirmChannel(app, TemplateStore.CHANNEL_WHATSAPP)
        TemplateStore.saveTemplates(app, listOf("Un", "Deux"))
        val uri = settings().use {
            click("Exporter"); compose.waitForIdle()
            assertNull(shadowOf(app).nextStartedActivity) // behind the biometric lock
            // After authentication, the started intent is a chooser. Its EXTRA_INTENT carries the
            // share intent, and that intent carries the exported file in EXTRA_STREAM.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); compose.waitForIdle()
            shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        }
        // Snapshot of all preferences, then a full wipe to look like a fresh install.
        val before = prefs.all
        prefs.edit().clear().commit()
        settings().use { screen ->
            click("Importer")
            // Importer asks for a document with a result; the test answers with the exported URI.
            screen.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            }
            // The cabin field showing 3 proves the screen reloads the imported values.
            compose.onNode(hasSetTextAction() and hasText("Nb")).assert(hasText("3"))
        }
        // Every key and value must come back unchanged, not only the ones shown on screen.
        assertEquals(before, prefs.all)
    }
}
