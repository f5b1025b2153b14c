package com.example.smsreply

import android.content.Context
import android.telecom.Call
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

@Composable
fun CallScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    val scheme  = MaterialTheme.colorScheme

    val callState   = OngoingCall.state
    val number      = OngoingCall.number()
    // Le compteur de version permet de ré-exécuter le lookup du contact
    val lookupVer   = remember { mutableIntStateOf(0) }
    // Keyed on lookupVer as well as number, so bumping it through onRefresh re-runs the contact
    // query without a number change.
    val contactName = remember(number, lookupVer.intValue) { ContactHelper.getContactName(context, number) }
    val photoUri    = remember(number, lookupVer.intValue) { ContactHelper.getContactPhotoUri(context, number) }
    // Keyed on number only; a refresh does not re-check WhatsApp.
    val hasWhatsApp = remember(number) { WhatsappHelper.hasWhatsApp(context, number) }
    // Read once for this screen and limited to the first three templates.
    val templates   = remember { TemplateStore.getTemplates(context).take(3) }

    // Appel terminé → annuler la notif et fermer la Activity
    LaunchedEffect(callState) {
        // Both closing states end the screen, so it does not wait for the final DISCONNECTED.
        if (callState == Call.STATE_DISCONNECTED || callState == Call.STATE_DISCONNECTING) {
            NotificationHelper.cancel(context)
            onFinish()
        }
    }

    // Chrono côté app : on se cale sur Call.Details.connectTimeMillis, sinon on
    // incrémente d'une seconde à chaque tour.
    val elapsed = remember { mutableLongStateOf(0L) }
    // Keyed on callState, so any state change cancels this loop. elapsed survives because it is
    // remembered, which lets a hold-then-resume continue from the last count in the fallback path.
    LaunchedEffect(callState) {
        // Outside STATE_ACTIVE the counter stops and keeps its last value.
        if (callState != Call.STATE_ACTIVE) return@LaunchedEffect
        while (true) {
            val connectMs = OngoingCall.call?.details?.connectTimeMillis ?: 0L
            // Seconds since connect come from the platform clock when it is set. For example,
            // connectTimeMillis 90 500 ms before now gives 90. When it is zero or missing, the
            // stored value gains one per tick instead.
            val secs = if (connectMs > 0) (System.currentTimeMillis() - connectMs) / 1000L
                       else (elapsed.longValue + 1L)
            elapsed.longValue = secs
            delay(1000)
        }
    }
    val durationSeconds = elapsed.longValue

    // States not listed, such as disconnected ones, show an empty label.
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
                openContact(context, number, contactName)
            }
            ContactAvatar(
                name     = contactName,
                photoUri = photoUri,
                size     = 96.dp,
                onClick  = onPhotoTap
            )
            Spacer(Modifier.height(14.dp))
            // A null contact name falls back to "Inconnu".
            Text(text = contactName ?: "Inconnu", color = Color.White,
                 fontSize = 24.sp, fontWeight = FontWeight.Medium)
            Text(text = number, color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            Text(text = stateLabel, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            // Bouton WhatsApp : visible uniquement si le numéro a WhatsApp
            if (hasWhatsApp) {
                Spacer(Modifier.height(10.dp))
                Surface(
                    onClick      = { openWhatsApp(context, number) },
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
            // Quick replies are offered only while ringing. Every other state shows the in-call
            // content.
            IncomingContent(
                scope         = this@Column,
                scheme        = scheme,
                templates     = templates,
                onSendReply   = { tmpl -> sendReply(context, number, onFinish, tmpl) },
                onAccept      = { acceptCall() },
                onReject      = { rejectCall() }
            )
        } else {
            ActiveContent(
                scope       = this@Column,
                scheme      = scheme,
                number      = number,
                contactName = contactName,
                onRefresh   = { lookupVer.intValue++ }
            )
        }
    }
}
