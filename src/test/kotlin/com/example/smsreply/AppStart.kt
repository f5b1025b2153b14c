/*
 * Builds an activity launch from JVM system properties, launches it through ActivityScenario,
 * optionally clicks one node found by its text, then prints every Text and EditableText value in
 * the unmerged Compose semantics tree. DeviceProviders.install runs before the launch, so the
 * activity starts with it in place. Each waitForIdle lets composition settle before the next
 * query. A PNG of the decor view is written only when the graphics mode property is NATIVE and the
 * activity reached at least CREATED.
 */
package com.example.smsreply

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.smsreply.stubs.DeviceProviders
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (tools/start, see README): launches one activity as the system would, under
 * Robolectric with the device stand-ins of stubs/, runs the main looper, taps the text given by
 * --tap (a tab, a button), prints the texts on the
 * screen and, where native graphics run, writes a PNG screenshot. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    /**
     * The empty rule launches nothing itself; the scenario started below provides the Compose
     * content that the onNode queries search.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        DeviceProviders.install()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Defaults are ACTION_MAIN and MainActivity; start.activity is appended to the package
        // prefix, so "AppointmentActivity" targets com.example.smsreply.AppointmentActivity.
        val intent = Intent(System.getProperty("start.action") ?: Intent.ACTION_MAIN)
            .setClassName(ctx, "com.example.smsreply." + (System.getProperty("start.activity") ?: "MainActivity"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only a MAIN launch gets the LAUNCHER category, as a home-screen tap would; any other
        // action keeps the bare action.
        if (intent.action == Intent.ACTION_MAIN) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("start.data")?.let { intent.data = Uri.parse(it) }
        extras("start.extras").forEach { (k, v) -> intent.putExtra(k, v) }
        // Values here go through toLong, so "START_TIME=42" becomes a Long extra 42, and a
        // non-numeric value throws NumberFormatException and ends the run.
        extras("start.longs").forEach { (k, v) -> intent.putExtra(k, v.toLong()) }
        println("start: $intent ${intent.extras ?: ""}")

        val scenario = ActivityScenario.launch<Activity>(intent)
        compose.waitForIdle()
        // onNodeWithText needs exactly one match; zero or several matching nodes make the click
        // throw instead of tapping.
        System.getProperty("start.tap")?.let { compose.onNodeWithText(it).performClick(); compose.waitForIdle() }
        println("state: ${scenario.state}")
        // With no Compose hierarchy, the query throws IllegalStateException, and the listing
        // becomes that single explanatory line.
        val texts = try {
            compose.onAllNodes(SemanticsMatcher("has text") {
                // A node counts if it has either property; the unmerged tree lists texts inside
                // merged parents, such as a button's label, one by one.
                SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
            }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
        } catch (e: IllegalStateException) { listOf("(no Compose screen: ${e.message})") }
        println("---- screen texts ----")
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        println("----------------------")

        // A destroyed activity, for example one that finished during creation, is skipped, since
        // onActivity needs a live instance.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE" && scenario.state.isAtLeast(androidx.lifecycle.Lifecycle.State.CREATED)) {
            val out = File(System.getProperty("start.png") ?: "target/start.png")
            scenario.onActivity { a ->
                val v = a.window.decorView
                // createBitmap rejects a zero width or height, so this needs a laid-out decor
                // view.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // PNG is lossless, so the quality argument 100 has no effect.
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: ${out.absolutePath}")
        }
    }

    private fun extras(prop: String): List<Pair<String, String>> =
        (System.getProperty(prop) ?: "").split('\u0001').filter { '=' in it }
            .map { it.substringBefore('=') to it.substringAfter('=') }
}
