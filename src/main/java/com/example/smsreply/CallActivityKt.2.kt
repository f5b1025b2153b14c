package com.example.smsreply

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Panneau affiché pendant un appel en cours : tuiles muet / haut-parleur / Bluetooth /
 * clavier, clavier numérique, prise de rendez-vous et blocage du numéro.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.ActiveContent(scheme: ColorScheme, number: String, contactName: String?, onRefreshContact: () -> Unit) {
    val context = LocalContext.current
    var dialogVisible by remember { mutableStateOf(false) }
    // Keyed on dialogVisible, so each change first disposes the previous effect, restoring the
    // mode it read, and then runs again. ADJUST_RESIZE is applied only while the dialog is shown.
    DisposableEffect(dialogVisible) {
        // Pendant la saisie du contact, le clavier redimensionne la fenêtre.
        val window = (context as? Activity)?.window
        // Read before any change so onDispose can put it back. It is null when the context is not
        // an Activity, and then nothing is set or restored.
        val previousMode = window?.attributes?.softInputMode
        if (dialogVisible) window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        onDispose { if (previousMode != null) window?.setSoftInputMode(previousMode) }
    }

    // --- Dialog contact ---
    var firstName by remember(number) { mutableStateOf("") }
    var lastName by remember(number) { mutableStateOf("") }
    // Keyed on number, so another number resets the name fields and reloads any pending name for
    // that number.
    var pendingName by remember(number) { mutableStateOf(PendingContactStore.get(context, number) ?: "") }
    // Nom connu : celui du contact, sinon celui en attente d'enregistrement.
    val displayName = contactName ?: pendingName.takeIf { it.isNotBlank() }
    if (dialogVisible) {
        AlertDialog(
            onDismissRequest = { dialogVisible = false },
            confirmButton = {
                TextButton(onClick = {
                    val fullName = listOf(firstName, lastName).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
                    if (fullName.isNotEmpty()) {
                        PendingContactStore.save(context, number, fullName)
                        pendingName = fullName
                    }
                    dialogVisible = false
                }) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { dialogVisible = false }) { Text("Annuler") }
            },
            title = { Text("Nouveau contact") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(number, color = scheme.onSurfaceVariant, fontSize = 13.sp)
                    OutlinedTextField(value = firstName, onValueChange = { firstName = it }, label = { Text("Prénom") }, singleLine = true)
                    OutlinedTextField(value = lastName, onValueChange = { lastName = it }, label = { Text("Nom") }, singleLine = true)
                }
            },
        )
    }

    var muteState by remember { mutableStateOf(false) }
    var speakerState by remember { mutableStateOf(false) }
    var bluetoothState by remember { mutableStateOf(false) }
    var keypadState by remember { mutableStateOf(false) }
    // Services « principaux » affichés en boutons de prise de rendez-vous.
    val mainServices = remember { TemplateStore.getMainServices(context) }
    // Tous les types de prestation, triés par nom.
    val allAppointmentTypes = remember { TemplateStore.getAppointmentTypes(context).sortedWith { a, b -> a.name.lowercase(Locale.FRANCE).compareTo(b.name.lowercase(Locale.FRANCE)) } }
    val cabines = remember { TemplateStore.getCabines(context) }
    // Prestation choisie pour la réservation ; null = aucune.
    var bookingType by remember { mutableStateOf<TemplateStore.AppointmentType?>(null) }
    // Liste complète des prestations, masquée par défaut.
    var showTattooList by remember { mutableStateOf(false) }
    // Défilement des jours : 0 = aujourd'hui.
    var dayOffset by remember { mutableIntStateOf(0) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Back closes the innermost open layer first: date picker, then selected service, then full
    // list. Only when none is open does it send the task to the background, leaving the activity
    // alive.
    BackHandler {
        when {
            showDatePicker -> showDatePicker = false
            bookingType != null -> bookingType = null
            showTattooList -> showTattooList = false
            else -> (context as? Activity)?.moveTaskToBack(true)
        }
    }

    // weight(1f) takes the height left in the parent column, so the content scrolls while the
    // hang-up row below stays on screen.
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
            ToggleTile(
                label = "Muet",
                checked = muteState,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_mic_off,
                onClick = { muteState = !muteState },
            )
            ToggleTile(
                label = "Haut-parleur",
                checked = speakerState,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_volume_up,
                onClick = {
                    speakerState = !speakerState
                    if (speakerState) bluetoothState = false
                },
            )
            ToggleTile(
                label = "Bluetooth",
                checked = bluetoothState,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_bluetooth,
                onClick = {
                    bluetoothState = !bluetoothState
                    if (bluetoothState) speakerState = false
                },
            )
            ToggleTile(
                label = "Clavier",
                checked = keypadState,
                modifier = Modifier.weight(1f),
                iconRes = R.drawable.ic_dialpad,
                onClick = { keypadState = !keypadState },
            )
        }

        if (keypadState) {
            // Each key sends its own character, including "*" and "#", to CallManager.playDtmf.
            for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("*", "0", "#"))) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (digit in row) {
                        OutlinedButton(
                            onClick = { CallManager.playDtmf(digit) },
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

        if (displayName != null && number.isNotBlank()) {
            val selected = bookingType
            if (selected == null && !showTattooList) {
                // Deux services principaux + accès à la liste complète.
                Text("Créer un rendez-vous", color = scheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shows at most two main services. With fewer, the "Autre prestation" button
                    // takes the remaining width.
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
                        // With an odd count, the last row holds one item, and the spacer keeps
                        // that button at half width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            } else {
            if (selected != null) {
            // Créneaux libres du jour choisi pour la prestation sélectionnée.
            val type = selected
            // The current time moved by dayOffset days, so it keeps today's time of day. It is
            // remembered per offset, so the shown date stays fixed across recompositions.
            val day = remember(dayOffset) { Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) } }
            // Recomputed only when the service or the day changes, not on every recomposition.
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
                // Disabled on today, so the offset never goes below 0. Moving forward has no
                // limit.
                OutlinedButton(onClick = { dayOffset-- }, enabled = dayOffset > 0, shape = RoundedCornerShape(12.dp)) { Text("<") }
                TextButton(onClick = { showDatePicker = true }) {
                    Text(day.time.toString())
                }
                OutlinedButton(onClick = { dayOffset++ }, shape = RoundedCornerShape(12.dp)) { Text(">") }
            }
            if (showDatePicker) {
                // The initial selection is the chosen day's current instant, not a midnight.
                val datePickerState = rememberDatePickerState(initialSelectedDateMillis = day.timeInMillis)
                DatePickerDialog(
                    onDismissRequest = { showDatePicker = false },
                    confirmButton = {
                        TextButton(onClick = {
                            // Le sélecteur renvoie minuit UTC : écart en jours depuis aujourd'hui.
                            datePickerState.selectedDateMillis?.let { millis ->
                                val now = Calendar.getInstance()
                                // Today's local calendar date is rebuilt at UTC midnight so it
                                // lines up with the picker's value. clear() drops the current time
                                // of day, so only year, month and day count.
                                val todayUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                                    clear()
                                    set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                                }
                                // Both values are UTC midnights, so the difference is a whole
                                // number of days. Picking the day after tomorrow gives 172_800_000
                                // / 86_400_000 = 2. Past dates give a negative offset, which is
                                // clamped to 0, the same floor the "<" button keeps.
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
                // Three slots per row. For example, 7 slots make rows of 3, 3 and 1.
                for (row in slots.chunked(3)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (slot in row) {
                            // Captured as a Long so the click books the exact instant shown on the
                            // button.
                            val slotMillis = slot.timeInMillis
                            Button(
                                onClick = { Booking.bookSlot(context, displayName, number, type, slotMillis); bookingType = null },
                                modifier = Modifier.weight(1f).height(46.dp),
                                shape = RoundedCornerShape(12.dp),
                                contentPadding = PaddingValues(0.dp),
                            ) { Text(String.format(Locale.FRANCE, "%02d:%02d", slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE))) }
                        }
                        // Pads a short last row, for example two spacers after a single slot, so
                        // every button keeps a third of the width.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            } // if (selected != null)
            }
        } else {
            Text("Créer un rendez-vous", color = scheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = scheme.surfaceVariant,
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Enregistrez le contact pour prendre un rendez-vous.", color = scheme.onSurfaceVariant, fontSize = 13.sp)
                    // The fields are emptied each time the dialog opens, so earlier typing is not
                    // kept.
                    TextButton(onClick = { firstName = ""; lastName = ""; dialogVisible = true }) { Text("Ajouter le contact") }
                }
            }
        }

        // --- Blocage (discret, en bas) ---
        if (number.isNotBlank()) {
            HorizontalDivider(color = scheme.outlineVariant)
            // The store is read once per number. blocked is a local copy updated on click, so the
            // label switches without reading the store again.
            val isBlocked = remember(number) { TemplateStore.isBlocked(context, number) }
            var blocked by remember(number) { mutableStateOf(isBlocked) }
            TextButton(
                onClick = {
                    if (blocked) {
                        TemplateStore.unblock(context, number); blocked = false; toast(context, R.string.call_unblocked)
                    } else {
                        TemplateStore.block(context, number); blocked = true; toast(context, R.string.call_blocked)
                    }
                },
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

    // Placed outside the scrolling column so it stays at the bottom. navigationBarsPadding keeps
    // it above the navigation bar.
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
                onClick = { CallManager.hangUp() },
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
            // Without an icon the tile is an empty coloured surface, and the label below is still
            // shown.
            if (iconRes != null) {
                Icon(
                    painterResource(iconRes),
                    contentDescription = label,
                    tint = if (checked) scheme.onPrimary else scheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxSize().padding(16.dp)
                )
            }
        }
    // One line only, so long labels are cut with an ellipsis and the four tiles stay aligned.
    Text(label, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = scheme.onSurfaceVariant)
    }
}
