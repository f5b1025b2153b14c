/*
 * Builds the in-call Compose screen and the small helpers its controls call. CallActivity shows
 * CallScreen inside SMSReplyTheme and closes itself when CallScreen invokes onFinish. The helpers
 * own no state: each one reads or writes MutableState holders passed in by the caller, through
 * getter and setter functions. Picking an appointment type always resets the day offset to zero,
 * and the offset can then be stepped by one day or set from the date picker. The OK button reads
 * the same DatePickerState that datePickerContent shows.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.example.smsreply

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.smsreply.ui.theme.SMSReplyTheme
import java.util.Calendar

/** Écran d'appel, ouvert par FcsiInCallService ; affiché aussi sur l'écran verrouillé (manifeste). */
class CallActivity : ComponentActivity() {
    /**
     * The theme gets its dynamic-colour flag from TemplateStore, with this activity as context.
     * CallScreen's onFinish callback ends the activity through finish().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SMSReplyTheme(dynamicColor = TemplateStore.isDynamicColorEnabled(this)) {
                CallScreen(onFinish = { finish() })
            }
        }
    }
}

/**
 * Reads the flag back after flipping it, so the speaker reset and the service call both see the new
 * value. Turning Bluetooth on also clears the speaker. With no service instance, only the UI state
 * changes.
 */
fun toggleBluetooth(bluetooth: MutableState<Boolean>, speaker: MutableState<Boolean>) {
    setBluetoothOn(bluetooth, isBluetoothOn(bluetooth).not())
    if(isBluetoothOn(bluetooth)) setSpeakerOn(speaker, false)
    FcsiInCallService.instance?.setBluetooth(isBluetoothOn(bluetooth))
}

/**
 * Each call inverts the current value, so hidden becomes shown and shown becomes hidden.
 */
fun toggleKeypad(keypad: MutableState<Boolean>) = setKeypadShown(keypad, isKeypadShown(keypad).not())

/**
 * Only the first character of c is sent, so "12" sends just '1'. The caller must pass a non-empty
 * string, because c[0] on "" throws.
 */
fun sendDtmf(c: String) = OngoingCall.sendDtmf(c[0])

/**
 * The RowScope receiver means this is only called inside Row-style content, such as a button body.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.dtmfKeyLabel(c: String) =
    Text(c, fontSize = 18.sp)

/**
 * Shown when the caller has no identity for the number. The button clears the pending last and
 * first names before it opens the contact dialog, so the dialog never shows values typed earlier.
 */
@Composable
private fun unknownContactSection(
    scheme: ColorScheme,
    pendingNom: MutableState<String>,
    pendingPrenom: MutableState<String>,
    openFicheContact: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Contact inconnu. Renseignez l'identité pour pouvoir fixer le rendez-vous ; " +
                "la fiche sera proposée à la fin de l'appel.",
            color = scheme.onSurfaceVariant, fontSize = 13.sp,
        )
        Button(
            onClick = { setLastName(pendingNom, ""); setFirstName(pendingPrenom, ""); setContactDialogShown(openFicheContact, true) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Renseigner le nom") }
    }
}

/**
 * Sets the type and resets the offset to 0 (today) like pickAppointmentType, but leaves the picker
 * sheet as it is.
 */
private fun appointmentPick(t: TemplateStore.AppointmentType, apptType: MutableState<TemplateStore.AppointmentType?>, dayOffset: MutableIntState) {
    setBookingType(apptType, t)
    setDayOffset(dayOffset, 0)
}

/**
 * Uses maxLines = 1 so a long type name cannot make the row grow taller.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.appointmentTypeLabel(t: TemplateStore.AppointmentType) =
    Text(t.name, fontSize = 13.sp, maxLines = 1)

/** Ouvre le sélecteur de type de RDV. */
private fun showAppointmentPicker(picker: MutableState<Boolean>) = setServiceListShown(picker, true)

/** Ferme le sélecteur. */
private fun hideAppointmentPicker(picker: MutableState<Boolean>) = setServiceListShown(picker, false)

/** Choisit le type de RDV, ferme le sélecteur et remet le décalage de jours à zéro. */
private fun pickAppointmentType(t: TemplateStore.AppointmentType,
                                apptType: MutableState<TemplateStore.AppointmentType?>,
                                sheet: MutableState<Boolean>,
                                dayOffset: MutableIntState) {
    setBookingType(apptType, t)
    setServiceListShown(sheet, false)
    setDayOffset(dayOffset, 0)
}

/**
 * Renders the same text as appointmentTypeLabel.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.appointmentTypeLabel2(
    t: TemplateStore.AppointmentType,
) = Text(t.name, fontSize = 13.sp, maxLines = 1)

/** Efface le type de RDV sélectionné. */
private fun clearAppointmentType(apptType: MutableState<TemplateStore.AppointmentType?>) =
    setBookingType(apptType, null)

/**
 * The offset has a floor of zero: 3 becomes 2, and 0 stays 0, so the chosen day never falls before
 * today.
 */
private fun decrementDay(dayOffset: MutableIntState) {
    if (dayOffsetOf(dayOffset) > 0) setDayOffset(dayOffset, dayOffsetOf(dayOffset)-1)
}

/** Ouvre le calendrier (DatePickerDialog). */
private fun openDatePicker(picker: MutableState<Boolean>) = setDatePickerShown(picker, true)

@Composable
internal fun androidx.compose.foundation.layout.RowScope.dayLabelText(cal: Calendar) =
    Text(dayLabel(cal), fontSize = 14.sp, fontWeight = FontWeight.Medium)

/**
 * Has no upper bound, so repeated taps keep moving the day forward.
 */
private fun incrementDay(dayOffset: MutableIntState) = setDayOffset(dayOffset, dayOffsetOf(dayOffset)+1)

/** Ferme le calendrier. */
private fun closeDatePicker(picker: MutableState<Boolean>) = setDatePickerShown(picker, false)

/**
 * When no date is selected, selectedDateMillis is null and the offset stays as it was. The dialog
 * closes in both cases. A selected date is turned into a day offset by offsetFromToday.
 */
@Composable
private fun confirmDateButton(state: DatePickerState,
                              dayOffset: MutableIntState,
                              picker: MutableState<Boolean>) =
    TextButton(onClick = {
        state.selectedDateMillis?.let { setDayOffset(dayOffset, offsetFromToday(it)) }
        setDatePickerShown(picker, false)
    }) { Text("OK") }

/**
 * Closes the dialog and leaves the day offset unchanged.
 */
@Composable
private fun cancelDateButton(picker: MutableState<Boolean>) = TextButton(onClick = { setDatePickerShown(picker, false) }) { Text("Annuler") }

/**
 * The caller must pass this the same DatePickerState it gives confirmDateButton, or OK will not
 * see the user's choice.
 */
@Composable
private fun androidx.compose.foundation.layout.ColumnScope.datePickerContent(state: DatePickerState) =
    DatePicker(state = state)
