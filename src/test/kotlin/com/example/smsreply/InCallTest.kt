/*
 * Drives the in-call screen end to end: each test registers a call through ringCall, launches
 * CallActivity from the intent that ring started, taps Compose nodes, and then checks what reached
 * the call, the SMS shadow, shared preferences or the calendar. Telecom requests pile up in the
 * shared `sent` list in the order they are made, so checks on its contents or last entry depend on
 * every earlier tap in the same test. installDevice runs before each test. Later rings in a test
 * reuse the same app context, so any preference or permission changed mid-test is still in force
 * for them.
 */
package com.example.smsreply

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telecom.Call
import android.telephony.SmsManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.content.Context
import android.telecom.CallAudioState
import java.util.Calendar
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowToast
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class InCallTest {
    /**
     * Empty rule: the activity is launched by ActivityScenario from the started intent, and the
     * rule only looks up nodes in whatever Compose content is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Nothing empties this list between rings unless a test clears it, so comparing the whole list
     * only holds from a fresh test or right after sent.clear().
     */
    private val sent = mutableListOf<String>() // telecom requests: "answerCall", "playDtmfTone 5" …

    @Before fun setUp() { installDevice(app) }

    /**
     * A ringing call is the default. STATE_ACTIVE or STATE_HOLDING lets a test start mid-call. The
     * pair that ringCall returns is destructured elsewhere as (service, call).
     */
    private fun ring(number: String, state: Int = Call.STATE_RINGING) = ringCall(app, number, sent, state)

    /**
     * nextStartedActivity hands over the intent the ring started and removes it from the queue, so
     * each ring supports exactly one open().
     */
    private fun open() = ActivityScenario.launch<CallActivity>(shadowOf(app).nextStartedActivity)

    /**
     * The call controls are matched by content description, not by visible text.
     */
    private fun tap(label: String) = compose.onNodeWithContentDescription(label).performClick()

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun incomingCallFromContactRepliesBySmsOrAnswers() {
        // Four templates are saved, but the screen is expected to list only the first three:
        // "Quatrième" is checked as absent.
        DeviceProviders.addContact(app, "Marie Dupont", "0611111111")
        TemplateStore.saveTemplates(app, listOf("Je vous rappelle.", "En consultation.", "Rappel demain.", "Quatrième"))
        ring("0611111111")
        val callScreen = open()
        listOf("Marie Dupont", "0611111111", "Appel entrant", "Je vous rappelle.", "En consultation.", "Rappel demain.")
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Quatrième").assertDoesNotExist()
        // One tap on a template sends it by SMS to the caller, sets "replied" in
        // smsreply_call_state, rejects the call and finishes the screen. The next lines check all
        // four.
        compose.onNodeWithText("En consultation.").performClick()
        compose.waitForIdle()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("0611111111" to "En consultation.", sms.destinationAddress to sms.text)
        assertTrue(app.getSharedPreferences("smsreply_call_state", 0).getBoolean("replied", false))
        // The list holds exactly one entry here because nothing else was sent earlier in this
        // test.
        assertEquals(listOf("rejectCall"), sent)
        callScreen.onActivity { assertTrue(it.isFinishing) }
        callScreen.close()

        // The Call object is kept this time so the test can push its state to ACTIVE by hand.
        val (_, call) = ring("0611111111")
        open().use {
            compose.onNodeWithText("Décrocher").performClick()
            assertEquals("answerCall", sent.last())
            // The screen changes when the call's state changes, not when the button is tapped.
            // After ACTIVE, "Terminer" is shown and the incoming label is gone.
            shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
            compose.onNodeWithText("Terminer").assertExists()
            compose.onNodeWithText("Appel entrant").assertDoesNotExist()
        }

        // A reply that could not be sent is not noted: the call still counts as missed.
        app.getSharedPreferences("smsreply_call_state", 0).edit().clear().commit()
        // With SEND_SMS denied, tapping a template cannot send anything.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        ring("0611111111")
        open().use {
            compose.onNodeWithText("Rappel demain.").performClick()
            compose.waitForIdle()
            assertFalse(app.getSharedPreferences("smsreply_call_state", 0).getBoolean("replied", false))
        }
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun activeCallControlsReachTheCallAndScreenClosesAtTheEnd() {
        // The call starts ACTIVE, so the controls show without answering. `service` is the object
        // whose callAudioState each tap is checked against.
        val (service, call) = ring("0622222222", Call.STATE_ACTIVE)
        val screen = open()
        tap("Muet"); assertTrue(service.callAudioState.isMuted)
        tap("Haut-parleur"); assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)
        // Bluetooth takes the route away from the speaker but leaves mute on. Tapping the speaker
        // again and then mute restores both in turn.
        tap("Bluetooth"); assertEquals(CallAudioState.ROUTE_BLUETOOTH, service.callAudioState.route)
        assertTrue(service.callAudioState.isMuted) // Bluetooth clears the speaker tile, not the mute
        tap("Haut-parleur"); assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)
        tap("Muet"); assertTrue(!service.callAudioState.isMuted)
        // Each keypad digit produces a play request followed by a stop, so the two digits 5 and #
        // give four entries in that order.
        tap("Clavier"); compose.onNodeWithText("5").performClick(); compose.onNodeWithText("#").performClick()
        assertEquals(listOf("playDtmfTone 5", "stopDtmfTone", "playDtmfTone #", "stopDtmfTone"), sent)
        compose.onNodeWithText("Terminer").performClick()
        assertEquals("disconnectCall", sent.last())
        // Removing the call from the service is what finishes the screen and clears
        // FcsiInCallService.instance, and the next lines check both.
        service.onCallRemoved(call)
        compose.waitForIdle()
        screen.onActivity { assertTrue(it.isFinishing) }
        assertNull(FcsiInCallService.instance)
    }

    @Config(qualifiers = "w411dp-h891dp")
    @Test fun bookingDuringCallWritesEventSendsConfirmationAndRefusesAfterTrial() {
        // Bookings go to this calendar, with the cabine count set to 1.
        val calId = DeviceProviders.addCalendar(app, "Cabinet")
        TemplateStore.setAppointmentCalendarId(app, calId); TemplateStore.setCabines(app, 1)
        DeviceProviders.addContact(app, "Paul Martin", "0633333333")
        ring("0633333333", Call.STATE_ACTIVE)
        // Tomorrow at 14:00:00.000 local time. The 14:00 slot tapped below must land exactly here
        // for the one-hour range query to find it.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 14)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        open().use {
            // Picking the care type shows its duration in the header: "Ostéopathie · 15 min".
            compose.onNodeWithText("Ostéopathie").performScrollTo().performClick()
            compose.onNodeWithText("Ostéopathie · 15 min").assertExists()
            // ">" moves the day view forward one day, so its label must equal dayLabel of
            // tomorrow.
            compose.onNodeWithText(">").performClick()
            compose.onNodeWithText(dayLabel(Calendar.getInstance().apply { timeInMillis = tomorrow })).assertExists()
            compose.onNodeWithText("14:00").performScrollTo().performClick()
            // The window from 14:00 to 15:00 must hold exactly one event. Its patient name comes
            // from the contact, and the phone comes from the caller.
            val appt = CalendarHelper.getAppointmentsForRange(app, tomorrow, tomorrow + 3_600_000).single()
            assertEquals(listOf("Paul Martin", "Ostéopathie", "0633333333"), listOf(appt.patient, appt.type, appt.phone))
            val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
            // The expected text is built by the same helper with the same type, 15-minute duration
            // and start time, so the whole SMS is compared.
            assertEquals(Booking.confirmationSms(app, "Ostéopathie", 15, tomorrow), sms.text)
            assertTrue(PhoneStateReceiver.rdvHandledDuringCall)

            // trialStart is moved back 30 days. After that, booking the 15:00 slot is expected to
            // be refused with the toast checked below.
            app.getSharedPreferences("smsreply_license", Context.MODE_PRIVATE).edit()
                .putLong("trialStart", System.currentTimeMillis() - 30L * 86_400_000).commit()
            compose.onNodeWithText("Ostéopathie").performScrollTo().performClick()
            compose.onNodeWithText(">").performClick()
            compose.onNodeWithText("15:00").performScrollTo().performClick()
            assertEquals("Abonnement inactif : renouvelez pour créer des rendez-vous.", ShadowToast.getTextOfLatestToast())
            // A query over the whole day still finds one event, because the refused 15:00 slot
            // wrote nothing.
            assertEquals(1, CalendarHelper.getAppointmentsForRange(app, tomorrow, tomorrow + 86_400_000).size)
        }
    }

    @Test fun unknownCallerBlockedDuringCallIsRejectedNextTime() {
        // A held call from a number with no contact, so the screen shows "Inconnu".
        ring("0644444444", Call.STATE_HOLDING)
        open().use {
            compose.onNodeWithText("Inconnu").assertExists()
            compose.onNodeWithText("Ajouter le contact").performScrollTo().performClick()
            // Nom is entered before Prénom, and the contact is saved as "Dupont Marie" in that
            // order.
            compose.onNodeWithText("Nom").performTextInput("Dupont")
            compose.onNodeWithText("Prénom").performTextInput("Marie")
            compose.onNodeWithText("Créer").performClick()
            // Compose settles first, then any tasks posted to the main looper run, before the
            // contact lookup is checked.
            compose.waitForIdle(); shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Dupont Marie", ContactHelper.getContactName(app, "0644444444"))
            compose.onNodeWithText("Dupont Marie").assertExists(); compose.onNodeWithText("Inconnu").assertDoesNotExist()
            compose.onNodeWithText("Bloquer ce numéro").performScrollTo().performClick()
            assertEquals("Numéro bloqué : appels rejetés automatiquement", ShadowToast.getTextOfLatestToast())
        }
        // The list is emptied so the next assertion sees only what the new ring produced.
        sent.clear()
        ring("0644444444")
        // The blocked number is rejected as soon as it rings, and no call screen is started.
        assertEquals(listOf("rejectCall"), sent)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
