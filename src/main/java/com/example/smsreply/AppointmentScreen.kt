/*
 * Shows a booking form for one patient and writes the chosen appointment to the appointment
 * calendar, with an optional confirmation SMS. Each time the service or the shown day changes,
 * Booking.availableSlots recomputes the free slots. The chosen slot is kept only as an instant and
 * is matched against the current list, so a slot that is not offered on the shown day counts as no
 * choice. save books through Booking.book, sends the confirmation text from
 * Booking.confirmationSms only when asked, and closes the screen only after a successful booking.
 */
package com.example.smsreply

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Saisie d'un rendez-vous : patient, numéro, prestation, jour et créneau libre, puis
 * enregistrement dans l'agenda de RDV, avec ou sans SMS de confirmation.
 */
@Composable
fun AppointmentScreen(
    phone: String,
    contactName: String,
    reason: String,
    initialStartTime: Long,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // Prestations principales d'abord, puis les autres types ; un nom n'apparaît qu'une fois.
    val types = remember {
        (TemplateStore.getMainServices(context) + TemplateStore.getAppointmentTypes(context))
            .distinctBy { it.name.lowercase(Locale.FRANCE) }
    }
    // This count is the capacity given to availableSlots. A slot is offered while fewer than this
    // many bookings in the appointment calendar overlap it.
    val cabines = remember { TemplateStore.getCabines(context) }
    var name by remember { mutableStateOf(contactName) }
    var number by remember { mutableStateOf(phone) }
    // The incoming reason selects the service with the same name, ignoring case. If no name
    // matches, the first entry of the merged list is used.
    var type by remember { mutableStateOf(types.firstOrNull { it.name.equals(reason, ignoreCase = true) } ?: types.first()) }
    var typeMenu by remember { mutableStateOf(false) }
    // Le jour affiché : celui de START_TIME s'il est fourni, sinon aujourd'hui.
    var dayMillis by remember {
        mutableLongStateOf(if (initialStartTime > 0) initialStartTime else System.currentTimeMillis())
    }
    // Créneau choisi, à la minute ; -1 = aucun.
    var slotMillis by remember { mutableLongStateOf(if (initialStartTime > 0) initialStartTime / 60_000L * 60_000L else -1L) }
    // The Calendar is rebuilt only when dayMillis changes, so the slot query below sees the same
    // day object across recompositions.
    val day = remember(dayMillis) { Calendar.getInstance().apply { timeInMillis = dayMillis } }
    // Recomputed only when the service or the day changes. A longer service can shrink the list,
    // because slots step by the service duration from opening time.
    val slots = remember(type, dayMillis) { Booking.availableSlots(context, day, type.durationMin, cabines) }
    // This is null when the stored instant is not among today's slots, which disables both save
    // buttons. The minute truncation of initialStartTime is what lets it match, since slots have
    // zero seconds: a start at 10:00:30.5 is stored as 10:00:00.000 and equals the 10:00 slot.
    val selected = slots.firstOrNull { it.timeInMillis == slotMillis }
    // Les clés yyyy-MM-dd se comparent comme des dates.
    val afterToday = TemplateStore.dateKey(day) > TemplateStore.dateKey(Calendar.getInstance())

    // Books the selected slot and, if sendSms is true, texts the confirmation. It does nothing
    // when no slot is selected.
    fun save(sendSms: Boolean) {
        val slot = selected ?: return
        // A blank name falls back to the number as typed, and the number is trimmed before it is
        // stored in the event.
        val ok = Booking.book(context, name.trim().ifBlank { number }, number.trim(), type.name, type.durationMin, slot.timeInMillis)
        // Every false result from Booking.book is reported as an unconfigured calendar, including
        // a failed insert.
        if (!ok) {
            Toast.makeText(context, "Agenda de RDV non configuré (Paramètres).", Toast.LENGTH_LONG).show()
            return
        }
        if (sendSms) {
            // The SMS goes out only after the booking succeeded, and its text describes the same
            // service, duration and instant that were booked.
            ConfirmationSender.send(
                context, number.trim(), Booking.confirmationSms(context, type.name, type.durationMin, slot.timeInMillis)
            )
            Toast.makeText(context, "Rendez-vous enregistré · confirmation envoyée", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Rendez-vous enregistré", Toast.LENGTH_SHORT).show()
        }
        // The screen closes only on success. After a failure it stays open with the same choices,
        // so the user can retry.
        onClose()
    }

    Surface(Modifier.fillMaxSize(), color = cs.background) {
        // The whole form scrolls, so a long slot list does not push the save buttons off screen.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(Modifier.height(72.dp)) { ComposableSingletonsAppointmentActivityKt.logoImage() }
            Text("Nouveau rendez-vous", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = cs.onBackground)
            OutlinedTextField(
                value = name, onValueChange = { name = it }, label = { Text("Nom du patient") },
                singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)
            )
            OutlinedTextField(
                value = number, onValueChange = { number = it },
                label = ComposableSingletonsAppointmentActivityKt.numberLabel,
                leadingIcon = ComposableSingletonsAppointmentActivityKt.callIcon,
                singleLine = true, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)
            )
            ComposableSingletonsAppointmentActivityKt.chooseTypeLabel()
            Box {
                OutlinedButton(
                    onClick = { typeMenu = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("${type.name} · ${type.durationMin} min") }
                DropdownMenu(expanded = typeMenu, onDismissRequest = { typeMenu = false }) {
                    for (t in types) {
                        DropdownMenuItem(
                            text = { Text("${t.name} (${t.durationMin} min)") },
                            onClick = { type = t; typeMenu = false }
                        )
                    }
                }
            }
            // The "<" button is disabled once the shown day is today, and the ">" button has no
            // upper limit.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Pas de retour avant aujourd'hui.
                OutlinedButton(
                    onClick = { dayMillis = shiftDay(dayMillis, -1) },
                    enabled = afterToday,
                    shape = RoundedCornerShape(12.dp)
                ) { Text("<") }
                // French day names are lowercase, so the first letter is capitalised, for example
                // "Lundi 3 mars".
                Text(
                    SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(day.time).replaceFirstChar { it.uppercase() },
                    modifier = Modifier.padding(top = 12.dp), fontWeight = FontWeight.Medium, color = cs.onBackground
                )
                OutlinedButton(
                    onClick = { dayMillis = shiftDay(dayMillis, 1) },
                    shape = RoundedCornerShape(12.dp)
                ) { Text(">") }
            }
            if (slots.isEmpty()) {
                Text("Aucun créneau disponible ce jour.", color = cs.onSurfaceVariant, fontSize = 13.sp)
            } else {
                // Slots are laid out three per row, so 7 slots make rows of 3, 3 and 1.
                for (row in slots.chunked(3)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (slot in row) {
                            val label = String.format(Locale.FRANCE, "%02d:%02d", slot.get(Calendar.HOUR_OF_DAY), slot.get(Calendar.MINUTE))
                            val millis = slot.timeInMillis
                            // The selected slot is drawn as a filled button and the others as
                            // outlined buttons. Both kinds set the same instant, so tapping the
                            // selected slot keeps it selected.
                            if (millis == slotMillis) {
                                Button(
                                    onClick = { slotMillis = millis },
                                    modifier = Modifier.weight(1f).height(46.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    contentPadding = PaddingValues(0.dp)
                                ) { Text(label) }
                            } else {
                                OutlinedButton(
                                    onClick = { slotMillis = millis },
                                    modifier = Modifier.weight(1f).height(46.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    contentPadding = PaddingValues(0.dp)
                                ) { Text(label) }
                            }
                        }
                        // A short last row gets spacers so every button keeps a third of the
                        // width. A single slot gets two spacers.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            // Sending the confirmation needs both a selected slot and a non-blank number.
            Button(
                onClick = { save(sendSms = true) },
                enabled = selected != null && number.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = ComposableSingletonsAppointmentActivityKt.sendButtonContent
            )
            // Saving without an SMS needs only a selected slot.
            OutlinedButton(
                onClick = { save(sendSms = false) },
                enabled = selected != null,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                content = ComposableSingletonsAppointmentActivityKt.saveOnlyButtonContent
            )
            // Closes without booking anything.
            TextButton(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsAppointmentActivityKt.cancelButtonContent
            )
        }
    }
}
