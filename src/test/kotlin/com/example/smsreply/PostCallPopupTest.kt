/*
 * Robolectric tests that start PostCallActivity with a phone number and a contact name as extras,
 * press its Compose buttons, and check three things: the intent each button starts, whether a
 * contact is created, and when the popup finishes. The helpers build on one another. launch starts
 * the activity and waits for composition. tap launches, throws away intents started earlier, waits
 * for an enabled button, clicks it, asserts the activity is finishing and returns the next started
 * intent. finishing reads isFinishing only while the scenario still holds an activity. Each test
 * starts from installDevice, which reinstalls the device providers and clears the contact cache.
 */
package com.example.smsreply

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.provider.ContactsContract
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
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

/**
 * Every test in the class runs on an emulated 411 by 891 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PostCallPopupTest {
    /**
     * The empty rule launches no activity of its own; it finds whatever composition the
     * ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // WhatsappHelper keeps its answers for the whole process: a number no other test asks about.
    private val number = "0655443322"

    @Before fun setUp() = installDevice(app)

    /**
     * A null name stands for a caller without a contact name. waitForIdle lets the first
     * composition settle before any node is looked up.
     */
    private fun launch(name: String?, number: String = this.number): ActivityScenario<PostCallActivity> =
        ActivityScenario.launch<PostCallActivity>(Intent(app, PostCallActivity::class.java)
            .putExtra("PHONE_NUMBER", number).putExtra("CONTACT_NAME", name))
            .also { rule.waitForIdle() }

    /**
     * f starts as true, so a scenario already below CREATED counts as finished, and onActivity is
     * only called while an activity exists.
     */
    private fun finishing(s: ActivityScenario<PostCallActivity>): Boolean {
        var f = true
        if (s.state.isAtLeast(Lifecycle.State.CREATED)) s.onActivity { f = it.isFinishing }
        return f
    }

    /** Launches the popup, taps [label] and returns the intent it started; the popup closes. */
    private fun tap(label: String, name: String?, number: String = this.number): Intent {
        val s = launch(name, number)
        // Throws away every intent started before the click, from this launch or earlier ones, so
        // the intent returned at the end is the one the click started.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // A button can stay disabled, as WhatsApp does for an unknown number, so the click waits
        // up to 3 s for an enabled node with that label.
        rule.waitUntil(3000) { rule.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
        assertTrue(finishing(s))
        s.close()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun eachActionStartsItsIntent() {
        val id = DeviceProviders.addContact(app, "Claire Martin", number)
        // Data rows belong to a raw contact, so the raw contact id behind the contact id from
        // addContact is looked up first.
        val raw = app.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
            "${ContactsContract.RawContacts.CONTACT_ID} = ?", arrayOf(id.toString()), null)!!.use { it.moveToFirst(); it.getLong(0) }
        // Gives the contact a data row with the WhatsApp profile mimetype, which the WhatsApp tap
        // below needs; the second test shows the button disabled for a number without it.
        app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.Data.RAW_CONTACT_ID, raw)
            put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp.profile")
        })

        // Every tap opens a fresh popup, so each action is checked on its own, and the number
        // reaches each URI without reformatting.
        assertEquals("tel:$number", tap("Appeler", "Claire Martin").data.toString())
        assertEquals("smsto:$number", tap("SMS", "Claire Martin").data.toString())
        assertEquals("https://wa.me/$number", tap("WhatsApp", "Claire Martin").data.toString())
        // RDV opens AppointmentActivity with the same two extras the popup was launched with.
        val rdv = tap("RDV", "Claire Martin")
        assertEquals(AppointmentActivity::class.java.name, rdv.component!!.className)
        assertEquals(number, rdv.getStringExtra("PHONE_NUMBER"))
        assertEquals("Claire Martin", rdv.getStringExtra("CONTACT_NAME"))
        // A known contact is not created again.
        launch("Claire Martin")
        // After launch, an existing contact leaves the create button disabled.
        rule.onNodeWithText("Créer contact").assertIsNotEnabled()
    }

    @Test
    fun unknownNumberCreatesContactFromPendingNameElseOpensInsertScreen() {
        val unknown = "0698765432"
        val s = launch(null, unknown)
        rule.onNodeWithText("WhatsApp").assertIsNotEnabled()
        s.close()

        // With no pending name for the number, creating a contact hands off to the system insert
        // screen.
        assertEquals(ContactsContract.Intents.Insert.ACTION, tap("Créer contact", null, unknown).action)

        // With a name stored for the number, the popup shows that name and saves the contact
        // itself, which the provider lookup below confirms.
        PendingContactStore.put(app, unknown, "Paul Durand")
        launch(null, unknown)
        rule.onNodeWithText("Paul Durand").assertExists()
        rule.onNodeWithText("Créer contact").performClick()
        rule.waitForIdle()
        // The cache is cleared so getContactName queries the provider again instead of returning
        // an earlier lookup.
        ContactHelper.clearCache()
        assertEquals("Paul Durand", ContactHelper.getContactName(app, unknown))
    }

    @Test
    fun closesItselfAfterTheSecondsAndShowsIconsOnly() {
        // With 4 seconds set, the popup is still open at 3 s and finishing at 4.5 s, once the
        // virtual clock has passed the limit.
        TemplateStore.setPostCallSeconds(app, 4)
        TemplateStore.setPostCallIconsOnly(app, true)
        val s = launch("Claire Martin")
        // In icons-only mode the label survives only as a content description.
        rule.onNodeWithContentDescription("RDV").assertExists()
        rule.onNodeWithText("RDV").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(3_000)
        assertFalse(finishing(s))
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        assertTrue(finishing(s))
    }
}
