/*
 * Shows a screen of practice counters and exports them as CSV. StatsScreen starts with a null list
 * and shows a spinner. One LaunchedEffect runs loadStats on the IO dispatcher and stores its
 * label/value pairs; the screen then draws them in a card with an export button. loadStats builds
 * day, Monday-based week and month ranges from local midnight. It queries CalendarHelper and
 * CallLogHelper for those ranges. exportStatsCsv turns the same pairs into semicolon-separated
 * text for shareExport.
 */
package com.example.smsreply

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.CallLog
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.example.smsreply.ui.theme.SMSReplyTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hosts StatsScreen under SMSReplyTheme, with dynamic colour taken from TemplateStore, and
 * finishes itself when the screen asks to go back.
 */
class StatsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SMSReplyTheme(
                dynamicColor = TemplateStore.isDynamicColorEnabled(this)
            ) {
                StatsScreen(onBack = { finish() })
            }
        }
    }
}

/** Compteurs du cabinet (agenda des RDV et journal d'appels) et leur export CSV. */
@Composable
fun StatsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    // Null means the counters are still loading, and the spinner shows until LaunchedEffect
    // replaces the value with the list from loadStats.
    val stats = remember { mutableStateOf<List<Pair<String, Int>>?>(null) }
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it loads once when the screen enters composition. The
        // queries run on the IO dispatcher and receive the application context rather than the
        // activity.
        stats.value = withContext(Dispatchers.IO) { loadStats(context.applicationContext) }
    }
    val rows = stats.value

    Column(modifier = Modifier.fillMaxSize().background(scheme.background)) {
        Text(
            "Statistiques (rendement)",
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.fillMaxWidth().background(scheme.primary).statusBarsPadding().padding(20.dp)
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // loadStats always returns eight pairs, so once the load finishes the card has eight
            // rows.
            if (rows == null) {
                Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = scheme.surface)
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        rows.forEach { (label, value) ->
                            // One node per line, so the label and its value are read together.
                            Row(modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
                                Text(label, color = scheme.onSurface, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                Text("$value", color = scheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
                // The click does not export directly. It hands exportStatsCsv, with the rows
                // already on screen, to BiometricAuth.gate as its callback.
                Button(
                    onClick = {
                        BiometricAuth.gate(context, "Exporter les statistiques") { exportStatsCsv(context, rows) }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    content = ComposableSingletons_StatsActivityKt.exportLabel
                )
            }
            // Sits outside the if/else, so the close button shows while loading too.
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Fermer", color = scheme.onBackground.copy(alpha = 0.6f))
            }
        }
    }
}

/**
 * RDV du jour, de la semaine (lundi compris) et du mois dans l'agenda des RDV ; confirmés,
 * annulés et appels par type sur le mois en cours.
 */
private fun loadStats(context: Context): List<Pair<String, Int>> {
    // Only the three "RDV …" totals are filtered by this calendar id. The confirmed and cancelled
    // counts come from getAppointmentsForRange, which is called without it.
    val calendarId = TemplateStore.getAppointmentCalendarId(context)
    // Every range below is derived from today's local midnight, so the bounds are whole days.
    val day = Calendar.getInstance(Locale.FRANCE).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    // Clones before adding, so the base calendar is never mutated. Without the clone, each shift
    // would move `day` and corrupt the later ranges.
    fun shifted(field: Int, amount: Int, from: Calendar = day) =
        (from.clone() as Calendar).apply { add(field, amount) }
    // DAY_OF_WEEK: dimanche = 1, lundi = 2 ; on recule jusqu'au lundi.
    val week = shifted(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7))
    // Steps back to the first of the month. On the 17th, 1 − 17 = −16 days, which lands on the
    // 1st.
    val month = shifted(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_MONTH))
    val monthStart = month.timeInMillis
    // The month end is midnight on the first of next month and is exclusive. The week end (week +
    // 7 days) and the day end (day + 1) follow the same rule. The week offset is (DAY_OF_WEEK + 5)
    // % 7: Monday (2) gives 0, Wednesday (4) gives 2 and Sunday (1) gives 6.
    val monthEnd = shifted(Calendar.MONTH, 1, month).timeInMillis

    val appts = CalendarHelper.getAppointmentsForRange(context, monthStart, monthEnd)
    // Only the calls returned with limit = 2000 are considered. The until filter keeps a call at
    // exactly monthEnd out of this month.
    val calls = CallLogHelper.getRecentCalls(context, limit = 2000).filter { it.date.time in monthStart until monthEnd }
    return listOf(
        "RDV aujourd'hui" to CalendarHelper.getAppointmentCount(context, calendarId, day.timeInMillis, shifted(Calendar.DAY_OF_MONTH, 1).timeInMillis),
        "RDV cette semaine" to CalendarHelper.getAppointmentCount(context, calendarId, week.timeInMillis, shifted(Calendar.DAY_OF_MONTH, 7, week).timeInMillis),
        "RDV ce mois" to CalendarHelper.getAppointmentCount(context, calendarId, monthStart, monthEnd),
        "RDV confirmés (mois)" to appts.count { CalendarHelper.statusOf(it.title) == 1 },
        "RDV annulés (mois)" to appts.count { CalendarHelper.statusOf(it.title) == 2 },
        "Appels entrants (mois)" to calls.count { it.type == CallLog.Calls.INCOMING_TYPE },
        "Appels sortants (mois)" to calls.count { it.type == CallLog.Calls.OUTGOING_TYPE },
        "Appels manqués (mois)" to calls.count { it.type == CallLog.Calls.MISSED_TYPE }
    )
}

/** Écrit les compteurs en CSV (séparateur « ; ») dans le cache et propose de le partager. */
private fun exportStatsCsv(context: Context, rows: List<Pair<String, Int>>) {
    try {
        // Labels and values are written as they are, one per line, under the header
        // "Indicateur;Valeur".
        val csv = buildString {
            appendLine("Indicateur;Valeur")
            rows.forEach { (label, value) -> appendLine("$label;$value") }
        }
        // The file name carries today's date as eight digits, year first, with the MIME type
        // text/csv.
        shareExport(context, "Statistiques_${SimpleDateFormat("yyyyMMdd", Locale.FRANCE).format(Date())}.csv", csv,
            "text/csv", "Statistiques (rendement)", "Exporter les statistiques")
    } catch (e: Exception) {
        // Any exception from building the text or from shareExport ends here and shows only a
        // short toast.
        Toast.makeText(context, "Export impossible", Toast.LENGTH_SHORT).show()
    }
}
