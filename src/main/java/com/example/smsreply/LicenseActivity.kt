/*
 * Shows the license status screen and lets the user enter, save or clear a license key. The
 * activity only hosts the composable and closes itself when it calls back. The composable reads
 * the key and status from LicenseManager once and keys the status reads on a tick counter.
 * LicenseManager.refresh does its network check on a background thread and gives no callback, so
 * the screen bumps tick on delayed main-thread posts to read the stored status again after a check
 * may have finished.
 */
package com.example.smsreply

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.smsreply.ui.theme.SMSReplyTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hosts the LicenseScreen; finishing the screen closes the activity.
 */
class LicenseActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The dynamic-color flag is read once when the content is set, so a change to it shows
            // only when the activity is created again.
            SMSReplyTheme(dynamicColor = TemplateStore.isDynamicColorEnabled(this)) {
                LicenseScreen(onBack = { finish() })
            }
        }
    }

    companion object {
        /**
         * Starts the screen from the caller's context with no extras; the screen loads all its
         * state from LicenseManager itself.
         */
        fun open(context: Context) {
            context.startActivity(Intent(context, LicenseActivity::class.java))
        }
    }
}

@Composable
fun LicenseScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme

    // Loaded from storage only on first composition; later edits live only in this state until
    // "Enregistrer" stores them.
    var key by remember { mutableStateOf(LicenseManager.licenseKey(ctx)) }
    // Version counter: the status values below come from plain preference reads that Compose
    // cannot observe, so each increment forces all three remember(tick) blocks to read again.
    var tick by remember { mutableIntStateOf(0) }
    // 0 = inactif, 1 = abonnement, 2 = essai
    val kind = remember(tick) { LicenseManager.activeKind(ctx) }
    // Trial days round up and paid days round down. With 1.5 days left, the trial shows 2 and a
    // subscription shows 1.
    val days = remember(tick) {
        if (kind == 2) LicenseManager.trialDaysLeft(ctx)
        else LicenseManager.daysLeft(ctx)
    }
    // Raw stored expiry in milliseconds; 0 when no signed server response has been stored.
    val expires = remember(tick) { LicenseManager.expiresAt(ctx) }

    // À l'ouverture : démarre l'essai (si besoin) + vérifie la licence en ligne
    LaunchedEffect(Unit) {
        // Runs once, after the first composition has already read the status. On a very first
        // launch the first frame can show inactive until the 1200 ms tick reads the trial start
        // committed here.
        LicenseManager.startTrialIfNeeded(ctx)
        // Forced, so the 12 h interval is skipped. It returns at once when no key is stored.
        // Otherwise the request runs on its own thread with 8 s connect and read timeouts.
        LicenseManager.refresh(ctx, true)
        val handler = Handler(Looper.getMainLooper())
        // A result stored after the 2800 ms tick is shown only at the next change of tick.
        handler.postDelayed({ tick++ }, 1200)
        handler.postDelayed({ tick++ }, 2800)
    }

    Column(Modifier.fillMaxSize().background(cs.background)) {
        Column(
            Modifier.fillMaxWidth().background(cs.primary).statusBarsPadding().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Abonnement", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        }

        // weight(1f) gives the scrolling body all the height between the header and the back
        // button, so "Retour" stays at the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Statut
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = if (kind != 0) cs.primaryContainer else cs.errorContainer
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val title = when (kind) {
                        1 -> "●  ABONNEMENT ACTIF"
                        2 -> "●  ESSAI GRATUIT"
                        else -> "●  ABONNEMENT INACTIF"
                    }
                    Text(title, color = if (kind != 0) cs.onPrimaryContainer else cs.onErrorContainer,
                        fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    when (kind) {
                        1 -> {
                            Text("$days jour(s) restant(s)", color = cs.onPrimaryContainer)
                            // Guards against 0, which would format as the epoch. The date uses the
                            // device time zone.
                            if (expires > 0) {
                                val d = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(expires))
                                Text("échéance le $d", color = cs.onPrimaryContainer.copy(alpha = .8f), fontSize = 13.sp)
                            }
                        }
                        2 -> {
                            Text("$days jour(s) restant(s)", color = cs.onPrimaryContainer)
                            Text("Abonnez-vous pour continuer après l'essai.", color = cs.onPrimaryContainer.copy(alpha = .8f), fontSize = 13.sp)
                        }
                        else -> Text(
                            "Essai terminé. Les fonctions avancées (rendez-vous, SMS automatiques, journal) sont désactivées jusqu'à l'activation d'un abonnement.",
                            color = cs.onErrorContainer, fontSize = 13.sp
                        )
                    }
                }
            }

            // Bouton s'abonner (contact mail)
            Button(
                onClick = {
                    try {
                        // Any failure to start the mail app, such as no app handling mailto, is
                        // caught and ignored without a message.
                        ctx.startActivity(
                            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@vendor.example"))
                                .putExtra(Intent.EXTRA_SUBJECT, "Abonnement PrisiaCall")
                                .putExtra(Intent.EXTRA_TEXT, "Bonjour,\n\nJe souhaite m'abonner à PrisiaCall et recevoir ma clé de licence.\n\nMerci.")
                        )
                    } catch (_: Exception) {}
                },
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)
            ) { Text("S'abonner") }

            // Same silent catch when no browser can open the link.
            TextButton(onClick = {
                try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"))) } catch (_: Exception) {}
            }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("vendor.example", color = cs.primary)
            }

            // Saisie de la clé
            Text("Clé de licence", color = cs.onBackground, fontWeight = FontWeight.Medium)
            // Only updates local state; nothing is stored or checked while typing.
            OutlinedTextField(value = key, onValueChange = { key = it }, label = { Text("Clé") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Stores the trimmed key and forces a check, then reads the status again at 1.2,
                // 2.6 and 4.2 s. A blank key is stored, but refresh returns without a request, so
                // the shown status stays the same.
                Button(onClick = {
                    LicenseManager.setLicenseKey(ctx, key.trim())
                    LicenseManager.refresh(ctx, true)
                    Toast.makeText(ctx, "Vérification en cours…", Toast.LENGTH_SHORT).show()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({ tick++ }, 1200)
                    handler.postDelayed({ tick++ }, 2600)
                    handler.postDelayed({ tick++ }, 4200)
                }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Enregistrer") }
                // clear removes the key, the active flag, the expiry and the last-verified time.
                // It keeps the trial start and the roll-back guard, so a running trial still
                // shows. The commit is synchronous, so one tick re-reads the cleared state at
                // once.
                OutlinedButton(onClick = { LicenseManager.clear(ctx); key = ""; tick++ },
                    shape = RoundedCornerShape(12.dp)) { Text("Effacer") }
            }

            Text("La clé vous est fournie lors de votre abonnement. L'application vérifie sa validité en ligne ; tant que l'abonnement est actif, elle fonctionne aussi hors connexion.",
                color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }

        // Outside the scrolling body, so it stays reachable however long the content is.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 12.dp)) {
            Text("Retour")
        }
    }
}
