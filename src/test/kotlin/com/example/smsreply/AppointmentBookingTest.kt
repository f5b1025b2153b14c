/*
 * Tests appointment booking: the AppointmentActivity screen and Booking.book,
 * Booking.availableSlots and Booking.confirmationSms. Before each test, setUp creates a "Cabinet"
 * calendar and keeps its id in calId. Only the tests that call
 * TemplateStore.setAppointmentCalendarId make it the booking calendar. Times are built with at()
 * and compared as zero-padded "HH:mm" strings through hhmm, so each slot assertion reads as clock
 * times on a fixed future day.
 */
package com.example.smsreply

import android.app.Application
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppointmentBookingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds -1 only until setUp replaces it with the created calendar's id.
     */
    private var calId = -1L

    @Before
    fun setUp() {
        installDevice(ctx)
        calId = DeviceProviders.addCalendar(ctx, "Cabinet")
    }

    /** [daysAhead] days from today at [hour]:[minute]. */
    private fun at(daysAhead: Int, hour: Int, minute: Int = 0): Calendar = Calendar.getInstance().apply {
        // Days are added before the clock fields are set, so at(1, 9, 30) is tomorrow at exactly
        // 09:30:00.000, whatever the current time.
        add(Calendar.DAY_OF_YEAR, daysAhead)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * Pads to two digits, so 8:30 becomes "08:30", the form the slot labels take on screen.
     */
    private fun hhmm(c: Calendar) = "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))

    private fun intent(start: Long) = Intent(ctx, AppointmentActivity::class.java)
        .putExtra("PHONE_NUMBER", "0612345678").putExtra("CONTACT_NAME", "Martin")
        .putExtra("APPOINTMENT_TYPE", "Ostéopathie").putExtra("START_TIME", start)

    @Test
    fun bookingFromIntentShowsFreeSlotsWritesEventAndSendsConfirmation() {
        TemplateStore.setAppointmentCalendarId(ctx, calId)
        // With one cabin, a single overlapping event makes a slot unavailable.
        TemplateStore.setCabines(ctx, 1)
        // Minutes since midnight: 720 to 840 is 12:00 to 14:00.
        TemplateStore.setLunchStartMinutes(ctx, 12 * 60); TemplateStore.setLunchEndMinutes(ctx, 14 * 60)
        DeviceProviders.addEvent(ctx, calId, "Occupé", at(1, 9).timeInMillis, at(1, 9, 30).timeInMillis)
        val start = at(1, 10).timeInMillis

        ActivityScenario.launch<AppointmentActivity>(intent(start)).use { scenario ->
            lateinit var activity: AppointmentActivity
            // The instance is captured so isFinishing can be checked after the click.
            scenario.onActivity { activity = it }
            // Ostéopathie lasts 15 min: 08:45 is free, the busy 09:00-09:30 (one cabin) and lunch are not.
            compose.onNodeWithText("Ostéopathie · 15 min").assertExists()
            // 08:45 plus 15 min ends exactly at the busy event's 09:00 start, so an end that only
            // touches a busy start still counts as free.
            compose.onNodeWithText("08:45").assertExists()
            compose.onNodeWithText("09:15").assertDoesNotExist()
            compose.onNodeWithText("12:00").assertDoesNotExist()
            // 14:00 is the lunch end and is offered, so the lunch end is exclusive while the 12:00
            // start is blocked.
            compose.onNodeWithText("14:00").assertExists()
            // Scrolling first brings the button into view on the 891dp-high screen; the enabled
            // check makes a disabled button fail here instead of the click doing nothing.
            compose.onNodeWithText("Enregistrer et envoyer le SMS").performScrollTo().assertIsEnabled().performClick()
            compose.waitForIdle()
            assertTrue(activity.isFinishing)
        }

        // The range is tomorrow from midnight to the next midnight; single() requires exactly one
        // event other than the busy one, so a duplicate booking fails.
        val appt = CalendarHelper.getAppointmentsForRange(ctx, at(1, 0).timeInMillis, at(2, 0).timeInMillis)
            .single { it.title != "Occupé" }
        assertEquals(start, appt.startMillis)
        assertEquals(15, appt.durationMin)
        assertEquals("0612345678", appt.phone)
        assertEquals("Ostéopathie", appt.type)
        assertEquals("Martin", appt.patient)
        assertTrue(appt.viaApp)
        // The shadow records the last text handed to SmsManager.
        val sms = shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("0612345678", sms.destinationAddress)
        // The sent body must equal what confirmationSms builds from the same type, duration and
        // start.
        assertEquals(Booking.confirmationSms(ctx, "Ostéopathie", 15, start), sms.text)
    }

    @Test
    fun withoutCalendarSaveOnlyFailsAndNothingIsSent() {
        // setUp created a calendar but never made it the booking calendar, so book returns false.
        assertFalse(Booking.book(ctx, "Martin", "0612345678", "Ostéopathie", 15, at(1, 10).timeInMillis))
        ActivityScenario.launch<AppointmentActivity>(intent(at(1, 10).timeInMillis)).use { scenario ->
            compose.onNodeWithText("Enregistrer seulement").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals("Agenda de RDV non configuré (Paramètres).", ShadowToast.getTextOfLatestToast())
            // A failed save leaves the activity open.
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
        assertNull(shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentTextMessageParams)
    }

    @Test
    fun outsideTrialOrSubscriptionTheActivityRefuses() {
        // The trial start is moved back 30 × 86_400_000 ms; the test expects any trial to have
        // ended by then. commit() writes synchronously, before the activity reads the preferences.
        ctx.getSharedPreferences("smsreply_license", Context.MODE_PRIVATE).edit()
            .putLong("trialStart", System.currentTimeMillis() - 30L * 86_400_000).commit()
        // setup() drives create, start and resume; the activity must already be finishing at that
        // point.
        val activity = Robolectric.buildActivity(AppointmentActivity::class.java, intent(at(1, 10).timeInMillis)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("Abonnement inactif : la prise de rendez-vous est désactivée.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun slotsKeepToHoursLunchCabinsWorkDaysClosedDatesAndPastHours() {
        TemplateStore.setAppointmentCalendarId(ctx, calId)
        // The day runs 08:00 to 12:00, with lunch from 10:00 to 11:00.
        TemplateStore.setOpenMinutes(ctx, 8 * 60); TemplateStore.setCloseMinutes(ctx, 12 * 60)
        TemplateStore.setLunchStartMinutes(ctx, 10 * 60); TemplateStore.setLunchEndMinutes(ctx, 11 * 60)
        // Two days ahead keeps these slots clear of today's elapsed hours.
        val day = at(2, 15)
        // 08:00 holds two appointments (both cabins), 08:30 one.
        repeat(2) { DeviceProviders.addEvent(ctx, calId, "A", at(2, 8).timeInMillis, at(2, 8, 30).timeInMillis) }
        DeviceProviders.addEvent(ctx, calId, "B", at(2, 8, 30).timeInMillis, at(2, 9).timeInMillis)
        // With two cabins, 08:00 is full and 08:30 has one cabin left; 10:00 and 10:30 fall in
        // lunch, which leaves these five.
        assertEquals(listOf("08:30", "09:00", "09:30", "11:00", "11:30"), Booking.availableSlots(ctx, day, 30, 2).map(::hhmm))
        // With one cabin, the single 08:30 event also fills that slot.
        assertEquals(listOf("09:00", "09:30", "11:00", "11:30"), Booking.availableSlots(ctx, day, 30, 1).map(::hhmm))
        // An hour-long service does not straddle lunch or closing.
        assertEquals(listOf("09:00", "11:00"), Booking.availableSlots(ctx, day, 60, 1).map(::hhmm))

        // Adding the day's date key to the closed dates empties the whole day.
        TemplateStore.setClosedDates(ctx, setOf(TemplateStore.dateKey(day)))
        assertTrue(Booking.availableSlots(ctx, day, 30, 2).isEmpty())
        TemplateStore.setClosedDates(ctx, emptySet())
        // DAY_OF_WEEK runs 1 to 7; removing only this day's value leaves every other day as a work
        // day.
        TemplateStore.setWorkDays(ctx, (1..7).toSet() - day.get(Calendar.DAY_OF_WEEK))
        assertTrue(Booking.availableSlots(ctx, day, 30, 2).isEmpty())

        TemplateStore.setWorkDays(ctx, (1..7).toSet())
        TemplateStore.setOpenMinutes(ctx, 0); TemplateStore.setCloseMinutes(ctx, 24 * 60)
        // A lunch start of -1 turns lunch off, which the 96-slot count below relies on.
        TemplateStore.setLunchStartMinutes(ctx, -1)
        val now = System.currentTimeMillis()
        val today = Booking.availableSlots(ctx, Calendar.getInstance(), 15, 2)
        // Even with the whole day open, no slot offered for today starts before now.
        assertTrue(today.all { it.timeInMillis >= now })
        // 24 hours of 15-min slots gives 96. The 08:00 and 08:30 events still leave a third cabin
        // free, so none of the slots drops out.
        assertEquals(96, Booking.availableSlots(ctx, day, 15, 3).size)
    }
}
