/*
 * Shows a dimmed overlay card after a call, offering to call back, send an SMS, open WhatsApp,
 * book an appointment or create a contact for the number given in the launching intent.
 * PostCallActivity reads the number and name extras, ends at once when the number is blank, and
 * otherwise hosts PostCallPopup with finish() as its dismiss callback. PostCallPopup reads its
 * settings and any name stored for the number, checks WhatsApp on a background thread, and runs a
 * countdown that dismisses it. Each action also dismisses it after acting, and PostCallAction
 * draws every button as an equal-width tinted tile.
 */
package com.example.smsreply

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.smsreply.ui.theme.SMSReplyTheme
import kotlinx.coroutines.delay

class PostCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val number = intent.getStringExtra("PHONE_NUMBER") ?: ""
        val name = intent.getStringExtra("CONTACT_NAME")

        // A blank or missing number finishes the activity before any content is set, so the popup
        // never appears without a number to act on.
        if (number.isBlank()) {
            finish()
            return
        }

        setContent {
            SMSReplyTheme(dynamicColor = TemplateStore.isDynamicColorEnabled(this)) {
                PostCallPopup(
                    number = number,
                    contactName = name,
                    onDismiss = { finish() }
                )
            }
        }
    }
}

/**
 * Fenêtre post-appel : rappeler, SMS, WhatsApp (si le numéro l'a), RDV et création du contact
 * (numéro inconnu). Elle se ferme seule après TemplateStore.getPostCallSeconds ; chaque action la
 * ferme aussi.
 */
@Composable
fun PostCallPopup(number: String, contactName: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // remember without keys reads these settings only on first composition, so a change made while
    // the popup is open is not picked up.
    val iconsOnly = remember { TemplateStore.isPostCallIconsOnly(context) }
    val remaining = remember { mutableStateOf(TemplateStore.getPostCallSeconds(context)) }
    // Nom mis de côté pendant l'appel pour un numéro inconnu.
    val pendingName = remember { PendingContactStore.get(context, number) }
    val hasWhatsApp = remember { mutableStateOf(false) }

    // The lookup runs on a plain thread with the application context so composition is not
    // blocked. Until it returns, hasWhatsApp stays false and the WhatsApp button stays disabled.
    LaunchedEffect(number) {
        val appCtx = context.applicationContext
        Thread {
            hasWhatsApp.value = WhatsappHelper.hasWhatsApp(appCtx, number)
        }.start()
    }
    // Counts down once per second. With 3 seconds the label shows 3, 2, 1, 0 and onDismiss runs
    // about 3 s after opening. A value of 0 or less skips the loop and closes immediately. The
    // effect is cancelled if the popup leaves composition first.
    LaunchedEffect(Unit) {
        while (remaining.value > 0) {
            delay(1000)
            remaining.value--
        }
        onDismiss()
    }

    // A blank intent name falls back to the name stored during the call. If both are missing, the
    // header shows "Numéro inconnu".
    val name = contactName?.takeIf { it.isNotBlank() } ?: pendingName

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cs.surface)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(40.dp)) { ComposableSingletons_PostCallActivityKt.logoImage() }
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(name ?: "Numéro inconnu", color = cs.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                        Text(number, color = cs.onSurfaceVariant, fontSize = 14.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                // IntrinsicSize.Min, combined with fillMaxHeight in PostCallAction, makes every
                // button as tall as the tallest one, for example when a label wraps to two lines.
                Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every action calls onDismiss after its work, so the activity finishes
                    // whether the action succeeded or not.
                    PostCallAction("Appeler", ComposableSingletons_PostCallActivityKt.callIcon, iconsOnly, true) {
                        callNumber(context, number); onDismiss()
                    }
                    PostCallAction("SMS", ComposableSingletons_PostCallActivityKt.smsIcon, iconsOnly, true) {
                        try {
                            // SENDTO with an smsto: URI opens a composer addressed to the number.
                            // If no app handles it, startActivity throws and a toast is shown
                            // instead.
                            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (e: Exception) {
                            Toast.makeText(context, "Aucune application SMS", Toast.LENGTH_SHORT).show()
                        }
                        onDismiss()
                    }
                    PostCallAction("WhatsApp", ComposableSingletons_PostCallActivityKt.whatsAppIcon, iconsOnly, hasWhatsApp.value) {
                        WhatsappHelper.openChat(context, number); onDismiss()
                    }
                    PostCallAction("RDV", ComposableSingletons_PostCallActivityKt.appointmentIcon, iconsOnly, true) {
                        // Passes the resolved name, which may be the stored pending name or null,
                        // so the appointment screen gets the same name shown in the header.
                        context.startActivity(Intent(context, AppointmentActivity::class.java).apply {
                            putExtra("PHONE_NUMBER", number)
                            putExtra("CONTACT_NAME", name)
                        })
                        onDismiss()
                    }
                    // Enabled only when the intent brought no contact name. A pending name alone
                    // does not disable it, because it is not yet a saved contact.
                    PostCallAction("Créer contact", ComposableSingletons_PostCallActivityKt.createContactIcon, iconsOnly, contactName.isNullOrBlank()) {
                        // The stored name is removed only after createContact succeeds, so a
                        // failed attempt keeps it for a later try. Without a stored name,
                        // ContactHelper.openContact handles the number instead.
                        if (pendingName != null) {
                            // Le nom saisi pendant l'appel suffit : le contact est créé directement.
                            if (ContactHelper.createContact(context, pendingName, number)) {
                                PendingContactStore.remove(context, number)
                                Toast.makeText(context, "Contact créé", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "Création du contact impossible", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            ContactHelper.openContact(context, number)
                        }
                        onDismiss()
                    }
                }
                // The manual close uses the same onDismiss as the timer, and its label reflects
                // the remaining seconds on each tick.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("Fermer (${remaining.value} s)")
                }
            }
        }
    }
}

/** Action de la fenêtre : icône teintée, libellé dessous sauf en mode « icônes seules ». */
@Composable
private fun RowScope.PostCallAction(
    label: String,
    icon: @Composable (Color) -> Unit,
    iconsOnly: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // Disabled actions draw icon and label in onSurface at 38% alpha on surfaceVariant; enabled
    // ones use the primaryContainer pair.
    val tint = if (enabled) cs.onPrimaryContainer else cs.onSurface.copy(alpha = 0.38f)
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (enabled) cs.primaryContainer else cs.surfaceVariant
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp, horizontal = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon receives the same tint as the label, so both dim together when the action
            // is disabled.
            icon(tint)
            if (!iconsOnly) {
                Spacer(Modifier.height(4.dp))
                Text(label, color = tint, fontSize = 11.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
