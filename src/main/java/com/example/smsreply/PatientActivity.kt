/*
 * Shows one patient's record, keyed by a phone number. The activity reads the number and an
 * optional name from its launch extras and passes them to PatientScreen. PatientScreen loads
 * PatientData in a coroutine and then draws a header, quick actions, and sections for
 * appointments, calls and SMS. Until loading finishes, a spinner replaces the sections and the
 * export button is not shown. Export is wrapped in BiometricAuth.gate. Its callback builds a
 * plain-text dossier from the same loaded data, and shareExport writes that text to the cache and
 * opens a share chooser.
 */
package com.example.smsreply

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.example.smsreply.ui.theme.FcsiGreen
import com.example.smsreply.ui.theme.SMSReplyTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Héberge la fiche patient ; FragmentActivity pour que l'export puisse passer par la biométrie. */
class PatientActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing number extra becomes an empty string, so the screen still opens. A missing
        // name stays null, and the header then shows "Inconnu".
        val number = intent.getStringExtra("PHONE_NUMBER") ?: ""
        val name = intent.getStringExtra("CONTACT_NAME")
        setContent {
            // The preference is read inside the composition but is not observable state, so a
            // change made elsewhere only shows after this content recomposes or the activity is
            // recreated.
            SMSReplyTheme(dynamicColor = TemplateStore.isDynamicColorEnabled(this)) {
                PatientScreen(number = number, initialName = name, onBack = { finish() })
            }
        }
    }

    companion object {
        /**
         * The extra keys must match the ones onCreate reads. FLAG_ACTIVITY_NEW_TASK lets callers
         * pass a non-activity context, such as a service or application context.
         */
        fun open(context: Context, phone: String, name: String?) {
            context.startActivity(Intent(context, PatientActivity::class.java)
                .putExtra("PHONE_NUMBER", phone)
                .putExtra("CONTACT_NAME", name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/**
 * Fiche patient regroupée : identité, rendez-vous passés/à venir, appels, SMS,
 * numéro/WhatsApp, et export du dossier du patient.
 */
@Composable
fun PatientScreen(number: String, initialName: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    // Both formatters are remembered so they are built once per composition instead of on every
    // recomposition. fmt yields an abbreviated weekday, day, abbreviated month, year and time in
    // French.
    val fmt = remember { SimpleDateFormat("EEE d MMM yyyy · HH:mm", Locale.FRANCE) }
    val fmtShort = remember { SimpleDateFormat("dd/MM/yy HH:mm", Locale.FRANCE) }

    // Null means "still loading". The sections, the WhatsApp chip and the export button all branch
    // on it.
    val data = remember { mutableStateOf<PatientData?>(null) }
    // Keyed on number, so the load restarts if a different number is composed here, and it is
    // cancelled if the screen leaves composition.
    LaunchedEffect(number) {
        data.value = loadPatientData(context, number, initialName)
    }

    val d = data.value
    // d.name is the contact's name, else initialName.
    val displayName = d?.name ?: initialName

    Column(modifier = Modifier.fillMaxSize().background(scheme.background)) {

        // En-tête
        Column(
            modifier = Modifier.fillMaxWidth().background(scheme.primary).statusBarsPadding().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ContactAvatar(displayName, d?.photo, 88.dp)
            Spacer(Modifier.height(12.dp))
            Text(text = displayName ?: "Inconnu", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            Text(text = number, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
            // The comparison with true handles the nullable d, so the chip stays hidden while
            // loading.
            if (d?.hasWhatsApp == true) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    onClick = { WhatsappHelper.openChat(context, number) },
                    shape = RoundedCornerShape(20.dp),
                    color = Color(0xFF25D366),
                    contentColor = Color.White
                ) {
                    Text("💬 WhatsApp", fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp))
                }
            }
        }

        // weight(1f) gives this column the height left under the header. Only this column scrolls,
        // so the header stays fixed.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Actions rapides
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                QuickAction("Appeler", Modifier.weight(1f)) { callNumber(context, number) }
                QuickAction("SMS", Modifier.weight(1f)) { smsTo(context, number) }
                // displayName can still be initialName or null if the button is tapped before
                // loading completes.
                QuickAction("RDV", Modifier.weight(1f)) {
                    val i = Intent(context, AppointmentActivity::class.java)
                    i.putExtra("PHONE_NUMBER", number)
                    i.putExtra("CONTACT_NAME", displayName)
                    context.startActivity(i)
                }
            }

            // The quick actions above stay usable while data loads, because they only need the
            // number.
            if (d == null) {
                Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                PatientSection("Prochains rendez-vous") {
                    if (d.upcoming.isEmpty()) EmptyLine("Aucun rendez-vous à venir.")
                    else d.upcoming.forEach { ApptLine(it, fmt, scheme) }
                }
                PatientSection("Rendez-vous passés") {
                    if (d.past.isEmpty()) EmptyLine("Aucun rendez-vous passé.")
                    else d.past.take(10).forEach { ApptLine(it, fmt, scheme) }
                }
                PatientSection("Appels") {
                    if (d.calls.isEmpty()) EmptyLine("Aucun appel avec ce numéro.")
                    else d.calls.take(15).forEach { c ->
                        val note = remember(c.date) { CallNotesStore.getNote(context, c.number, c.date.time) }
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Text("${callTypeLabel(c.type)} · ${fmtShort.format(c.date)}", color = scheme.onSurface, fontSize = 13.sp)
                            if (note.isNotBlank()) Text("📝 $note", color = scheme.primary, fontSize = 12.sp)
                        }
                    }
                }
                PatientSection("Messages") {
                    // Like calls, the list is capped at 15 on screen, but the export writes all
                    // messages.
                    if (d.sms.isEmpty()) EmptyLine("Aucun SMS (ou permission SMS non accordée).")
                    else d.sms.take(15).forEach { s ->
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Text("${if (s.received) "Reçu" else "Envoyé"} · ${fmtShort.format(s.date)}",
                                color = if (s.received) scheme.secondary else scheme.onSurfaceVariant, fontSize = 11.sp)
                            Text(s.body, color = scheme.onSurface, fontSize = 13.sp, maxLines = 3)
                        }
                    }
                }
            }

            // Export du dossier
            if (d != null) {
                // The click lambda captures the d in hand when the button was composed, so the
                // dossier reflects that snapshot of the data.
                Button(
                    onClick = {
                        BiometricAuth.gate(context, "Exporter le dossier patient") {
                            exportPatientDossier(context, number, displayName, d)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Exporter le dossier patient", fontWeight = FontWeight.Medium) }
            }
            TextButton(onClick = { ContactHelper.openContact(context, number) },
                modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Voir la fiche contact") }
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Fermer", color = scheme.onBackground.copy(alpha = 0.6f))
            }
        }
    }
}

/**
 * The caller's modifier is applied first, so a weight passed from the Row sets the width and the
 * height is fixed at 48 dp.
 */
@Composable
private fun QuickAction(label: String, modifier: Modifier, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(14.dp),
        color = scheme.primaryContainer
    ) { Box(contentAlignment = Alignment.Center) { Text(label, color = scheme.onPrimaryContainer, fontSize = 14.sp, fontWeight = FontWeight.Medium) } }
}

/**
 * Content runs in the card's ColumnScope, so its children get the 6 dp vertical spacing and the
 * title's padding.
 */
@Composable
private fun PatientSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = scheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = scheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            content()
        }
    }
}

@Composable
private fun EmptyLine(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ApptLine(a: CalendarHelper.ApptInfo, fmt: SimpleDateFormat, scheme: ColorScheme) {
    // The status is derived from the title, and the same title is shown with stripStatus so the
    // marker text is not displayed.
    val status = CalendarHelper.statusOf(a.title)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // French formatting yields a lowercase weekday abbreviation, and replaceFirstChar
            // capitalizes only its first letter.
            Text(fmt.format(Date(a.startMillis)).replaceFirstChar { it.uppercase() }, color = scheme.onSurface, fontSize = 13.sp)
            Text(CalendarHelper.stripStatus(a.title), color = scheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
        // 1 shows "Confirmé" in FcsiGreen and 2 shows "Annulé" in the error color. Any other value
        // maps to an empty tag, and no Text is emitted for it.
        val tag = when (status) {
            1 -> "Confirmé"
            2 -> "Annulé"
            else -> ""
        }
        if (tag.isNotEmpty()) {
            Text(tag,
                color = if (status == 1) FcsiGreen else scheme.error,
                fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Call types other than incoming, outgoing and missed fall into the generic "Appel" label.
 */
fun callTypeLabel(type: Int): String = when (type) {
    CallLog.Calls.INCOMING_TYPE -> "Entrant"
    CallLog.Calls.OUTGOING_TYPE -> "Sortant"
    CallLog.Calls.MISSED_TYPE -> "Manqué"
    else -> "Appel"
}

/**
 * ACTION_CALL dials at once and needs the call permission. If starting it throws, for example a
 * SecurityException when the permission is missing, ACTION_DIAL opens the dialer with the number
 * filled in instead. The fallback itself is not guarded.
 */
fun callNumber(context: Context, number: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
private fun smsTo(context: Context, number: String) {
    // Any failure to start the SMS app, such as no handler for smsto, is ignored, and the tap then
    // does nothing.
    try { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
}

/** Génère un dossier texte complet (RDV passés/à venir, appels, SMS) et l'exporte. */
private fun exportPatientDossier(context: Context, number: String, name: String?, d: PatientData) {
    // New formatters are built here because this runs from a click callback outside composition,
    // where remember is not available.
    val fmtLong = SimpleDateFormat("EEEE d MMMM yyyy 'à' HH:mm", Locale.FRANCE)
    val fmtShort = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
    val sb = StringBuilder()
    sb.appendLine("DOSSIER PATIENT")
    sb.appendLine("Nom : ${name ?: "Inconnu"}")
    sb.appendLine("Numéro : $number")
    sb.appendLine("WhatsApp : ${if (d.hasWhatsApp) "oui" else "non/inconnu"}")
    sb.appendLine("Généré le ${fmtLong.format(Date())}")

    sb.appendLine("\n=== RENDEZ-VOUS À VENIR ===")
    // Upcoming lines carry a bracketed status tag from the title, while past lines below show only
    // the stripped title.
    if (d.upcoming.isEmpty()) sb.appendLine("(aucun)")
    else d.upcoming.forEach { sb.appendLine("- ${fmtShort.format(Date(it.startMillis))} · ${CalendarHelper.stripStatus(it.title)}${when (CalendarHelper.statusOf(it.title)) { 1 -> " [confirmé]"; 2 -> " [annulé]"; else -> "" }}") }

    sb.appendLine("\n=== RENDEZ-VOUS PASSÉS ===")
    if (d.past.isEmpty()) sb.appendLine("(aucun)")
    else d.past.forEach { sb.appendLine("- ${fmtShort.format(Date(it.startMillis))} · ${CalendarHelper.stripStatus(it.title)}") }

    sb.appendLine("\n=== APPELS ===")
    if (d.calls.isEmpty()) sb.appendLine("(aucun)")
    else d.calls.forEach {
        // A null or blank contact name on the call falls back to the raw call number.
        val n = it.name?.ifBlank { null } ?: it.number
        val note = CallNotesStore.getNote(context, it.number, it.date.time)
        sb.appendLine("- ${callTypeLabel(it.type)} · ${fmtShort.format(it.date)} · $n${if (note.isNotBlank()) " — note : $note" else ""}")
    }

    sb.appendLine("\n=== SMS ===")
    if (d.sms.isEmpty()) sb.appendLine("(aucun ou permission SMS non accordée)")
    else d.sms.forEach { sb.appendLine("- [${if (it.received) "Reçu" else "Envoyé"}] ${fmtShort.format(it.date)}"); sb.appendLine("  ${it.body.replace("\n", " ")}") }

    try {
        // Characters outside ASCII letters, digits, the À-ÿ range, space, underscore and hyphen
        // are dropped. For example, the number "+1 555-0100" becomes "1 555-0100". If nothing
        // remains, as with "+++", the name "patient" is used.
        val safe = (name ?: number).replace(Regex("[^A-Za-z0-9À-ÿ _-]"), "").trim().ifBlank { "patient" }
        // Any exception from writing or sharing is swallowed, so a failed export gives the user no
        // feedback.
        shareExport(context, "Dossier_${safe}.txt", sb.toString(), "text/plain", "Dossier patient — ${name ?: number}", "Exporter le dossier")
    } catch (e: Exception) { }
}

/** Écrit [text] dans cache/exports/[fileName] et le partage par le FileProvider ; lève une exception en cas d'échec. */
fun shareExport(context: Context, fileName: String, text: String, mimeType: String, subject: String, chooserTitle: String) {
    // mkdirs does nothing if the folder already exists. A second export with the same file name
    // overwrites the earlier file.
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    val file = File(dir, fileName)
    // Kotlin's writeText uses UTF-8 by default, so accented names and message text keep their
    // characters.
    file.writeText(text)
    // The authority must match the FileProvider declared by the app, or this call throws and
    // the export is dropped by the caller's catch.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val share = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this grant, the app chosen in the chooser could not open the content URI,
        // because the file sits in private cache storage.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser is started in a new task so the call also works when the context is not an
    // activity.
    context.startActivity(Intent.createChooser(share, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
