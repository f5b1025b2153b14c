/*
 * Builds the app's main Compose screen: a six-tab bottom bar whose index chooses the home,
 * appointments, subscription, keypad, settings or replies content. Each tab reloads in a
 * LaunchedEffect or remember keyed on a counter that rememberResumeCount bumps on every ON_RESUME,
 * and the tabs bump the same counter after their own edits. Slower reads (call log, calendar,
 * contacts, WhatsApp checks) run on Dispatchers.IO and land in remembered state. Some stores, such
 * as pending requests, notes and the licence kind, are read directly during composition.
 */
package com.example.smsreply

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import com.example.smsreply.ComposableSingletons_MainActivityKt as S

/**
 * Label i is shown under icon i of the icons list in MainScreen, and the same index selects the
 * content in its when. All three must keep the same order.
 */
private val TAB_LABELS = listOf("Accueil", "Rendez-vous", "Abonnement", "Clavier", "Paramètres", "Réponses")

/**
 * Compteur incrémenté à chaque retour au premier plan, pour que l'onglet recharge ses données ;
 * [disposer] retire l'observateur quand l'onglet quitte l'écran.
 */
@Composable
private fun rememberResumeCount(disposer: (LifecycleOwner, LifecycleEventObserver) -> DisposableEffectResult): MutableIntState {
    // The observer is tied to this owner. If the owner changes, the effect restarts, and the
    // disposer receives the old owner and observer.
    val owner = LocalLifecycleOwner.current
    // Starts at 0 and is never reset while remembered. Its value means nothing; only a change
    // matters, because a change restarts whatever is keyed on it.
    val count = remember { mutableIntStateOf(0) }
    DisposableEffect(owner) {
        // When the owner is already resumed, adding the observer replays ON_RESUME at once. The
        // count then moves from 0 to 1 and the caller's first load runs a second time.
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) count.intValue++ }
        owner.lifecycle.addObserver(obs)
        // The result returned here is what Compose runs when the tab leaves composition or the
        // owner changes.
        disposer(owner, obs)
    }
    return count
}

@Composable
fun MainScreen(dynamicColor: Boolean, onDynamicColorChange: (Boolean) -> Unit, startTab: Int, initDial: String) {
    val ctx = LocalContext.current
    // startTab is only read at first composition; a different startTab later does not switch tabs.
    var tab by remember { mutableIntStateOf(startTab) }
    val icons = listOf(S.homeIcon, S.appointmentIcon, S.subscriptionIcon, S.keypadIcon, S.settingsIcon, S.responsesIcon)
    Scaffold(bottomBar = {
        NavigationBar {
            icons.forEachIndexed { i, icon ->
                NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = icon,
                    // Measured at its full width and centred on the tab, so no label is cut.
                    label = { Text(TAB_LABELS[i], Modifier.wrapContentWidth(unbounded = true), fontSize = 10.sp, maxLines = 1) })
            }
        }
    }) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (tab) {
                0 -> HomeTab()
                1 -> AppointmentsTab()
                2 -> LicenseScreen(onBack = { tab = 0 })
                // Switching tabs drops DialpadTab from composition, so returning to it discards
                // the typed query and starts again from initDial.
                3 -> DialpadTab(prefillNumber = initDial, onCall = { callNumber(ctx, it) })
                4 -> SettingsTab(dynamicColor, onDynamicColorChange)
                else -> RequestsTab()
            }
        }
    }
}

// ---------- Accueil ----------

@Composable
private fun HomeTab() {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // This resume counter keys the load below and the licence read, so both refresh whenever the
    // app comes back to the foreground.
    var reload by rememberResumeCount(::MainScreenObserverDisposer)
    // Read synchronously, so the first frame already knows whether to offer the access button. It
    // is checked again on each reload and after the permission dialog closes.
    var perms by remember { mutableStateOf(hasAllPermissions(ctx)) }
    var calls by remember { mutableStateOf(emptyList<CallLogHelper.CallLogEntry>()) }
    var wa by remember { mutableStateOf(emptySet<String>()) }
    var showJournal by remember { mutableStateOf(false) }
    var noteFor by remember { mutableStateOf<CallLogHelper.CallLogEntry?>(null) }
    var notesTick by remember { mutableIntStateOf(0) }
    // Two IO steps: the calls are shown first, then the set of numbers that get a WhatsApp badge,
    // so the list can appear before the badges.
    LaunchedEffect(reload) {
        perms = hasAllPermissions(ctx)
        // Only the first of the three loaded parts is used on this tab.
        val (recent, _, _) = withContext(Dispatchers.IO) { loadCallsAndCalendars(ctx) }
        calls = recent
        // wa holds numbers, not rows, so every row with a matching number shows the badge.
        wa = withContext(Dispatchers.IO) { recent.filter { callRowHasWhatsApp(ctx, it) }.map { it.number }.toSet() }
    }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        perms = hasAllPermissions(ctx)
    }
    // The result is ignored. Coming back bumps the resume counter, and the recomposition that
    // follows asks RoleManager again whether the dialer role is held.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    // While showJournal is true, the journal replaces the whole home content. The state declared
    // above stays remembered, so closing the journal returns to the same list without reloading.
    if (showJournal) {
        JournalView(onClose = { showJournal = false })
        return
    }
    // Read again when reload changes. As mapped below, 1 shows an active subscription, 2 shows the
    // trial with its days left, and anything else shows inactive.
    val kind = remember(reload) { LicenseManager.activeKind(ctx) }
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Card(shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(when (kind) {
                    1 -> "Abonnement actif"
                    2 -> "Essai gratuit : ${LicenseManager.trialDaysLeft(ctx)} jour(s) restant(s)"
                    else -> "Abonnement inactif"
                }, fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { LicenseActivity.open(ctx) }, content = S.manageSubscriptionLabel)
            }
        }
        if (!perms) Button(onClick = { permLauncher.launch(APP_PERMISSIONS) }, modifier = Modifier.fillMaxWidth(), content = S.requestAccessLabel)
        // RoleManager exists only from API 29, so the default-dialer button is never offered on
        // older versions.
        if (Build.VERSION.SDK_INT >= 29) {
            val rm = ctx.getSystemService(RoleManager::class.java)
            if (rm != null && !rm.isRoleHeld(RoleManager.ROLE_DIALER)) {
                // If building or launching the role request throws, a toast appears instead of a
                // crash.
                OutlinedButton(onClick = {
                    try { roleLauncher.launch(rm.createRequestRoleIntent(RoleManager.ROLE_DIALER)) } catch (e: Exception) {
                        Toast.makeText(ctx, "Impossible de demander le rôle de téléphone", Toast.LENGTH_SHORT).show()
                    }
                }, modifier = Modifier.fillMaxWidth(), content = S.setDefaultPhoneLabel)
            }
        }
        Text("Derniers appels", fontWeight = FontWeight.Bold)
        if (calls.isEmpty()) Text("Aucun appel", color = cs.onSurfaceVariant)
        // Each row's note is remembered per call and per notesTick. Saving any note bumps
        // notesTick, so every row reads its note from CallNotesStore again; a note is stored per
        // number and call time.
        calls.forEach { c ->
            val note = remember(c, notesTick) { CallNotesStore.getNote(ctx, c.number, c.date.time) }
            Row(Modifier.fillMaxWidth().clickable { PatientActivity.open(ctx, c.number, c.name) }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                ContactAvatar(c.name ?: c.number, c.photoUri, 36.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.name ?: c.number, fontWeight = FontWeight.Medium)
                    Text("${c.number} · ${fmt.format(c.date)}", fontSize = 12.sp, color = cs.onSurfaceVariant)
                    if (note.isNotBlank()) Text("📝 $note", fontSize = 12.sp)
                }
                // The badge appears only after the IO check above has found WhatsApp for this
                // number; until then no badge shows.
                if (c.number in wa) S.waBadge()
                TextButton(onClick = { noteFor = c }) { Text("Note") }
            }
        }
        OutlinedButton(onClick = { showJournal = true }, modifier = Modifier.fillMaxWidth(), content = S.viewLogButtonContent)
        OutlinedButton(onClick = { ctx.startActivity(Intent(ctx, StatsActivity::class.java)) }, modifier = Modifier.fillMaxWidth(), content = S.statisticsButtonContent)
        OutlinedButton(onClick = {
            ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)))
        }, modifier = Modifier.fillMaxWidth(), content = S.systemSettingsButtonContent)
    }
    // The dialog is drawn after the column once a row's Note button sets noteFor. Its text is
    // seeded from the stored note and reset when a different call is picked.
    noteFor?.let { c ->
        var text by remember(c) { mutableStateOf(CallNotesStore.getNote(ctx, c.number, c.date.time)) }
        // Saving stores the trimmed text, closes the dialog and bumps notesTick so the row shows
        // the new note. Dismissing saves nothing.
        AlertDialog(
            onDismissRequest = { noteFor = null },
            title = S.callNoteText,
            text = { OutlinedTextField(text, { text = it }, label = S.freeNoteText, modifier = Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = {
                    CallNotesStore.setNote(ctx, c.number, c.date.time, text.trim())
                    noteFor = null; notesTick++
                }, content = S.saveButtonLabel)
            },
            dismissButton = { TextButton(onClick = { noteFor = null }, content = S.cancelButtonLabel) }
        )
    }
}

@Composable
private fun JournalView(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // The journal has its own resume counter, so it reloads on every return while it is open.
    var reload by rememberResumeCount(::JournalTabDisposable)
    var entries by remember { mutableStateOf(emptyList<JournalEntry>()) }
    LaunchedEffect(reload) {
        // The SMS setting is read on every reload, so a change made in settings applies the next
        // time the journal is shown.
        val sms = TemplateStore.isSmsInJournalEnabled(ctx)
        entries = withContext(Dispatchers.IO) { journalEntries(ctx, sms) }
    }
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE) }
    // Keyed on entries and the colour scheme, so each new load yields a new itemContent object for
    // the key below.
    val itemContent = remember(entries, cs) { JournalItemContent(entries, cs, fmt) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Journal", fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose, content = S.closeButtonLabel)
        }
        if (entries.isEmpty()) Text("Journal vide", color = cs.onSurfaceVariant)
        // A new list per load: the lazy layout never composes an index of the previous one.
        key(itemContent) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row's key string combines the SMS flag, time, number and a hash of the
                // text. A call and an SMS from one number at the same moment therefore get
                // different keys.
                items(entries.size,
                    key = JournalItemsKey({ e -> (e as JournalEntry).let { "${it.isSms}/${it.timeMillis}/${it.number}/${it.text.hashCode()}" } }, entries)
                        .let { k -> { i: Int -> k(i)!! } },
                    contentType = JournalItemsContentType(NullItemKey, entries)
                ) { index -> with(itemContent) { Content(index) } }
            }
        }
    }
}

/** Une ligne du journal : qui, quand, type (et texte du SMS), badge WhatsApp. */
@Composable
fun JournalRow(entry: JournalEntry, format: SimpleDateFormat) {
    val ctx = LocalContext.current
    // Reset to false whenever the entry changes, then set by the IO check. Rows always start
    // without a badge.
    var wa by remember(entry) { mutableStateOf(false) }
    LaunchedEffect(entry) { wa = withContext(Dispatchers.IO) { journalRowHasWhatsApp(ctx, entry) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entry.name ?: entry.number, fontWeight = FontWeight.Medium)
            Text("${entry.label} · ${format.format(Date(entry.timeMillis))}", fontSize = 12.sp)
            if (entry.text.isNotBlank()) Text(entry.text, fontSize = 13.sp, maxLines = 3)
        }
        if (wa) S.waBadge()
    }
}

// ---------- Rendez-vous ----------

private fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
    // Zeroes hour, minute, second and millisecond in the default time zone, giving local midnight
    // of that day.
    timeInMillis = millis; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

@Composable
private fun AppointmentsTab() {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    var reload by rememberResumeCount(::TodayAppointmentsObserverDisposer)
    // Starts at today's local midnight. The arrow buttons replace it through shiftDay, and each
    // change reruns the load below together with the resume counter.
    val dayMillis: MutableState<Long> = remember { mutableStateOf(startOfDay(System.currentTimeMillis())) }
    var appts by remember { mutableStateOf(emptyList<CalendarHelper.ApptInfo>()) }
    var moving by remember { mutableStateOf<CalendarHelper.ApptInfo?>(null) }
    LaunchedEffect(reload, dayMillis.value) {
        // The state object itself is passed, not its current value.
        appts = withContext(Dispatchers.IO) { loadTodayAppointments(ctx, dayMillis) }
    }
    val dayFmt = remember { SimpleDateFormat("EEEE d MMMM", Locale.FRANCE) }
    val hourFmt = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { dayMillis.value = shiftDay(dayMillis.value, -1) }, content = S.previousButtonContent)
            Text(dayFmt.format(Date(dayMillis.value)), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { dayMillis.value = shiftDay(dayMillis.value, 1) }, content = S.nextButtonContent)
        }
        // -1 is the value for which the screen reports that no appointment calendar is chosen. It
        // is checked before the empty-day message, so the two messages never show together.
        if (TemplateStore.getAppointmentCalendarId(ctx) == -1L) Text("Aucun agenda de RDV choisi", color = cs.onSurfaceVariant)
        else if (appts.isEmpty()) Text("Aucun RDV ce jour", color = cs.onSurfaceVariant)
        // As mapped below, statusOf returns 1 for confirmed, 2 for cancelled, and anything else
        // means pending.
        appts.forEach { a ->
            val status = CalendarHelper.statusOf(a.title)
            Card(shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${hourFmt.format(Date(a.startMillis))} · ${CalendarHelper.stripStatus(a.title)}", fontWeight = FontWeight.SemiBold)
                    if (a.type.isNotBlank()) Text("${a.type} · ${a.durationMin} min", fontSize = 12.sp)
                    Text(when (status) { 1 -> "Confirmé"; 2 -> "Annulé"; else -> "En attente" }, fontSize = 12.sp,
                        color = when (status) { 1 -> cs.primary; 2 -> cs.error; else -> cs.onSurfaceVariant })
                    Row {
                        // Each status button is hidden when the appointment already has that
                        // status. applyStatus rewrites the title with true to confirm or false to
                        // cancel, and only a successful update bumps reload to refetch.
                        if (status != 1) TextButton(onClick = {
                            if (CalendarHelper.updateEventTitle(ctx, a.id, CalendarHelper.applyStatus(a.title, true))) reload++
                        }) { Text("Confirmer") }
                        if (status != 2) TextButton(onClick = {
                            if (CalendarHelper.updateEventTitle(ctx, a.id, CalendarHelper.applyStatus(a.title, false))) reload++
                        }) { Text("Annuler le RDV") }
                    }
                    Row {
                        TextButton(onClick = { moving = a }) { Text("Déplacer") }
                        // Deleting has no confirmation step. On success a toast shows and the
                        // day's list reloads.
                        TextButton(onClick = {
                            if (CalendarHelper.deleteEvent(ctx, a.id)) {
                                Toast.makeText(ctx, "RDV supprimé", Toast.LENGTH_SHORT).show(); reload++
                            }
                        }) { Text("Supprimer") }
                        // The patient-card shortcut appears only when the appointment carries a
                        // phone number. A blank patient name is passed as null.
                        if (a.phone.isNotBlank()) TextButton(onClick = {
                            PatientActivity.open(ctx, a.phone, a.patient.ifBlank { null })
                        }) { Text("Fiche") }
                    }
                }
            }
        }
    }
    // Every way of closing the dialog clears moving and reloads the day, whether or not a move
    // happened.
    moving?.let { a ->
        MoveDialog(a, onDone = { moving = null; reload++ })
    }
}

@Composable
private fun MoveDialog(a: CalendarHelper.ApptInfo, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Starts on the appointment's own day, not on the day shown in the tab.
    var day by remember { mutableStateOf(startOfDay(a.startMillis)) }
    // Free slots are recomputed during composition only when the dialog's day changes. They use
    // the appointment's duration and the stored cabins.
    val slots = remember(day) {
        Booking.availableSlots(ctx, Calendar.getInstance().apply { timeInMillis = day }, a.durationMin, TemplateStore.getCabines(ctx))
    }
    val dayFmt = remember { SimpleDateFormat("EEE d MMM", Locale.FRANCE) }
    val hourFmt = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) }
    AlertDialog(
        onDismissRequest = onDone,
        title = S.moveAppointmentText,
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { day = shiftDay(day, -1) }, content = S.previousButtonContent)
                    Text(dayFmt.format(Date(day)), modifier = Modifier.weight(1f))
                    TextButton(onClick = { day = shiftDay(day, 1) }, content = S.nextButtonContent)
                }
                if (slots.isEmpty()) Text("Aucun créneau libre")
                Column(Modifier.height(260.dp).verticalScroll(rememberScrollState())) {
                    // onDone runs after any slot tap, so the dialog closes even when moveEvent
                    // returns false; only a successful move shows a toast.
                    slots.forEach { s ->
                        TextButton(onClick = {
                            if (CalendarHelper.moveEvent(ctx, a.id, s.timeInMillis, a.durationMin)) {
                                Toast.makeText(ctx, "RDV déplacé", Toast.LENGTH_SHORT).show()
                            }
                            onDone()
                        }) { Text(hourFmt.format(s.time)) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone, content = S.closeButtonLabel) }
    )
}

// ---------- Clavier ----------

private fun digitsOf(s: String) = s.filter { it.isDigit() }

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DialpadTab(prefillNumber: String, onCall: (String) -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    var reload by rememberResumeCount(::DialpadTabDisposable)
    // Seeded once from prefillNumber; a later change of prefillNumber does not replace text
    // already in the field.
    var query by remember { mutableStateOf(prefillNumber) }
    var contacts by remember { mutableStateOf(emptyList<ContactHelper.ContactHit>()) }
    var recent by remember { mutableStateOf(emptyList<CallLogHelper.CallLogEntry>()) }
    var favorites by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var favPhotos by remember { mutableStateOf(emptyMap<String, String?>()) }
    var wa by remember { mutableStateOf(emptySet<String>()) }
    var showKeypad by remember { mutableStateOf(true) }
    LaunchedEffect(reload) {
        // Favourites are read directly before the IO load. Their photos are looked up afterwards,
        // by number.
        val favs = TemplateStore.getFavorites(ctx)
        favorites = favs
        val (c, r) = withContext(Dispatchers.IO) { dialpadLoadData(ctx) }
        contacts = c; recent = r
        favPhotos = withContext(Dispatchers.IO) { favs.associate { it.first to favoritePhotoUri(ctx, it.first) } }
    }
    // Résultats : contacts par nom ou par chiffres, puis appels récents d'autres numéros.
    val results = remember(query, contacts, recent) {
        // Example: the query "06 12" gives q "06 12" and d "0612". A contact matches if its name
        // contains "06 12" ignoring case, or if the digits of its number contain "0612".
        val q = query.trim()
        val d = digitsOf(q)
        if (q.isEmpty()) emptyList() else {
            val hits = contacts.filter { it.name.contains(q, ignoreCase = true) || (d.isNotEmpty() && digitsOf(it.number).contains(d)) }
            // Recent calls whose digits equal those of a contact hit are dropped, and the rest are
            // kept to one per digit string.
            val known = hits.map { digitsOf(it.number) }.toSet()
            // The cap of 30 applies to contacts and recent calls together, with contacts first, so
            // recent calls only fill places the contacts leave.
            hits + recent.filter { (it.name?.contains(q, true) == true || (d.isNotEmpty() && digitsOf(it.number).contains(d))) && digitsOf(it.number) !in known }
                .distinctBy { digitsOf(it.number) }
                .map { ContactHelper.ContactHit(it.name ?: it.number, it.number, it.photoUri) }
        }.take(30)
    }
    LaunchedEffect(results) {
        // Checked again whenever the result list changes, which happens as the user types. A new
        // key cancels the check still running for the old list.
        wa = withContext(Dispatchers.IO) { results.filter { dialpadHasWhatsApp(ctx, it) }.map { it.number }.toSet() }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = S.nameOrNumberText, leadingIcon = S.searchIcon,
            trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }, content = S.clearIcon) }
        )
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Favourites show only while the search field is blank, which is also when the results
            // list is empty.
            if (query.isBlank()) {
                if (favorites.isNotEmpty()) Text("Favoris", fontWeight = FontWeight.Bold)
                favorites.forEach { (num, name) ->
                    var menu by remember(num) { mutableStateOf(false) }
                    Box {
                        // A tap calls the favourite directly; a long press opens the menu that
                        // removes it.
                        Row(Modifier.fillMaxWidth().combinedClickable(onClick = { onCall(num) }, onLongClick = { menu = true }).padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            ContactAvatar(name, favPhotos[num], 40.dp)
                            Spacer(Modifier.width(10.dp))
                            Column { Text(name, fontWeight = FontWeight.Medium); Text(num, fontSize = 12.sp, color = cs.onSurfaceVariant) }
                        }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // reload is bumped after removal, so the load above runs again and the
                            // favourite disappears from the list.
                            DropdownMenuItem(text = S.removeFavoriteText, onClick = {
                                TemplateStore.removeFavorite(ctx, num); menu = false; reload++
                            })
                        }
                    }
                }
            }
            // Tapping a result does not call. It replaces the query with that number, and the call
            // button then dials it.
            results.forEach { h ->
                Row(Modifier.fillMaxWidth().clickable { query = h.number }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    ContactAvatar(h.name, h.photoUri, 40.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) { Text(h.name, fontWeight = FontWeight.Medium); Text(h.number, fontSize = 12.sp, color = cs.onSurfaceVariant) }
                    if (h.number in wa) S.waBadge()
                }
            }
        }
        if (showKeypad) {
            listOf("123", "456", "789", "*0#").forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Each key appends its character to the query, including '*' and '#'.
                    row.forEach { k ->
                        TextButton(onClick = { query += k }, modifier = Modifier.size(64.dp, 48.dp)) { Text("$k", fontSize = 22.sp) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { showKeypad = !showKeypad }) { S.dialpadButtonContent(this); Text("Clavier", Modifier.padding(start = 6.dp)) }
            // The trimmed text is passed on as typed, not reduced to digits. It only has to
            // contain at least one digit, otherwise a toast asks for a number.
            Button(onClick = {
                val n = query.trim()
                if (digitsOf(n).isEmpty()) Toast.makeText(ctx, "Saisissez un numéro", Toast.LENGTH_SHORT).show() else onCall(n)
            }, shape = RoundedCornerShape(16.dp), content = S.callButtonContent)
        }
    }
}

// ---------- Réponses ----------

@Composable
private fun RequestsTab() {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    var reload by rememberResumeCount(::RequestsTabObserverDisposer)
    // Both lists are read during composition, not on IO. reload rereads them after a resume or
    // after an action on this tab.
    val requests = remember(reload) { PendingRequestStore.all(ctx) }
    val log = remember(reload) { ConfirmationLog.recent(ctx) }
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Demandes de RDV en attente", fontWeight = FontWeight.Bold)
        if (requests.isEmpty()) Text("Aucune demande", color = cs.onSurfaceVariant)
        requests.forEach { r ->
            Card(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(r.who, fontWeight = FontWeight.Medium)
                        Text("${fmt.format(Date(r.time))} · ${r.source}", fontSize = 12.sp, color = cs.onSurfaceVariant)
                        Text(r.extract, fontSize = 13.sp)
                    }
                    // The check button removes the request from the pending store and bumps reload
                    // so the card disappears.
                    IconButton(onClick = { PendingRequestStore.remove(ctx, r.id); reload++ }, content = S.acceptedIcon)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Réponses reçues", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The clear button shows only when there are replies. Clearing bumps reload, so the
            // empty message appears.
            if (log.isNotEmpty()) TextButton(onClick = { ConfirmationLog.clear(ctx); reload++ }, content = S.clearLabel)
        }
        if (log.isEmpty()) Text("Aucune réponse", color = cs.onSurfaceVariant)
        log.forEach { e ->
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text("${e.who} · ${e.verdict}", fontWeight = FontWeight.Medium)
                Text("${fmt.format(Date(e.time))} · ${e.source}", fontSize = 12.sp, color = cs.onSurfaceVariant)
                Text(e.extract, fontSize = 13.sp)
                // The detail line is shown only when it is non-blank.
                if (e.detail.isNotBlank()) Text(e.detail, fontSize = 12.sp)
            }
        }
    }
}
