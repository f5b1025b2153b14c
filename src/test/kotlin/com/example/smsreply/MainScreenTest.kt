/*
 * Covers MainActivity and DialpadActivity through launched scenarios. The cases are: the launcher
 * view with recent calls, the keypad opened by a custom action or tel: URIs, the journal dialog
 * with its SMS switch and call notes, the day view of appointments, keypad search and favourites,
 * and the answers tab. Each test seeds the device providers or the app's stores, launches a
 * screen, and waits up to 5 s for text to appear or vanish. It then checks the store the UI wrote
 * to. installDevice runs before each test.
 */
package com.example.smsreply

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CallLog
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// No size qualifier: with one, a text field in a dialog never gets idle (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so the shadow is fetched again on every use.
     */
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())

    @Before fun setUp() = installDevice(ApplicationProvider.getApplicationContext())

    /**
     * Builds an explicit intent to MainActivity. Only ACTION_MAIN gets the launcher category, and
     * other actions carry their data URI as passed.
     */
    private fun main(action: String = Intent.ACTION_MAIN, data: Uri? = null) =
        ActivityScenario.launch<MainActivity>(Intent(action, data).setClass(ctx, MainActivity::class.java)
            .apply { if (action == Intent.ACTION_MAIN) addCategory(Intent.CATEGORY_LAUNCHER) })

    /**
     * Substring match, so partial labels such as "Manqué ·" count. waitUntil fails the test after
     * 5000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * The mirror of waitFor: waits until no node contains the text.
     */
    private fun gone(text: String) = compose.waitUntil(5000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    @Test
    fun launcherShowsLastCallsAndDialStartsOpenTheKeypadWithTheNumber() {
        DeviceProviders.addCall(ctx, "0611000001", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60_000, cachedName = "Alice Appel")
        main().use { waitFor("Alice Appel"); compose.onNodeWithText("Derniers appels").assertExists() }
        // The custom action opens the keypad, whose "Nom ou numéro" text is waited for.
        main("com.example.smsreply.OPEN_DIALPAD").use { waitFor("Nom ou numéro") }
        // A tel: URI fills the number field with the digits after the scheme.
        main(Intent.ACTION_VIEW, Uri.parse("tel:0123456789")).use {
            compose.onNode(hasSetTextAction()).assert(hasText("0123456789"))
        }
        ActivityScenario.launch<DialpadActivity>(Intent(Intent.ACTION_DIAL, Uri.parse("tel:0123456789")).setClass(ctx, DialpadActivity::class.java)).use {
            compose.onNode(hasSetTextAction()).assert(hasText("0123456789"))
            // Tapping "Appeler" starts ACTION_CALL with the same tel: URI.
            compose.onNodeWithContentDescription("Appeler").performClick()
            val call = app.nextStartedActivity
            assertEquals(Intent.ACTION_CALL, call.action)
            assertEquals("tel:0123456789", call.dataString)
        }
    }

    @Test
    fun journalListsCallsAndSmsWhenOnAndACallNoteIsKept() {
        val t = System.currentTimeMillis() - 120_000
        DeviceProviders.addCall(ctx, "0611000002", CallLog.Calls.MISSED_TYPE, t, cachedName = "Bruno Journal")
        DeviceProviders.addSms(ctx, "0611000003", "Bonjour du journal")
        main().use {
            waitFor("Bruno Journal")
            compose.onNodeWithText("Voir le journal").performScrollTo().performClick()
            // Calls appear in the journal, but the SMS does not until SMS-in-journal is switched
            // on.
            waitFor("Manqué ·")
            compose.onNodeWithText("Bonjour du journal").assertDoesNotExist()
            compose.onNodeWithText("Fermer").performClick()
            // The setting is changed while the activity is open. Opening the dialog again picks up
            // the change.
            TemplateStore.setSmsInJournalEnabled(ctx, true)
            compose.onNodeWithText("Voir le journal").performScrollTo().performClick()
            waitFor("Bonjour du journal")
            compose.onNodeWithText("SMS reçu ·", substring = true).assertExists()
            compose.onNodeWithText("Fermer").performClick()

            // The note is stored against the number and the call's time t, which is how the lookup
            // below finds it.
            compose.onNodeWithText("Note").performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("Rappeler lundi")
            compose.onNodeWithText("Enregistrer").performClick()
            waitFor("📝 Rappeler lundi")
            assertEquals("Rappeler lundi", CallNotesStore.getNote(ctx, "0611000002", t))
        }
    }

    @Test
    fun appointmentsOfADayAreConfirmedMovedAndDeleted() {
        val calId = DeviceProviders.addCalendar(ctx, "Cabinet")
        TemplateStore.setAppointmentCalendarId(ctx, calId)
        // Premier jour ouvré à partir de demain, pour avoir des créneaux libres.
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        var shifts = 0
        // The do-while always moves at least one day ahead and counts the steps. The day view is
        // then moved forward the same number of times with ▶.
        do { day.add(Calendar.DAY_OF_YEAR, 1); shifts++ } while (!TemplateStore.isOpenOn(ctx, day))
        val start = day.timeInMillis
        DeviceProviders.addEvent(ctx, calId, "Kiné Martin", start, start + 30 * 60_000L, "Tel: 0611000004\nSoin: Kiné\nPatient: Martin")
        fun appts() = CalendarHelper.getAppointmentsForRange(ctx, start - 86_400_000L, start + 86_400_000L)
        main().use {
            compose.onNodeWithText("Rendez-vous").performClick()
            repeat(shifts) { compose.onNodeWithText("▶").performClick() }
            waitFor("Kiné Martin")
            compose.onNodeWithText("En attente").assertExists()
            compose.onNodeWithText("Confirmer").performClick()
            waitFor("Confirmé")
            // Confirming changes the event title, and statusOf reads status 1 back from it.
            assertEquals(1, CalendarHelper.statusOf(appts().single().title))

            compose.onNodeWithText("Déplacer").performClick()
            compose.onNodeWithText("Déplacer le RDV").assertExists()
            compose.onNodeWithText("14:00").performScrollTo().performClick()
            waitFor("14:00 ·")
            // Moving from 10:00 to 14:00 adds 4 × 3,600,000 ms to the start.
            assertEquals(start + 4 * 3_600_000L, appts().single().startMillis)

            compose.onNodeWithText("Supprimer").performClick()
            waitFor("Aucun RDV ce jour")
            assertTrue(appts().isEmpty())
        }
    }

    @Test @Config(qualifiers = "w411dp-h891dp")
    fun keypadSearchFindsAContactByNameAndDigitsAndAFavouriteIsRemoved() {
        DeviceProviders.addContact(ctx, "Sophie Bernard", "06 55 44 33 22")
        TemplateStore.addFavorite(ctx, "0677889900", "Paul Favori")
        main("com.example.smsreply.OPEN_DIALPAD").use {
            waitFor("Paul Favori")
            // The name search finds the contact. So do the digits "554433", even though the stored
            // number "06 55 44 33 22" has spaces.
            compose.onNode(hasSetTextAction()).performTextInput("sophie")
            waitFor("Sophie Bernard")
            compose.onNode(hasSetTextAction()).performTextReplacement("554433")
            waitFor("Sophie Bernard")
            // The query is emptied so the favourite is shown again and can be long-clicked.
            compose.onNode(hasSetTextAction()).performTextReplacement("")
            compose.onNodeWithText("Paul Favori").performTouchInput { longClick() }
            compose.onNodeWithText("Retirer des favoris").performClick()
            gone("Paul Favori")
            assertTrue(TemplateStore.getFavorites(ctx).isEmpty())
        }
    }

    @Test
    fun answersTabMarksARequestDoneAndClearsTheLog() {
        PendingRequestStore.add(ctx, "0611000005", "Claire", "Je voudrais un rendez-vous", "SMS", System.currentTimeMillis())
        ConfirmationLog.add(ctx, "0611000006", "Denis", "Oui je confirme", true, "RDV confirmé", System.currentTimeMillis(), "SMS")
        main().use {
            compose.onNodeWithText("Réponses").performClick()
            waitFor("Je voudrais un rendez-vous")
            // "Traité" removes the request from PendingRequestStore, while the confirmation log
            // stays until "Effacer" is tapped.
            compose.onNodeWithContentDescription("Traité").performClick()
            gone("Je voudrais un rendez-vous")
            assertTrue(PendingRequestStore.all(ctx).isEmpty())
            compose.onNodeWithText("Oui je confirme").assertExists()
            compose.onNodeWithText("Effacer").performClick()
            gone("Oui je confirme")
            assertTrue(ConfirmationLog.recent(ctx).isEmpty())
        }
    }
}
