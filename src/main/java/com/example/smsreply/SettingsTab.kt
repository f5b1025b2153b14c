/*
 * Shows every TemplateStore setting in one scrolling Compose tab and decides when each is written.
 * Switches, chips, calendar pickers, closed dates and blocked numbers write to the store as soon
 * as they change. Text fields are held in remembered state and are written only by save(), which
 * also reschedules reminders. Settings can be exported through a biometric gate and imported from
 * a JSON file. An import bumps a version key in SettingsTab, which discards all remembered state
 * so every field, switch and dropdown reloads from the store. Starting or stopping MonitorService
 * follows the monitoring switch.
 */
package com.example.smsreply

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Calendar
import com.example.smsreply.ComposableSingletons_MainActivityKt as S

/** "08:30" pour 510 minutes ; vide pour -1 (pas de pause). */
private fun hm(minutes: Int) = if (minutes < 0) "" else "%02d:%02d".format(minutes / 60, minutes % 60)

/** "8:30", "08:30" ou "8" en minutes depuis minuit ; null si illisible. */
private fun minutesOf(s: String): Int? {
    // Splits on ':', 'h' or 'H'. For example "8h30" gives 8*60+30 = 510, "8" and "8:" both give
    // 480, and "" or "abc" give null because the hour part does not parse. An unparseable minute
    // part counts as 0.
    val p = s.trim().split(':', 'h', 'H')
    val h = p[0].trim().toIntOrNull() ?: return null
    val m = p.getOrNull(1)?.trim()?.ifEmpty { "0" }?.toIntOrNull() ?: 0
    return h * 60 + m
}

// Lun … Dim, dans l'ordre de la semaine française (Calendar.DAY_OF_WEEK).
private val WEEK_DAYS = listOf("Lun" to 2, "Mar" to 3, "Mer" to 4, "Jeu" to 5, "Ven" to 6, "Sam" to 7, "Dim" to 1)

/**
 * Onglet Paramètres : chaque réglage de TemplateStore. Interrupteurs, choix et listes s'enregistrent
 * aussitôt ; les champs de texte à « Enregistrer ». Un import recompose l'onglet depuis le store.
 */
@Composable
fun SettingsTab(dynamicColor: Boolean, onDynamicColorChange: (Boolean) -> Unit) {
    // Changing the key drops everything remembered inside SettingsContent, including the initial
    // values held by SwitchRow and CalendarDropdown. The whole tab then re-reads TemplateStore.
    var version by remember { mutableIntStateOf(0) }
    key(version) { SettingsContent(dynamicColor, onDynamicColorChange, onImported = { version++ }) }
}

@Composable
private fun SettingsContent(dynamicColor: Boolean, onDynamicColorChange: (Boolean) -> Unit, onImported: () -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // Each remember below reads the store once per key generation. Later edits live only in this
    // state until save() or an immediate-write control stores them.
    val templates = remember { TemplateStore.getTemplates(ctx).toMutableStateList() }
    var autoIndex by remember { mutableIntStateOf(TemplateStore.getAutoIndex(ctx)) }
    val calendars = remember { CalendarHelper.getAvailableCalendars(ctx) }
    var fullName by remember { mutableStateOf(TemplateStore.getUserFullName(ctx)) }
    var address by remember { mutableStateOf(TemplateStore.getUserAddress(ctx)) }
    var zip by remember { mutableStateOf(TemplateStore.getUserZip(ctx)) }
    var city by remember { mutableStateOf(TemplateStore.getUserCity(ctx)) }
    // Minutes are kept as text so a field can hold partial or non-numeric input while typing.
    // save() turns them back into numbers, using 0 when they do not parse.
    val services = remember { TemplateStore.getMainServices(ctx).map { it.name to "${it.durationMin}" }.toMutableStateList() }
    val types = remember { TemplateStore.getAppointmentTypes(ctx).map { it.name to "${it.durationMin}" }.toMutableStateList() }
    var cabines by remember { mutableStateOf("${TemplateStore.getCabines(ctx)}") }
    // Times are shown as "HH:MM", and a stored -1 shows as an empty field.
    var open by remember { mutableStateOf(hm(TemplateStore.getOpenMinutes(ctx))) }
    var close by remember { mutableStateOf(hm(TemplateStore.getCloseMinutes(ctx))) }
    var lunchStart by remember { mutableStateOf(hm(TemplateStore.getLunchStartMinutes(ctx))) }
    var lunchEnd by remember { mutableStateOf(hm(TemplateStore.getLunchEndMinutes(ctx))) }
    var workDays by remember { mutableStateOf(TemplateStore.getWorkDays(ctx)) }
    var closed by remember { mutableStateOf(TemplateStore.getClosedDates(ctx)) }
    var reminderHour by remember { mutableStateOf("${TemplateStore.getReminderHour(ctx)}") }
    var reminderText by remember { mutableStateOf(TemplateStore.getReminderTemplate(ctx)) }
    var beforeHours by remember { mutableStateOf("${TemplateStore.getReminderBeforeHours(ctx)}") }
    var beforeText by remember { mutableStateOf(TemplateStore.getReminderBeforeTemplate(ctx)) }
    var channel by remember { mutableStateOf(TemplateStore.getConfirmChannel(ctx)) }
    var confirmWords by remember { mutableStateOf(TemplateStore.getConfirmWordsRaw(ctx)) }
    var refuseWords by remember { mutableStateOf(TemplateStore.getRefuseWordsRaw(ctx)) }
    var requestWords by remember { mutableStateOf(TemplateStore.getRequestWordsRaw(ctx)) }
    var agendaWords by remember { mutableStateOf(TemplateStore.getAgendaWordsRaw(ctx)) }
    var blocked by remember { mutableStateOf(TemplateStore.getBlockedNumbers(ctx).sorted()) }
    var toBlock by remember { mutableStateOf("") }
    var postCallSeconds by remember { mutableStateOf("${TemplateStore.getPostCallSeconds(ctx)}") }

    // Reads the whole chosen file and hands it to importJson. It then reschedules reminders and
    // passes the imported dynamic-colour flag to the parent, which owns that state. Last,
    // onImported resets this content. Any exception along the way, including a null stream from
    // the forced unwrap, only shows the "unreadable" toast.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) try {
            val text = ctx.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            TemplateStore.importJson(ctx, text)
            ReminderScheduler.reschedule(ctx)
            TemplateStore.isDynamicColorEnabled(ctx).let { if (it != dynamicColor) onDynamicColorChange(it) }
            Toast.makeText(ctx, "Réglages importés", Toast.LENGTH_SHORT).show()
            onImported()
        } catch (e: Exception) {
            Toast.makeText(ctx, "Fichier de réglages illisible", Toast.LENGTH_SHORT).show()
        }
    }

    // Writes every text-held setting in one pass. Numeric fields that do not parse are skipped, so
    // the stored value stays. Reminders are rescheduled last, so they use the new hours and texts.
    // In the index example, templates ["A", "", "B", "C"] with autoIndex 3 give take(3) = A, "",
    // B, which has two non-blank entries. The stored index is then 2, which is "C" once the blank
    // is dropped.
    fun save() {
        // saveTemplates drops blank templates: the index counts the kept ones before the chosen one.
        TemplateStore.setAutoIndex(ctx, templates.take(autoIndex).count { it.isNotBlank() })
        TemplateStore.saveTemplates(ctx, templates)
        TemplateStore.setUserFullName(ctx, fullName.trim())
        TemplateStore.setUserAddress(ctx, address.trim())
        TemplateStore.setUserZip(ctx, zip.trim())
        TemplateStore.setUserCity(ctx, city.trim())
        // Names are trimmed and durations that do not parse are saved as 0. Empty rows are passed
        // on as they are.
        TemplateStore.saveMainServices(ctx, services.map { TemplateStore.AppointmentType(it.first.trim(), it.second.trim().toIntOrNull() ?: 0) })
        TemplateStore.saveAppointmentTypes(ctx, types.map { TemplateStore.AppointmentType(it.first.trim(), it.second.trim().toIntOrNull() ?: 0) })
        cabines.trim().toIntOrNull()?.let { TemplateStore.setCabines(ctx, it) }
        // Unreadable opening and closing times are skipped and keep their stored value.
        minutesOf(open)?.let { TemplateStore.setOpenMinutes(ctx, it) }
        minutesOf(close)?.let { TemplateStore.setCloseMinutes(ctx, it) }
        // Unlike opening and closing times, an empty or unreadable break time is saved as -1.
        // Clearing a break field therefore removes the lunch break.
        TemplateStore.setLunchStartMinutes(ctx, minutesOf(lunchStart) ?: -1)
        TemplateStore.setLunchEndMinutes(ctx, minutesOf(lunchEnd) ?: -1)
        reminderHour.trim().toIntOrNull()?.let { TemplateStore.setReminderHour(ctx, it) }
        TemplateStore.setReminderTemplate(ctx, reminderText)
        beforeHours.trim().toIntOrNull()?.let { TemplateStore.setReminderBeforeHours(ctx, it) }
        TemplateStore.setReminderBeforeTemplate(ctx, beforeText)
        TemplateStore.setConfirmWords(ctx, confirmWords)
        TemplateStore.setRefuseWords(ctx, refuseWords)
        TemplateStore.setRequestWords(ctx, requestWords)
        TemplateStore.setAgendaWords(ctx, agendaWords)
        postCallSeconds.trim().toIntOrNull()?.let { TemplateStore.setPostCallSeconds(ctx, it) }
        ReminderScheduler.reschedule(ctx)
        Toast.makeText(ctx, R.string.saved, Toast.LENGTH_SHORT).show()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // --- Réponse aux appels manqués ---
        SwitchRow(stringResource(R.string.auto_send_title), TemplateStore.isAutoEnabled(ctx), stringResource(R.string.auto_send_desc)) {
            TemplateStore.setAutoEnabled(ctx, it)
        }
        Section(stringResource(R.string.templates_title))
        // Typing replaces the entry in the state list only; nothing is stored until save.
        templates.forEachIndexed { i, t ->
            OutlinedTextField(t, { templates[i] = it }, Modifier.fillMaxWidth(),
                label = { Text("${stringResource(R.string.template_label)} ${i + 1}") },
                placeholder = { Text(stringResource(R.string.templates_hint)) })
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The whole row, not just the radio button, selects this template for automatic
                // sending.
                Row(Modifier.weight(1f).selectable(autoIndex == i) { autoIndex = i }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(autoIndex == i, null)
                    Text(stringResource(R.string.use_for_auto), fontSize = 13.sp)
                }
                // Example: with four templates and autoIndex 2, deleting index 0 moves autoIndex
                // to 1. Deleting the last template while it is chosen (size 3, autoIndex 2, remove
                // 2) moves it to 1. Deleting the chosen entry in the middle keeps the index, so
                // the next template becomes chosen.
                TextButton(onClick = {
                    templates.removeAt(i)
                    // Le modèle choisi reste le même après la suppression d'un modèle placé avant lui.
                    if (autoIndex > i || autoIndex >= templates.size) autoIndex = maxOf(0, autoIndex - 1)
                }) { Text(stringResource(R.string.delete)) }
            }
        }
        // Adds an empty template. If it stays blank, the count in save() leaves it out of the
        // stored index.
        OutlinedButton(onClick = { templates.add("") }, content = S.addTemplateButtonContent)

        // --- Agendas ---
        Section("Agendas")
        // Each picker writes its calendar ID to the store at once, or -1 when "none" is picked.
        CalendarDropdown("Agenda du journal", calendars, TemplateStore.getSelectedCalendarId(ctx)) { TemplateStore.setSelectedCalendarId(ctx, it) }
        CalendarDropdown("Agenda des rendez-vous", calendars, TemplateStore.getAppointmentCalendarId(ctx)) { TemplateStore.setAppointmentCalendarId(ctx, it) }
        CalendarDropdown("Agenda du journal des SMS", calendars, TemplateStore.getSmsCalendarId(ctx)) { TemplateStore.setSmsCalendarId(ctx, it) }
        SwitchRow("Copier les appels dans l'agenda", TemplateStore.isCallLoggingEnabled(ctx)) { TemplateStore.setCallLoggingEnabled(ctx, it) }
        SwitchRow("Copier les SMS dans l'agenda", TemplateStore.isSmsLoggingEnabled(ctx)) { TemplateStore.setSmsLoggingEnabled(ctx, it) }
        SwitchRow("Afficher les SMS dans le journal", TemplateStore.isSmsInJournalEnabled(ctx)) { TemplateStore.setSmsInJournalEnabled(ctx, it) }

        // --- Praticien ---
        Section("Praticien")
        OutlinedTextField(fullName, { fullName = it }, Modifier.fillMaxWidth(), label = S.fullNameText, singleLine = true)
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = S.addressText, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(zip, { zip = it }, Modifier.width(120.dp), label = S.postalCodeText, singleLine = true)
            OutlinedTextField(city, { city = it }, Modifier.weight(1f), label = S.localityText, singleLine = true)
        }

        // --- Prestations ---
        Section("Prestations principales")
        // Each row replaces its whole name/minutes pair at index i in the state list.
        services.forEachIndexed { i, (name, min) ->
            NameMinutesRow(name, min, S.serviceText, S.minText) { n, m -> services[i] = n to m }
        }
        // New services and appointment types start empty with a 30-minute duration.
        OutlinedButton(onClick = { services.add("" to "30") }, content = S.addServiceButtonContent)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Cabines", Modifier.weight(1f))
            OutlinedTextField(cabines, { cabines = it }, Modifier.width(90.dp), label = S.nbText, singleLine = true, keyboardOptions = NUMBER)
        }
        Section("Types de rendez-vous")
        types.forEachIndexed { i, (name, min) ->
            NameMinutesRow(name, min, S.typeText, S.minText) { n, m -> types[i] = n to m }
        }
        OutlinedButton(onClick = { types.add("" to "30") }, content = S.addTypeButtonContent)

        // --- Ouverture ---
        Section("Horaires d'ouverture")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(open, { open = it }, Modifier.weight(1f), label = { Text("Ouverture") }, singleLine = true)
            OutlinedTextField(close, { close = it }, Modifier.weight(1f), label = { Text("Fermeture") }, singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(lunchStart, { lunchStart = it }, Modifier.weight(1f), label = { Text("Pause début") }, singleLine = true)
            OutlinedTextField(lunchEnd, { lunchEnd = it }, Modifier.weight(1f), label = { Text("Pause fin") }, singleLine = true)
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each chip adds or removes its Calendar.DAY_OF_WEEK number and stores the new work
            // days at once. The list order is Monday to Sunday, so Sunday's value 1 comes last.
            WEEK_DAYS.forEach { (label, day) ->
                FilterChip(day in workDays, onClick = {
                    workDays = if (day in workDays) workDays - day else workDays + day
                    TemplateStore.setWorkDays(ctx, workDays)
                }, label = { Text(label, fontSize = 11.sp) })
            }
        }
        // Closed dates are listed in sorted order, and removing one writes the reduced collection
        // at once.
        closed.sorted().forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Fermé le $d", Modifier.weight(1f))
                TextButton(onClick = { closed = closed - d; TemplateStore.setClosedDates(ctx, closed) }, content = S.smallRemoveButtonLabel)
            }
        }
        // DatePickerDialog reports zero-based months, and Calendar.set takes them the same way, so
        // the month is passed through unchanged before dateKey formats it. The new date is stored
        // as soon as it is picked.
        OutlinedButton(onClick = {
            val now = Calendar.getInstance()
            DatePickerDialog(ctx, { _, y, m, d ->
                closed = closed + TemplateStore.dateKey(Calendar.getInstance().apply { set(y, m, d) })
                TemplateStore.setClosedDates(ctx, closed)
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
        }, content = S.addLeaveButtonContent)

        // --- Rappels ---
        Section("Rappels")
        // Turning either reminder on or off reschedules at once. The hour and message fields below
        // wait for save.
        SwitchRow("Rappel la veille du RDV", TemplateStore.isReminderEnabled(ctx)) {
            TemplateStore.setReminderEnabled(ctx, it); ReminderScheduler.reschedule(ctx)
        }
        OutlinedTextField(reminderHour, { reminderHour = it }, Modifier.width(90.dp), label = S.hText, singleLine = true, keyboardOptions = NUMBER)
        OutlinedTextField(reminderText, { reminderText = it }, Modifier.fillMaxWidth(), label = S.reminderMessageText)
        SwitchRow("Rappel quelques heures avant", TemplateStore.isReminderBeforeEnabled(ctx)) {
            TemplateStore.setReminderBeforeEnabled(ctx, it); ReminderScheduler.reschedule(ctx)
        }
        OutlinedTextField(beforeHours, { beforeHours = it }, Modifier.width(90.dp), label = S.hText, singleLine = true, keyboardOptions = NUMBER)
        OutlinedTextField(beforeText, { beforeText = it }, Modifier.fillMaxWidth(), label = S.reminderMessageText)

        // --- Réponses des patients ---
        Section("Réponses des patients")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Confirmation par", Modifier.weight(1f))
            // Picking a channel stores it at once, and only one chip is selected at a time.
            listOf(TemplateStore.CHANNEL_SMS to "SMS", TemplateStore.CHANNEL_WHATSAPP to "WhatsApp").forEach { (c, label) ->
                FilterChip(channel == c, onClick = { channel = c; TemplateStore.setConfirmChannel(ctx, c) }, label = { Text(label) })
            }
        }
        OutlinedTextField(confirmWords, { confirmWords = it }, Modifier.fillMaxWidth(), label = S.confirmAppointmentText)
        OutlinedTextField(refuseWords, { refuseWords = it }, Modifier.fillMaxWidth(), label = S.cancelAppointmentText)
        // Restoring defaults updates both the fields and the store immediately, unlike typing in
        // these fields, which waits for save.
        TextButton(onClick = {
            confirmWords = TemplateStore.DEFAULT_CONFIRM_WORDS; refuseWords = TemplateStore.DEFAULT_REFUSE_WORDS
            TemplateStore.setConfirmWords(ctx, confirmWords); TemplateStore.setRefuseWords(ctx, refuseWords)
        }, content = S.restoreDefaultListsLabel)
        OutlinedTextField(requestWords, { requestWords = it }, Modifier.fillMaxWidth(), label = S.requestKeywordsText)
        TextButton(onClick = {
            requestWords = TemplateStore.DEFAULT_REQUEST_WORDS; TemplateStore.setRequestWords(ctx, requestWords)
        }, content = S.restoreDefaultListLabel)
        OutlinedTextField(agendaWords, { agendaWords = it }, Modifier.fillMaxWidth(), label = S.appointmentKeywordsText)
        TextButton(onClick = {
            agendaWords = TemplateStore.DEFAULT_AGENDA_WORDS; TemplateStore.setAgendaWords(ctx, agendaWords)
        }, content = S.restoreDefaultListLabel)

        // --- Capture des messages ---
        SwitchRow("Lire les réponses dans les notifications des messageries", TemplateStore.isRcsCaptureEnabled(ctx)) {
            TemplateStore.setRcsCaptureEnabled(ctx, it)
        }
        OutlinedButton(onClick = {
            ctx.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }, content = S.allowNotificationsButtonContent)
        // Read straight from the store whenever this content recomposes; a blank value shows as
        // "—".
        Text("Dernier SMS reçu : ${TemplateStore.getLastSmsDiag(ctx).ifBlank { "—" }}", fontSize = 12.sp, color = cs.onSurfaceVariant)

        // --- Numéros bloqués ---
        Section("Numéros bloqués")
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(toBlock, { toBlock = it }, Modifier.weight(1f), label = S.blockNumberText, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            // Blank input is ignored and other input is trimmed. The list is then reloaded and
            // sorted from the store rather than edited locally, so it shows exactly what was kept.
            // The field is cleared in both cases.
            TextButton(onClick = {
                if (toBlock.isNotBlank()) TemplateStore.addBlocked(ctx, toBlock.trim())
                blocked = TemplateStore.getBlockedNumbers(ctx).sorted(); toBlock = ""
            }) { Text("Bloquer") }
        }
        blocked.forEach { n ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(n, Modifier.weight(1f))
                // Removal also reloads the list from the store.
                TextButton(onClick = {
                    TemplateStore.removeBlocked(ctx, n); blocked = TemplateStore.getBlockedNumbers(ctx).sorted()
                }, content = S.removeButtonLabel)
            }
        }

        // --- Affichage et sécurité ---
        Section("Affichage et sécurité")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Fenêtre après l'appel, durée", Modifier.weight(1f))
            // Stored only by save(), and only if it parses as a whole number.
            OutlinedTextField(postCallSeconds, { postCallSeconds = it }, Modifier.width(90.dp), label = S.sText, singleLine = true, keyboardOptions = NUMBER)
        }
        SwitchRow("Fenêtre après l'appel : icônes seules", TemplateStore.isPostCallIconsOnly(ctx)) { TemplateStore.setPostCallIconsOnly(ctx, it) }
        // Dynamic colour is owned by the caller, so this switch only reports changes through
        // onDynamicColorChange.
        SwitchRow("Couleurs dynamiques", dynamicColor) { onDynamicColorChange(it) }
        SwitchRow("Verrouillage biométrique des exports", TemplateStore.isBiometricEnabled(ctx)) { TemplateStore.setBiometricEnabled(ctx, it) }
        // The flag must be written before the service starts, because MonitorService checks it in
        // onStartCommand and stops itself when it is off.
        SwitchRow("Surveillance permanente", TemplateStore.isMonitorEnabled(ctx)) {
            TemplateStore.setMonitorEnabled(ctx, it)
            val service = Intent(ctx, MonitorService::class.java)
            if (it) ContextCompat.startForegroundService(ctx, service) else ctx.stopService(service)
        }

        // --- Sauvegarde des réglages ---
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // exportSettings runs only as the action passed to BiometricAuth.gate.
            OutlinedButton(onClick = { BiometricAuth.gate(ctx, "Exporter les réglages") { exportSettings(ctx) } }, content = S.exportButtonLabel)
            // Any MIME type is accepted, so a JSON file saved under another type can still be
            // picked.
            OutlinedButton(onClick = { importLauncher.launch(arrayOf("*/*")) }, content = S.importButtonLabel)
        }
        Button(onClick = { save() }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), content = S.saveDoneButtonContent)
        OutlinedButton(onClick = {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
        }, Modifier.fillMaxWidth(), content = S.systemSettingsAndPermissionsContent)
        TextButton(onClick = { LicenseActivity.open(ctx) }, content = S.manageSubscriptionLabel)
    }
}

/**
 * Shared numeric keyboard for the minutes, count, hour and seconds fields.
 */
private val NUMBER = KeyboardOptions(keyboardType = KeyboardType.Number)

@Composable
private fun Section(title: String) = Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

/** Interrupteur qui enregistre aussitôt. */
@Composable
private fun SwitchRow(label: String, initial: Boolean, desc: String? = null, onChange: (Boolean) -> Unit) {
    // Initialised once from initial, so later changes to that argument are not shown. Only a reset
    // of the surrounding key block reloads it.
    var on by remember { mutableStateOf(initial) }
    Row(Modifier.toggleable(on) { on = it; onChange(it) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            if (desc != null) Text(desc, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch has no handler of its own, so clicks go through the row's toggleable, which
        // also calls onChange.
        Switch(on, null)
    }
}

@Composable
private fun NameMinutesRow(name: String, min: String, nameLabel: @Composable () -> Unit, minLabel: @Composable () -> Unit,
                           onChange: (String, String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each field passes back both values, so the caller can replace the pair in one
        // assignment.
        OutlinedTextField(name, { onChange(it, min) }, Modifier.weight(1f), label = nameLabel, singleLine = true)
        OutlinedTextField(min, { onChange(name, it) }, Modifier.width(90.dp), label = minLabel, singleLine = true, keyboardOptions = NUMBER)
    }
}

/** Liste déroulante des agendas du téléphone, avec « Aucun » (-1). */
@Composable
private fun CalendarDropdown(label: String, calendars: List<CalendarHelper.CalendarInfo>, initial: Long, onPick: (Long) -> Unit) {
    // Holds the pick locally after onPick so the label updates without reading the store again.
    var selected by remember { mutableStateOf(initial) }
    var expanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 13.sp)
        Box {
            TextButton(onClick = { expanded = true }) {
                // An ID that matches no listed calendar, such as -1, shows the "none" label.
                val name = calendars.firstOrNull { it.id == selected }?.name
                if (name != null) Text(name) else S.noneText()
                S.arrowDropDownIcon()
            }
            DropdownMenu(expanded, { expanded = false }) {
                DropdownMenuItem(text = S.noneText, onClick = { selected = -1L; onPick(-1L); expanded = false })
                calendars.forEach { c ->
                    DropdownMenuItem(text = { Text(c.name) }, onClick = { selected = c.id; onPick(c.id); expanded = false })
                }
            }
        }
    }
}

/** Partage les réglages en fichier JSON. */
private fun exportSettings(context: Context) {
    // Any exception while building or sharing the export only produces a toast.
    try {
        shareExport(context, "reglages.json", TemplateStore.exportJson(context), "application/json", "Réglages", "Exporter les réglages")
    } catch (e: Exception) {
        Toast.makeText(context, "Export impossible", Toast.LENGTH_SHORT).show()
    }
}
