package com.example.smsreply

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// Enregistre le RDV choisi pendant l'appel et envoie la confirmation (abonnement requis).
private fun onBookClick(
    context: Context,
    name: String?,
    number: String,
    type: TemplateStore.AppointmentType,
    slotMillis: Long,
    selected: MutableState<TemplateStore.AppointmentType?>
) {
    // Without an active subscription, nothing is booked and no SMS is sent.
    if (!LicenseManager.isPremiumActive(context)) {
        Toast.makeText(context, "Abonnement inactif : renouvelez pour créer des rendez-vous.", Toast.LENGTH_LONG).show()
        return
    }
    // With no contact name, the number is used as the booking name.
    val ok = Booking.book(context, name ?: number, number, type.name, type.durationMin, slotMillis)
    if (ok) {
        // RDV géré pendant l'appel.
        PhoneStateReceiver.setRdvHandledDuringCall(true)
        // The confirmation goes out only after a successful booking.
        ConfirmationSender.send(
            context, number, Booking.confirmationSms(context, type.name, type.durationMin, slotMillis)
        )
        Toast.makeText(context, "Rendez-vous enregistré · confirmation envoyée", Toast.LENGTH_SHORT).show()
        // Clearing the choice happens only on success. After a failure the type stays selected so
        // the user can retry.
        selected.value = null
    } else {
        // Every false result from Booking.book is reported as an unconfigured calendar.
        Toast.makeText(context, "Agenda de RDV non configuré (Paramètres).", Toast.LENGTH_LONG).show()
    }
}

private fun hangUp() {
    OngoingCall.hangup()
}

internal fun toggleBlock(context: android.content.Context, number: String, state: androidx.compose.runtime.MutableState<Boolean>) {
    // The store is updated before the state, so the UI shows the stored block status.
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
private fun offsetFromToday(utcMillis: Long): Int {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    utc.timeInMillis = utcMillis
    val picked = Calendar.getInstance()
    // The date picker gives midnight UTC, so the year, month and day are read in UTC and rebuilt
    // at local midnight. Reading them in the local zone would give the day before wherever the
    // offset is negative.
    picked.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
    picked.set(Calendar.MILLISECOND, 0)
    val today = Calendar.getInstance()
    today.set(Calendar.HOUR_OF_DAY, 0)
    today.set(Calendar.MINUTE, 0)
    today.set(Calendar.SECOND, 0)
    today.set(Calendar.MILLISECOND, 0)
    // Arrondi : un changement d'heure rend certains jours plus courts ou plus longs que 24 h.
    return Math.round((picked.timeInMillis - today.timeInMillis) / 86_400_000.0).toInt().coerceAtLeast(0)
}

/**
 * French day names are lowercase, so the first letter is capitalised.
 */
private fun dayLabel(cal: Calendar): String =
    SimpleDateFormat("EEE d MMM", Locale.FRANCE).format(cal.time).replaceFirstChar { it.uppercase() }

private fun hhmm(cal: Calendar): String =
    SimpleDateFormat("HH:mm", Locale.FRANCE).format(cal.time)

// Tuile bascule : couleurs primaires quand active, icône facultative au-dessus du libellé.
@Composable
private fun ToggleTile(
    label: String,
    active: Boolean,
    modifier: Modifier,
    iconRes: Int? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = modifier.height(58.dp),
        shape = RoundedCornerShape(14.dp),
        color = if (active) colors.primary else colors.surfaceVariant,
        contentColor = if (active) colors.onPrimary else colors.onSurfaceVariant,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (iconRes != null) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = label,
                    modifier = Modifier.size(20.dp)
                )
                // The spacer is added only with an icon, so a text-only tile stays centred.
                Spacer(Modifier.height(2.dp))
            }
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

/**
 * Hours are shown only when nonzero: 3725 s gives "1:02:05" and 125 s gives "2:05".
 */
private fun formatDuration(seconds: Long): String {
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.FRANCE, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.FRANCE, "%d:%02d", m, s)
}

private fun shortCallLabel(text: String): String {
    val flat = text.trim().replace("\n", " ")
    // Anything over 28 characters is cut to 27 plus "…", so the result is at most 28 characters.
    return if (flat.length > 28) flat.take(27).trimEnd() + "…" else flat
}
