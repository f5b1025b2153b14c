/*
 * Holds two tests. The first drives LicenseActivity on first launch: it enters a key padded with
 * spaces, saves it, then clears it, checking the stored key and the status shown after each step.
 * The second throws an uncaught exception on a worker thread and checks that
 * FcsiApp.consumeCrashLog returns the report once, that the same text is on the clipboard, and
 * that a second call returns null.
 */
package com.example.smsreply

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    @get:Rule val rule = createAndroidComposeRule<LicenseActivity>()

    @Test
    fun firstLaunchShowsTrialAndKeyIsSavedTrimmedThenCleared() {
        rule.onNodeWithText("●  ESSAI GRATUIT").assertExists()
        rule.onNodeWithText("7 jour(s) restant(s)").assertExists()

        // The only editable node takes the key. The two leading and two trailing spaces must be
        // gone from the stored value.
        rule.onNode(hasSetTextAction()).performTextInput("  LIC-1234-ABCD  ")
        rule.onNodeWithText("Enregistrer").performScrollTo().performClick()
        // The test clock moves forward 5 s so timed work started by the save can run before the
        // stored values are read.
        rule.mainClock.advanceTimeBy(5000)
        rule.waitForIdle()
        val ctx = rule.activity
        assertEquals("LIC-1234-ABCD", LicenseManager.licenseKey(ctx))
        // The licence server is out of reach: the trial stands, nothing is activated.
        assertEquals(2, LicenseManager.activeKind(ctx))
        rule.onNodeWithText("●  ESSAI GRATUIT").assertExists()

        rule.onNodeWithText("Effacer").performScrollTo().performClick()
        rule.waitForIdle()
        // After clearing, the stored key is an empty string rather than null.
        assertEquals("", LicenseManager.licenseKey(ctx))
        rule.onNodeWithText("●  ESSAI GRATUIT").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    @Test
    fun crashReportIsHandedOverOnceThenGone() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Nothing has crashed yet, so there is no report.
        assertNull(FcsiApp.consumeCrashLog(ctx))
        val t = Thread { throw IllegalStateException("boom") }
        // The exception leaves the thread uncaught, and join waits until the thread is done.
        t.start(); t.join()

        val report = FcsiApp.consumeCrashLog(ctx)
        assertTrue(report!!.contains("boom"))
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals(report, clip!!.getItemAt(0).text.toString())
        // Reading the report a second time gives null.
        assertNull(FcsiApp.consumeCrashLog(ctx))
    }
}
