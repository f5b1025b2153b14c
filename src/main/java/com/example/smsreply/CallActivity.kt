package com.example.smsreply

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
import java.util.Calendar

/**
 * Reads the flag back after flipping it, so the mute reset and the service call both see the new
 * value. Turning Bluetooth on also clears mute. With no service instance, only the UI state
 * changes.
 */
private fun toggleBluetooth(s: MutableState<Boolean>, mute: MutableState<Boolean>) {
    setFlag77(s, readFlag76(s).not())
    if(readFlag76(s)) setFlag74(mute, false)
    FcsiInCallService.getInstance()?.setBluetooth(readFlag76(s))
}

private fun toggleFlag80(s: MutableState<Boolean>) = setFlag80(s, readFlag79(s).not())

/**
 * Only the first character is sent; an empty string throws.
 */
private fun sendDtmf(c: String) = OngoingCall.sendDtmf(c[0])

@Composable
private fun androidx.compose.foundation.layout.RowScope.dtmfKeyLabel(c: String) =
    Text(c, fontSize = 18.sp)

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
        // Clears any previous pending name so the sheet opens blank.
        Button(
            onClick = { setText43(pendingNom, ""); setText46(pendingPrenom, ""); setFlag36(openFicheContact, true) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Renseigner le nom") }
    }
}

/**
 * Choosing a type resets the day offset to today but, unlike pickAppointmentType, leaves the
 * picker open.
 */
private fun appointmentPick(t: TemplateStore.AppointmentType, apptType: MutableState<TemplateStore.AppointmentType?>, in_: MutableIntState) {
    setType87(apptType, t)
    setCount93(in_, 0)
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.appointmentTypeLabel(t: TemplateStore.AppointmentType) =
    Text(t.name, fontSize = 13.sp, maxLines = 1)

/** Ouvre le sélecteur de type de RDV. */
private fun showAppointmentPicker(s: MutableState<Boolean>) = setFlag90(s, true)

/** Ferme le sélecteur. */
private fun hideAppointmentPicker(s: MutableState<Boolean>) = setFlag90(s, false)

/** Choisit le type de RDV, ferme le sélecteur et remet le décalage de jours à zéro. */
private fun pickAppointmentType(t: TemplateStore.AppointmentType,
                                apptType: MutableState<TemplateStore.AppointmentType?>,
                                sheet: MutableState<Boolean>,
                                in_: MutableIntState) {
    setType87(apptType, t)
    setFlag90(sheet, false)
    setCount93(in_, 0)
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.appointmentTypeLabel2(
    t: TemplateStore.AppointmentType,
) = Text(t.name, fontSize = 13.sp, maxLines = 1)

/** Efface le type de RDV sélectionné. */
private fun clearAppointmentType(s: MutableState<TemplateStore.AppointmentType?>) =
    setType87(s, null)

/**
 * The day offset never goes below zero, so no day before today can be reached this way.
 */
private fun decrementDay(in_: MutableIntState) {
    if (readCount92(in_) > 0) setCount93(in_, readCount92(in_)-1)
}

/** Ouvre le calendrier (DatePickerDialog). */
private fun openDatePicker(s: MutableState<Boolean>) = setFlag96(s, true)

@Composable
private fun androidx.compose.foundation.layout.RowScope.dayLabelText(cal: Calendar) =
    Text(dayLabel(cal), fontSize = 14.sp, fontWeight = FontWeight.Medium)

/**
 * There is no upper bound on the offset.
 */
private fun incrementDay(in_: MutableIntState) = setCount93(in_, readCount92(in_)+1)

/** Ferme le calendrier. */
private fun closeDatePicker(s: MutableState<Boolean>) = setFlag96(s, false)

/**
 * With no date selected, the day offset is kept as it was, but the dialog closes either way.
 */
@Composable
private fun confirmDateButton(state: DatePickerState,
                              in_: MutableIntState,
                              s: MutableState<Boolean>) =
    TextButton(onClick = {
        state.selectedDateMillis?.let { setCount93(in_, offsetFromToday(it)) }
        setFlag96(s, false)
    }) { Text("OK") }

@Composable
private fun cancelDateButton(s: MutableState<Boolean>) = TextButton(onClick = { setFlag96(s, false) }) { Text("Annuler") }

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.datePickerContent(state: DatePickerState) =
    DatePicker(state = state)
