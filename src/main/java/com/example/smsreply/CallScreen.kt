/*
 * Renders the in-call screen that follows OngoingCall.state: a shared header with the caller's
 * name, number, photo and a status label, then a body chosen by state. While ringing, the body
 * offers up to three SMS quick replies plus accept and reject. In every other state it shows audio
 * toggles, a DTMF keypad, appointment booking and number blocking. UI state lives in remembered
 * MutableState objects that small getter and setter helpers read and write, and call actions go
 * through OngoingCall and FcsiInCallService.instance. Contact creation runs on a worker thread and
 * posts back to the main thread, where it bumps a version counter so the header lookups run again.
 */
package com.example.smsreply

import android.content.Context
import android.telecom.Call
import android.telecom.VideoProfile
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.ContactsContract
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat

/**
 * Entry composable: it reads OngoingCall.state and OngoingCall.number() on each composition. It
 * calls onFinish when the call starts disconnecting or is disconnected, and also after an SMS
 * reply is sent from the ringing panel.
 */
@Composable
fun CallScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    val scheme  = MaterialTheme.colorScheme

    // Both LaunchedEffect blocks below are keyed on this value, so each state change cancels the
    // running coroutine and starts a new one.
    val callState   = OngoingCall.state
    val number      = OngoingCall.number()
    // Le compteur de version permet de ré-exécuter le lookup du contact
    val lookupVer   = remember { mutableIntStateOf(0) }
    // The keys include lookupVer.intValue, so bumping the counter through onRefreshContact reruns
    // the name and photo lookups even though the number has not changed.
    val contactName = remember(number, lookupVer.intValue) { ContactHelper.getContactName(context, number) }
    val photoUri    = remember(number, lookupVer.intValue) { ContactHelper.getContactPhotoUri(context, number) }
    // Keyed only on number, so the WhatsApp check is not repeated after a contact refresh.
    val hasWhatsApp = remember(number) { WhatsappHelper.hasWhatsApp(context, number) }
    // Only the first three stored templates are kept; if the store holds fewer, fewer reply
    // buttons appear.
    val templates   = remember { TemplateStore.getTemplates(context).take(3) }

    // Appel terminé → annuler la notif et fermer la Activity
    LaunchedEffect(callState) {
        // Either of the two ending states triggers the cleanup, so the screen closes as soon as
        // disconnection begins rather than waiting for the final state.
        if (callState == Call.STATE_DISCONNECTED || callState == Call.STATE_DISCONNECTING) {
            NotificationHelper.cancel(context)
            onFinish()
        }
    }

    // Chrono côté app : on se cale sur Call.Details.connectTimeMillis, sinon on
    // incrémente d'une seconde à chaque tour.
    val elapsed = remember { mutableLongStateOf(0L) }
    // The ticker runs only while the call is ACTIVE; when the state changes, the key change
    // cancels the coroutine inside delay() and the endless loop stops.
    LaunchedEffect(callState) {
        if (callState != Call.STATE_ACTIVE) return@LaunchedEffect
        while (true) {
            val connectMs = OngoingCall.call?.details?.connectTimeMillis ?: 0L
            // With a connect time, the value comes from the wall clock: connect at 10:00:00.000
            // and now 10:01:05.500 gives 65500 / 1000 = 65 s. Without one, it counts up from the
            // retained value, so a return from HOLDING continues from the last shown second.
            val secs = if (connectMs > 0) (System.currentTimeMillis() - connectMs) / 1000L
                       else (elapsed.longValue + 1L)
            elapsed.longValue = secs
            delay(1000)
        }
    }
    // Reading the state here makes CallScreen recompose once per second while the ticker runs,
    // which refreshes the label.
    val durationSeconds = elapsed.longValue

    // Only ACTIVE shows the timer; for example, 65 seconds becomes "1:05". Unlisted states, such
    // as disconnecting, give an empty label.
    val stateLabel = when (callState) {
        Call.STATE_ACTIVE                   -> formatDuration(durationSeconds)
        Call.STATE_HOLDING                  -> "En attente"
        Call.STATE_DIALING, Call.STATE_CONNECTING -> "Appel…"
        Call.STATE_RINGING                  -> "Appel entrant"
        else                                -> ""
    }

    Column(modifier = Modifier.fillMaxSize().background(scheme.background)) {

        // ── En-tête partagé ───────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(scheme.primary)
                .statusBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar cliquable → ouvre la fiche contact
            val onPhotoTap: (() -> Unit)? = {
                ContactHelper.openContact(context, number, contactName)
            }
            // onPhotoTap is always a non-null lambda, so the avatar is always tappable, even when
            // contactName is null and no contact exists.
            ContactAvatar(
                name     = contactName,
                photoUri = photoUri,
                size     = 96.dp,
                onClick  = onPhotoTap
            )
            Spacer(Modifier.height(14.dp))
            // A missing contact name shows the fixed placeholder, while the raw number is always
            // shown on the next line.
            Text(text = contactName ?: "Inconnu", color = Color.White,
                 fontSize = 24.sp, fontWeight = FontWeight.Medium)
            Text(text = number, color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            Text(text = stateLabel, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            // Bouton WhatsApp : visible uniquement si le numéro a WhatsApp
            if (hasWhatsApp) {
                Spacer(Modifier.height(10.dp))
                Surface(
                    onClick      = { WhatsappHelper.openChat(context, number) },
                    shape        = RoundedCornerShape(20.dp),
                    color        = Color(0xFF25D366),
                    contentColor = Color.White
                ) {
                    Text(
                        "WhatsApp",
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier   = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
                    )
                }
            }
        }

        // ── Corps selon l'état de l'appel ─────────────────────────────────────
        if (callState == Call.STATE_RINGING) {
            // The enclosing ColumnScope is passed in explicitly so IncomingContent can apply
            // weight() to its children.
            IncomingContent(
                scope         = this@Column,
                scheme        = scheme,
                templates     = templates,
                onSendReply   = { tmpl -> sendReply(context, number, onFinish, tmpl) },
                onAccept      = { acceptCall() },
                onReject      = { rejectCall() }
            )
        } else {
            // Every non-RINGING state, including dialing, connecting, holding and the brief
            // disconnecting moment, shows the active-call panel.
            ActiveContent(
                scheme      = scheme,
                number      = number,
                contactName = contactName,
                onRefreshContact = { lookupVer.intValue++ }
            )
        }
    }
}

/** Appel entrant : trois réponses rapides par SMS, décrocher, rejeter. */
@Composable
private fun IncomingContent(
    scope: ColumnScope,
    scheme: ColorScheme,
    templates: List<String>,
    onSendReply: (String) -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) = with(scope) {
    // weight(1f) lets the reply list take all remaining height, which keeps the accept and reject
    // row at the bottom of the screen.
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Répondre par SMS", color = scheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // One outlined button per template; it shows a shortened label but sends the full template
        // text.
        for (tmpl in templates) {
            OutlinedButton(onClick = { onSendReply(tmpl) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text(shortCallLabel(tmpl), maxLines = 1)
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Reject sits on the left and accept on the right; both buttons get equal weight and a
        // fixed 64 dp height.
        Button(
            onClick = onReject,
            modifier = Modifier.weight(1f).height(64.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC15B3C), contentColor = Color.White),
            content = ComposableSingletons_CallActivityKt.rejectButtonContent,
        )
        Button(
            onClick = onAccept,
            modifier = Modifier.weight(1f).height(64.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32), contentColor = Color.White),
            content = ComposableSingletons_CallActivityKt.answerButtonContent,
        )
    }
}

/** Envoie la réponse par SMS, la note comme le fait SmsSendReceiver, rejette l'appel et ferme. */
private fun sendReply(context: Context, number: String, onFinish: () -> Unit, template: String) {
    // KEY_REPLIED is written only when SmsSender.send returns true, but the call is rejected and
    // the screen closed either way.
    if (SmsSender.send(context, number, template))
        context.getSharedPreferences(PhoneStateReceiver.STATE_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(PhoneStateReceiver.KEY_REPLIED, true).apply()
    rejectCall()
    onFinish()
}

/**
 * The call is answered audio-only; when there is no current call, the safe-call makes this a
 * no-op.
 */
private fun acceptCall() = OngoingCall.call?.answer(VideoProfile.STATE_AUDIO_ONLY)

/**
 * Rejects without sending the platform's own text-message reply, since sendReply has already sent
 * its SMS.
 */
private fun rejectCall() = OngoingCall.call?.reject(false, null)

/**
 * Panneau affiché pendant un appel en cours : tuiles muet / haut-parleur / Bluetooth /
 * clavier, clavier numérique, prise de rendez-vous et blocage du numéro.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.ActiveContent(scheme: ColorScheme, number: String, contactName: String?, onRefreshContact: () -> Unit) {
    // All toggle, dialog and booking state below is local to this composable and starts fresh each
    // time the panel enters composition.
    val context = LocalContext.current
    val dialogState = remember { mutableStateOf(false) }
    var dialogVisible by dialogState
    // Keyed on dialogVisible, so it reruns on every show or hide: it records the window's current
    // soft-input mode, switches to resize while the dialog is visible, and restores the recorded
    // mode on dispose.
    DisposableEffect(dialogVisible) {
        // Pendant la saisie du contact, le clavier redimensionne la fenêtre.
        val window = (context as? Activity)?.window
        val previousMode = window?.attributes?.softInputMode
        if (dialogVisible) window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        onDispose { if (previousMode != null) window?.setSoftInputMode(previousMode) }
    }
    // Also keyed on dialogVisible: a wake lock is taken when the dialog opens, and it is released
    // through the returned dispose handler when visibility changes again.
    DisposableEffect(dialogVisible) { contactEntryWakeLock(context, dialogState, this) }

    // --- Dialog contact ---
    val firstNameState = remember(number) { mutableStateOf("") }
    var firstName by firstNameState
    val lastNameState = remember(number) { mutableStateOf("") }
    var lastName by lastNameState
    // Seeds the pending name from PendingContactStore; an empty string means nothing is pending.
    val pendingNameState = remember(number) { mutableStateOf(PendingContactStore.get(context, number) ?: "") }
    val pendingName by pendingNameState
    // Nom connu : celui du contact, sinon celui en attente d'enregistrement.
    val displayName = contactName ?: pendingName.takeIf { it.isNotBlank() }
    if (dialogVisible) {
        // The dialog's buttons and fields receive the MutableState objects themselves, so their
        // writes go straight back into this composable's state.
        AlertDialog(
            onDismissRequest = { dialogVisible = false },
            confirmButton = { CreateContactButton(lastNameState, firstNameState, context, pendingNameState, number, dialogState, onRefreshContact) },
            dismissButton = { CancelContactButton(dialogState) },
            title = { Text("Nouveau contact") },
            text = { ContactDialogFields(number, scheme, lastNameState, firstNameState) },
        )
    }

    // The audio toggles start false and are not read back from the platform, so they reflect only
    // taps made on this screen.
    val muteState = remember { mutableStateOf(false) }
    val speakerState = remember { mutableStateOf(false) }
    val bluetoothState = remember { mutableStateOf(false) }
    val keypadState = remember { mutableStateOf(false) }
    // Services « principaux » affichés en boutons de prise de rendez-vous.
    val mainServices = remember { TemplateStore.getMainServices(context) }
    // Tous les types de prestation, triés par nom.
    val allAppointmentTypes = remember { TemplateStore.getAppointmentTypes(context).sortedWith { a, b -> a.name.lowercase(Locale.FRANCE).compareTo(b.name.lowercase(Locale.FRANCE)) } }
    val cabines = remember { TemplateStore.getCabines(context) }
    // Prestation choisie pour la réservation ; null = aucune.
    val bookingTypeState = remember { mutableStateOf<TemplateStore.AppointmentType?>(null) }
    var bookingType by bookingTypeState
    // Liste complète des prestations, masquée par défaut.
    val showTattooListState = remember { mutableStateOf(false) }
    var showTattooList by showTattooListState
    // Défilement des jours : 0 = aujourd'hui.
    var dayOffset by remember { mutableIntStateOf(0) }
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    // Always enabled while this panel is composed, so Back never finishes the activity from here;
    // handleBack decides what to close.
    BackHandler { handleBack(context, showDatePickerState, bookingTypeState, showTattooListState) }

    Column(
        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tuiles d'appel : muet, haut-parleur, Bluetooth, clavier.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile flips its own state through a toggle helper; the speaker and Bluetooth
            // helpers may also clear the other tile.
            ToggleTile(
                label = "Muet",
                checked = muteState.value,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_mic_off,
                onClick = { toggleMute(muteState) },
            )
            ToggleTile(
                label = "Haut-parleur",
                checked = speakerState.value,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_volume_up,
                onClick = { toggleSpeaker(speakerState, bluetoothState) },
            )
            ToggleTile(
                label = "Bluetooth",
                checked = bluetoothState.value,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_bluetooth,
                onClick = { toggleBluetooth(bluetoothState, speakerState) },
            )
            ToggleTile(
                label = "Clavier",
                checked = keypadState.value,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_dialpad,
                onClick = { toggleKeypad(keypadState) },
            )
        }

        // The keypad is shown only while the keypad tile is checked; its rows are laid out as
        // 1-2-3, 4-5-6, 7-8-9 and *-0-#.
        if (keypadState.value) {
            // Each key sends its own character, including "*" and "#", to OngoingCall.sendDtmf.
            for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("*", "0", "#"))) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (digit in row) {
                        OutlinedButton(
                            onClick = { sendDtmf(digit) },
                            modifier = Modifier.weight(1f).height(52.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Text(digit, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        HorizontalDivider(color = scheme.outlineVariant)

        // Booking needs both a known name and a non-blank number; otherwise the else branch at the
        // bottom shows the add-contact prompt.
        if (displayName != null && number.isNotBlank()) {
            val selected = bookingType
            // Three views follow: the main services when nothing is chosen, the full list when
            // showTattooList is set, and the slot picker once a type is selected.
            if (selected == null && !showTattooList) {
                // Deux services principaux + accès à la liste complète.
                Text("Créer un rendez-vous", color = scheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most two main services are shown; with fewer stored, the "Autre
                    // prestation" button simply takes a larger share of the row.
                    for (type in mainServices.take(2)) {
                        OutlinedButton(
                            onClick = { bookingType = type; dayOffset = 0 },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text(type.name) }
                    }
                    OutlinedButton(
                        onClick = { showTattooList = true },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("Autre prestation") }
                }
            } else if (selected == null && showTattooList) {
                // Liste complète des prestations, 2 par ligne.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { showTattooList = false }) { Text("Retour") }
                    Text("Autre prestation", color = scheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                // Pairs of types per row: for example, five types give rows of 2, 2 and 1.
                for (row in allAppointmentTypes.chunked(2)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (type in row) {
                            OutlinedButton(
                                onClick = { bookingType = type; showTattooList = false; dayOffset = 0 },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                            ) { Text(type.name, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                        }
                        // A lone last item gets a weighted spacer, so it stays half width instead
                        // of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            } else {
            if (selected != null) {
            // Créneaux libres du jour choisi pour la prestation sélectionnée.
            val type = selected
            // Today's date and time shifted by dayOffset days, recomputed only when the offset
            // changes; for example, offset 2 gives the day after tomorrow at the current clock
            // time.
            val day = remember(dayOffset) { Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) } }
            // Slots are recomputed only when the type or the day offset changes, using the type's
            // duration and the cabines list.
            val slots = remember(type, dayOffset) { Booking.availableSlots(context, day, type.durationMin, cabines) }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { bookingType = null }) { Text("Retour") }
                Text(
                    "${type.name} · ${type.durationMin} min",
                    modifier = Modifier.weight(1f),
                    color = scheme.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The back arrow is disabled at offset 0, so the arrows cannot go before today;
                // the forward arrow has no upper limit.
                OutlinedButton(onClick = { dayOffset-- }, enabled = dayOffset > 0, shape = RoundedCornerShape(12.dp)) { Text("<") }
                TextButton(onClick = { showDatePicker = true }) { dayLabelText(day) }
                OutlinedButton(onClick = { dayOffset++ }, shape = RoundedCornerShape(12.dp)) { Text(">") }
            }
            if (showDatePicker) {
                // The picker starts on the currently shown day.
                val datePickerState = rememberDatePickerState(initialSelectedDateMillis = day.timeInMillis)
                DatePickerDialog(
                    onDismissRequest = { showDatePicker = false },
                    confirmButton = {
                        TextButton(onClick = {
                            // Le sélecteur renvoie minuit UTC : écart en jours depuis aujourd'hui.
                            datePickerState.selectedDateMillis?.let { millis ->
                                val now = Calendar.getInstance()
                                // Builds midnight UTC of today's local calendar date, which is the
                                // same basis the picker uses, so the difference is a whole number
                                // of days.
                                val todayUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                                    clear()
                                    set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                                }
                                // For example, a pick three days ahead gives 3 × 86,400,000 /
                                // 86,400,000 = 3; past dates give negative values, which are
                                // clamped to 0 (today).
                                dayOffset = ((millis - todayUtc.timeInMillis) / 86_400_000L).toInt().coerceAtLeast(0)
                            }
                            showDatePicker = false
                        }) { Text("OK") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showDatePicker = false }) { Text("Annuler") }
                    },
                ) {
                    DatePicker(state = datePickerState)
                }
            }
            if (slots.isEmpty()) {
                Text("Aucun créneau disponible ce jour.", color = scheme.onSurfaceVariant, fontSize = 13.sp)
            } else {
                // Three slots per row: for example, seven slots give rows of 3, 3 and 1, and the
                // last row is padded with two spacers.
                for (row in slots.chunked(3)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (slot in row) {
                            // The slot's time in milliseconds is captured per button, so each
                            // click books its own slot.
                            val slotMillis = slot.timeInMillis
                            Button(
                                onClick = { onBookClick(context, displayName, number, type, slotMillis, bookingTypeState) },
                                modifier = Modifier.weight(1f).height(46.dp),
                                shape = RoundedCornerShape(12.dp),
                                contentPadding = PaddingValues(0.dp),
                            ) { Text(String.format(Locale.FRANCE, "%02d:%02d", slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE))) }
                        }
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            } // if (selected != null)
            }
        } else {
            // Shown when no name is known or the number is blank; the button still opens the
            // dialog even with a blank number.
            Text("Créer un rendez-vous", color = scheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = scheme.surfaceVariant,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Enregistrez le contact pour prendre un rendez-vous.", color = scheme.onSurfaceVariant, fontSize = 13.sp)
                    // The fields are cleared before the dialog opens, so earlier input never
                    // reappears.
                    TextButton(onClick = { firstName = ""; lastName = ""; dialogVisible = true }) { Text("Ajouter le contact") }
                }
            }
        }

        // --- Blocage (discret, en bas) ---
        if (number.isNotBlank()) {
            HorizontalDivider(color = scheme.outlineVariant)
            // The blocked flag is read from storage once per number; after that, blockedState
            // follows the toggles made here.
            val isBlocked = remember(number) { TemplateStore.isBlocked(context, number) }
            val blockedState = remember(number) { mutableStateOf(isBlocked) }
            val blocked by blockedState
            // The icon is tinted with the error color only while the number is blocked.
            TextButton(
                onClick = { toggleBlock(context, number, blockedState) },
            ) {
                if (blocked) {
                    Icon(Icons.Default.Block, contentDescription = null, tint = scheme.error, modifier = Modifier.size(18.dp))
                } else {
                    Icon(Icons.Default.Block, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(6.dp))
                Text(if (blocked) stringResource(R.string.contacts_block_remove) else stringResource(R.string.call_block), fontSize = 13.5.sp)
            }
        }
    }

    // The hang-up row sits outside the scrolling column, so it stays pinned below the scrollable
    // content.
    Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Raccrocher.
            Button(
                onClick = { hangUp() },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC15B3C), contentColor = Color.White),
            ) { Text("Terminer") }
        }
}


/** Tuile à bascule (muet, haut-parleur, Bluetooth, clavier) : couleur primaire quand activée. */
@Composable
private fun ToggleTile(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    @DrawableRes iconRes: Int? = null,
    onClick: () -> Unit,
) {
    // Renders an icon surface with a label underneath; a checked tile uses the primary container
    // and onPrimary icon colors.
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (checked) scheme.primary else scheme.surfaceVariant,
            shadowElevation = 4.dp,
        ) {
            // Without an icon resource, the surface stays empty but remains clickable.
            if (iconRes != null) {
                Icon(
                    painterResource(iconRes),
                    contentDescription = label,
                    tint = if (checked) scheme.onPrimary else scheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxSize().padding(16.dp)
                )
            }
        }
    // The label is limited to one line and ends with an ellipsis when it is too long.
    Text(label, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = scheme.onSurfaceVariant)
    }
}

// Keeps the screen on for up to three minutes while the contact is being typed in
fun contactEntryWakeLock(
    context: Context,
    dialogShown: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Called from a DisposableEffect body; it returns the dispose result so the effect releases
    // whatever lock this run took.
    var wakeLock: PowerManager.WakeLock? = null
    // A lock is taken only when the dialog is shown; a hide run takes none and only disposes.
    if (isContactDialogShown(dialogShown)) {
        try {
            wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                    "smsreply:saisie_contact"
                )
            // The timeout is 3 × 60 × 1000 = 180,000 ms, so the lock lapses on its own even if
            // dispose never runs.
            wakeLock?.acquire(3 * 60 * 1000L)
        } catch (_: Exception) {}
    }
    // Release happens only if the lock is still held, because the timeout may already have
    // released it; exceptions are swallowed here as in acquisition.
    return scope.onDispose { try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {} }
}
/**
 * Each of these accessors only reads or writes the given state's value, with no other logic.
 */
private fun isContactDialogShown(state: MutableState<Boolean>): Boolean { return state.value }
fun setContactDialogShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

private fun lastNameOf(state: MutableState<String>): String { return state.value }
fun setLastName(state: MutableState<String>, name: String) { state.value = name }
private fun firstNameOf(state: MutableState<String>): String { return state.value }
fun setFirstName(state: MutableState<String>, name: String) { state.value = name }
private fun pendingNameOf(state: MutableState<String>): String { return state.value }
private fun setPendingName(state: MutableState<String>, name: String) { state.value = name }
fun hideContactDialog(state: MutableState<Boolean>) { setContactDialogShown(state, false) }

/**
 * Stateless fields bound to the two MutableState objects owned by ActiveContent; edits are written
 * back through the setters.
 */
@Composable
private fun ContactDialogFields(number: String, scheme: ColorScheme, lastName: MutableState<String>, firstName: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Numéro : $number", color = scheme.onSurfaceVariant, fontSize = 13.sp)
        OutlinedTextField(
            value = lastNameOf(lastName),
            onValueChange = { onLastNameChange(lastName, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom") },
            singleLine = true
        )
        OutlinedTextField(
            value = firstNameOf(firstName),
            onValueChange = { onFirstNameChange(firstName, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Prénom") },
            singleLine = true
        )
        Text("Le contact sera créé directement dans le répertoire.", color = scheme.onSurfaceVariant, fontSize = 12.sp)
    }
}
private fun onLastNameChange(state: MutableState<String>, name: String) { setLastName(state, name) }
private fun onFirstNameChange(state: MutableState<String>, name: String) { setFirstName(state, name) }

@Composable
private fun CreateContactButton(lastName: MutableState<String>, firstName: MutableState<String>, context: Context, pendingName: MutableState<String>, number: String, dialogShown: MutableState<Boolean>, onRefreshContact: () -> Unit) {
    TextButton(onClick = { createContactFromDialog(context, number, lastName, firstName, pendingName, dialogShown, onRefreshContact) }) {
        Text("Créer")
    }
}
/**
 * Requires both names after trimming; success closes the dialog at once and does the directory
 * write off the main thread.
 */
private fun createContactFromDialog(context: Context, number: String, lastName: MutableState<String>, firstName: MutableState<String>, pendingName: MutableState<String>, dialogShown: MutableState<Boolean>, onRefreshContact: () -> Unit) {
    val first = firstNameOf(firstName).trim()
    val last = lastNameOf(lastName).trim()
    if (first.isNotBlank() && last.isNotBlank()) {
        // Last name first: with last name "B" and first name "A", fullName is "B A".
        val fullName = "$last $first"
        // Setting the pending name before the thread starts makes displayName non-null at once, so
        // booking becomes available immediately.
        setPendingName(pendingName, fullName)
        setContactDialogShown(dialogShown, false)
        // The worker thread uses the application context for storage and contact calls, while the
        // posted Toast and the activity start use the original context.
        val ctx = context.applicationContext
        Thread {
            // The outcome of createContact decides between clearing the pending entry and falling
            // back to the system editor.
            val ok = ContactHelper.createContact(ctx, fullName, number)
            if (ok) {
                PendingContactStore.remove(ctx, number)
                // The cache is cleared before the refresh is posted, so the rerun lookups in
                // CallScreen read the new contact.
                ContactHelper.clearCache()
                // The worker thread has no looper, so the header refresh and the Toast are posted
                // to the main thread.
                Handler(Looper.getMainLooper()).post {
                    onRefreshContact()
                    Toast.makeText(context, "Contact créé : $fullName", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Keep the identity and open the system contact editor instead
                PendingContactStore.put(ctx, number, fullName)
                Handler(Looper.getMainLooper()).post {
                    try {
                        val insertIntent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                            type = ContactsContract.Contacts.CONTENT_TYPE
                            putExtra(ContactsContract.Intents.Insert.NAME, fullName)
                            putExtra(ContactsContract.Intents.Insert.PHONE, number)
                            // NEW_TASK allows the editor to start even when context is not an
                            // Activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(insertIntent)
                    } catch (e: Exception) {
                        Toast.makeText(context, "Identité enregistrée · fiche à créer après l'appel", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    } else {
        // Blank input leaves the dialog open and the fields as typed.
        Toast.makeText(context, "Nom et prénom obligatoires", Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun CancelContactButton(dialogShown: MutableState<Boolean>) {
    TextButton(onClick = { cancelContactDialog(dialogShown) }) {
        Text("Annuler")
    }
}
/**
 * Closing the dialog also changes the wake-lock and soft-input effects' key, which triggers their
 * cleanup.
 */
private fun cancelContactDialog(state: MutableState<Boolean>) { setContactDialogShown(state, false) }

private fun isMuted(state: MutableState<Boolean>): Boolean { return state.value }
private fun setMuted(state: MutableState<Boolean>, on: Boolean) { state.value = on }
private fun isSpeakerOn(state: MutableState<Boolean>): Boolean { return state.value }
fun setSpeakerOn(state: MutableState<Boolean>, on: Boolean) { state.value = on }
fun isBluetoothOn(state: MutableState<Boolean>): Boolean { return state.value }
fun setBluetoothOn(state: MutableState<Boolean>, on: Boolean) { state.value = on }
fun isKeypadShown(state: MutableState<Boolean>): Boolean { return state.value }
fun setKeypadShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
private fun bookingTypeOf(state: MutableState<TemplateStore.AppointmentType?>): TemplateStore.AppointmentType? { return state.value }
fun setBookingType(state: MutableState<TemplateStore.AppointmentType?>, t: TemplateStore.AppointmentType?) { state.value = t }
private fun isServiceListShown(state: MutableState<Boolean>): Boolean { return state.value }
fun setServiceListShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }
fun dayOffsetOf(state: MutableIntState): Int { return state.intValue }
fun setDayOffset(state: MutableIntState, days: Int) { state.intValue = days }
private fun isDatePickerShown(state: MutableState<Boolean>): Boolean { return state.value }
fun setDatePickerShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

/**
 * Back closes the innermost open layer first: the date picker, then the appointment type, then the
 * service list. When none is open, it moves the task to the back instead of finishing the activity.
 */
private fun handleBack(context: Context, datePicker: MutableState<Boolean>, bookingType: MutableState<TemplateStore.AppointmentType?>, serviceList: MutableState<Boolean>) { if (isDatePickerShown(datePicker)) { setDatePickerShown(datePicker, false) } else if (bookingTypeOf(bookingType) != null) { setBookingType(bookingType, null) } else if (isServiceListShown(serviceList)) { setServiceListShown(serviceList, false) } else { (context as? Activity)?.moveTaskToBack(true) } }
/**
 * The state is flipped first, then the new value is passed to the service; if no service instance
 * exists, only the tile changes.
 */
private fun toggleMute(mute: MutableState<Boolean>) { setMuted(mute, !isMuted(mute)); FcsiInCallService.instance?.setMutedState(isMuted(mute)) }
/**
 * Turning the speaker on clears Bluetooth. Turning it off leaves Bluetooth as it is.
 */
private fun toggleSpeaker(speaker: MutableState<Boolean>, bluetooth: MutableState<Boolean>) { setSpeakerOn(speaker, !isSpeakerOn(speaker)); if (isSpeakerOn(speaker)) setBluetoothOn(bluetooth, false); FcsiInCallService.instance?.setSpeaker(isSpeakerOn(speaker)) }

// Enregistre le RDV choisi pendant l'appel et envoie la confirmation (abonnement requis).
private fun onBookClick(
    context: Context,
    name: String?,
    number: String,
    type: TemplateStore.AppointmentType,
    slotMillis: Long,
    selected: MutableState<TemplateStore.AppointmentType?>
) {
    // The license check comes first, so no booking or SMS happens without an active subscription.
    if (!LicenseManager.isPremiumActive(context)) {
        Toast.makeText(context, "Abonnement inactif : renouvelez pour créer des rendez-vous.", Toast.LENGTH_LONG).show()
        return
    }
    // The number stands in as the booking name when no name is given.
    val ok = Booking.book(context, name ?: number, number, type.name, type.durationMin, slotMillis)
    if (ok) {
        // RDV géré pendant l'appel.
        PhoneStateReceiver.rdvHandledDuringCall = true
        ConfirmationSender.send(
            context, number, Booking.confirmationSms(context, type.name, type.durationMin, slotMillis)
        )
        Toast.makeText(context, "Rendez-vous enregistré · confirmation envoyée", Toast.LENGTH_SHORT).show()
        // Clearing the selection returns the panel to the main service buttons.
        selected.value = null
    } else {
        // Any false result from Booking.book shows the configuration message.
        Toast.makeText(context, "Agenda de RDV non configuré (Paramètres).", Toast.LENGTH_LONG).show()
    }
}

/**
 * Ends the call through OngoingCall; the screen closes later, when the state change reaches
 * CallScreen's effect.
 */
private fun hangUp() {
    OngoingCall.hangup()
}

/**
 * The direction follows the current state value rather than re-reading storage, then the store and
 * the state are updated together.
 */
internal fun toggleBlock(context: Context, number: String, state: MutableState<Boolean>) {
    if (state.value) {
        TemplateStore.removeBlocked(context, number)
        state.value = false
        Toast.makeText(context, "Numéro débloqué", Toast.LENGTH_SHORT).show()
    } else {
        TemplateStore.addBlocked(context, number)
        state.value = true
        Toast.makeText(context, "Numéro bloqué : appels rejetés automatiquement", Toast.LENGTH_SHORT).show()
    }
}

// Convertit un epoch millis (minuit UTC du jour choisi) en décalage de jours depuis
// aujourd'hui (date locale), jamais négatif.
fun offsetFromToday(utcMillis: Long): Int {
    // The picker's UTC fields are reused as a local date: the year, month and day read in UTC are
    // set on a local calendar at midnight.
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.timeInMillis = utcMillis
    val picked = Calendar.getInstance()
    picked.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    picked.set(Calendar.MILLISECOND, 0)
    // Today's local midnight, so both ends of the difference are local midnights.
    val today = Calendar.getInstance()
    today.set(Calendar.HOUR_OF_DAY, 0)
    today.set(Calendar.MINUTE, 0)
    today.set(Calendar.SECOND, 0)
    today.set(Calendar.MILLISECOND, 0)
    // Arrondi : un changement d'heure rend certains jours plus courts ou plus longs que 24 h.
    return Math.round((picked.timeInMillis - today.timeInMillis) / 86_400_000.0).toInt().coerceAtLeast(0)
}

/**
 * Weekday abbreviation, day number and month abbreviation in French, with only the first character
 * uppercased.
 */
fun dayLabel(cal: Calendar): String =
    SimpleDateFormat("EEE d MMM", Locale.FRANCE).format(cal.time).replaceFirstChar { it.uppercase() }

/**
 * 24-hour clock with two-digit hour and minute.
 */
private fun hhmm(cal: Calendar): String =
    SimpleDateFormat("HH:mm", Locale.FRANCE).format(cal.time)

/**
 * Hours appear only from 3600 s: 65 gives m=1, s=5, "1:05"; 3725 gives h=1, m=2, s=5, "1:02:05".
 */
private fun formatDuration(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.FRANCE, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.FRANCE, "%d:%02d", m, s)
}

/**
 * Trims, turns newlines into spaces, and caps the result at 28 characters: text of exactly 28
 * characters is kept, while 40 characters become the first 27 (trailing spaces removed) plus "…".
 */
fun shortCallLabel(text: String): String {
    val flat = text.trim().replace("\n", " ")
    return if (flat.length > 28) flat.take(27).trimEnd() + "…" else flat
}
