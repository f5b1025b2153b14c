/*
 * Checks the patient record and statistics screens and their biometric-gated export. setUp
 * registers one calendar as the appointment calendar, and appt writes 30-minute events carrying a
 * phone number. Each test seeds contacts, calls and SMS, opens a screen and checks what is listed
 * or counted. It then exports through exportThroughPrompt, which fails the prompt once, passes it,
 * and returns the ACTION_SEND intent held in the chooser. Exported files are read back from
 * cacheDir/exports.
 */
package com.example.smsreply

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PatientStatsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    /**
     * Holds -1 until setUp stores the id of the new calendar.
     */
    private var calId = -1L

    @Before fun setUp() {
        installDevice(ApplicationProvider.getApplicationContext())
        calId = DeviceProviders.addCalendar(ctx, "Cabinet")
        TemplateStore.setAppointmentCalendarId(ctx, calId)
    }

    /**
     * Each event carries the given phone on a "Tel:" line. The record screen lists only events for
     * its number, as the "Kiné Autre" check shows.
     */
    private fun appt(title: String, start: Long, phone: String) = DeviceProviders.addEvent(
        ctx, calId, title, start, start + 30 * 60_000L, "Tel: $phone\nSoin: Kiné\nPatient: X\nEnregistré par Assistant Cabinet.")

    /**
     * Today at the given hour, with minutes, seconds and milliseconds zeroed.
     */
    private fun todayAt(hour: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun waitFor(text: String) = compose.waitUntil(5000) {
        compose.onAllNodesWithTextCount(text) > 0
    }

    /**
     * Counts nodes whose text contains t, using a substring match.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(t: String) =
        onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().size

    /** Click [label], fail the biometric prompt once (nothing shared), then pass it: the chooser it offers. */
    private fun exportThroughPrompt(label: String): Intent {
        compose.onNodeWithText(label).performScrollTo().performClick()
        compose.waitForIdle()
        // A cancelled prompt must start nothing.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "annulé")
        compose.waitForIdle()
        assertNull(app.nextStartedActivity)
        // The cancellation closed the prompt, so the button is tapped again to open a new one.
        compose.onNodeWithText(label).performClick()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overloads need API 33 or later.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The file is shared as a content URI from the app's FileProvider authority, not as a file
        // path.
        assertEquals("com.example.smsreply.fileprovider", uri.authority)
        return send
    }

    @Test
    fun patientRecordShowsThatNumbersHistoryAndExportsIt() {
        val now = System.currentTimeMillis()
        // The contact's number is stored with spaces, and the "+33" SMS below is also expected to
        // count as the same number.
        DeviceProviders.addContact(ctx, "Martin Dupont", "06 12 34 56 78")
        appt("✅ Kiné Martin", now + 2 * 86_400_000L, "0612345678")
        appt("Kiné Autre", now + 3 * 86_400_000L, "0699999999")
        DeviceProviders.addCall(ctx, "0612345678", CallLog.Calls.MISSED_TYPE, now - 3_600_000L)
        DeviceProviders.addSms(ctx, "+33612345678", "Bonjour, à demain")
        DeviceProviders.addSms(ctx, "0612345678", "Merci", Telephony.Sms.MESSAGE_TYPE_SENT)
        DeviceProviders.addSms(ctx, "0699999999", "Message d'un autre")
        // The draft, the other number's SMS and the other number's event must all be left out.
        // This is checked by count after the positive checks.
        DeviceProviders.addSms(ctx, "0612345678", "Brouillon jamais envoyé", Telephony.Sms.MESSAGE_TYPE_DRAFT)

        PatientActivity.open(ctx, "0612345678", "Martin")
        ActivityScenario.launch<PatientActivity>(app.nextStartedActivity).use {
            waitFor("Prochains rendez-vous")
            compose.onNodeWithText("Martin Dupont").assertExists()
            compose.onNodeWithText("MD").assertExists() // no photo: initials
            compose.onNodeWithText("Kiné Martin").assertExists()
            compose.onNodeWithText("Confirmé").assertExists()
            compose.onNodeWithText("Manqué ·", substring = true).assertExists()
            compose.onNodeWithText("Bonjour, à demain").assertExists()
            compose.onNodeWithText("Merci").assertExists()
            assertEquals(0, compose.onAllNodesWithTextCount("Kiné Autre"))
            assertEquals(0, compose.onAllNodesWithTextCount("Message d'un autre"))
            assertEquals(0, compose.onAllNodesWithTextCount("Brouillon"))

            exportThroughPrompt("Exporter le dossier patient")
            // The file name is built from the contact's full name, not the "Martin" passed to
            // open.
            val text = File(ctx.cacheDir, "exports/Dossier_Martin Dupont.txt").readText()
            // The "✅" title is exported as "Kiné Martin [confirmé]".
            assertTrue(text.contains("Kiné Martin [confirmé]") && text.contains("Bonjour, à demain"))
            assertFalse(text.contains("Kiné Autre"))
        }
    }

    @Test
    fun patientAvatarShowsTheContactPhotoInsteadOfInitials() {
        val id = DeviceProviders.addContact(ctx, "Martin Dupont", "0612345678")
        // An 8×8 PNG is enough to give the contact a photo.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        DeviceProviders.setContactPhoto(ctx, id, png.toByteArray())
        PatientActivity.open(ctx, "0612345678", null)
        ActivityScenario.launch<PatientActivity>(app.nextStartedActivity).use {
            // With a photo, the avatar is found by its content description, and the initials are
            // no longer shown.
            compose.waitUntil(5000) { compose.onAllNodes(hasContentDescription("Martin Dupont")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("MD").assertDoesNotExist()
        }
    }

    @Test
    fun statsCountTheAppointmentsAndCallsAndExportCsv() {
        // 40 days back is always before the start of the current month, which is at most 30 days
        // ago, and before this week. So these items fall outside every period counted.
        val lastMonth = System.currentTimeMillis() - 40 * 86_400_000L
        // Three appointments today: one confirmed (✅), one cancelled (❌) and one with no mark.
        appt("✅ Kiné A", todayAt(12), "0611111111")
        appt("❌ Kiné B", todayAt(14), "0622222222")
        appt("Kiné C", todayAt(16), "0633333333")
        appt("✅ Kiné ancien", lastMonth, "0644444444")
        DeviceProviders.addCall(ctx, "0611111111", CallLog.Calls.INCOMING_TYPE, todayAt(9))
        DeviceProviders.addCall(ctx, "0622222222", CallLog.Calls.INCOMING_TYPE, todayAt(9) + 60_000L)
        DeviceProviders.addCall(ctx, "0633333333", CallLog.Calls.MISSED_TYPE, todayAt(10))
        // This month has two incoming calls and one missed call. The only outgoing call is last
        // month's, so "Appels sortants (mois)" is 0.
        DeviceProviders.addCall(ctx, "0644444444", CallLog.Calls.OUTGOING_TYPE, lastMonth)

        ActivityScenario.launch(StatsActivity::class.java).use {
            waitFor("RDV aujourd'hui")
            compose.onNodeWithText("Statistiques (rendement)").assertExists()
            // The label node's text also holds the value, so hasText matches the count on the same
            // node.
            compose.onNodeWithText("RDV aujourd'hui").assert(hasText("3"))
            compose.onNodeWithText("RDV annulés (mois)").assert(hasText("1"))
            compose.onNodeWithText("Appels entrants (mois)").assert(hasText("2"))

            val send = exportThroughPrompt("Exporter (CSV / partage)")
            assertEquals("text/csv", send.type)
            // Exactly one .csv file must be in the exports folder.
            val csv = File(ctx.cacheDir, "exports").listFiles()!!.single { it.name.endsWith(".csv") }
            // One "label;value" line per indicator after the header. The old appointment is left
            // out of every total, so the month counts stay at 3 and 1.
            assertEquals(
                listOf("Indicateur;Valeur", "RDV aujourd'hui;3", "RDV cette semaine;3", "RDV ce mois;3",
                    "RDV confirmés (mois);1", "RDV annulés (mois);1", "Appels entrants (mois);2",
                    "Appels sortants (mois);0", "Appels manqués (mois);1"),
                csv.readLines())
        }
    }
}
