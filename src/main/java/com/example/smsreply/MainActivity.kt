/*
 * Sets up the app's entry screen. Each time it is created, it shows a toast if a stored crash log
 * is returned, reschedules reminders, and starts a background thread that syncs calls and SMS. It
 * then reads the launch intent to choose the starting tab and any number to dial. Finally it
 * passes these to MainScreen inside a theme whose dynamic-colour flag is Compose state, saved
 * through TemplateStore when toggled.
 */
package com.example.smsreply

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.example.smsreply.ui.theme.SMSReplyTheme

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Afficher et vider un éventuel rapport de crash précédent
        if (FcsiApp.consumeCrashLog(this) != null) {
            Toast.makeText(this, "Rapport du crash précédent copié dans le presse-papiers", Toast.LENGTH_LONG).show()
        }

        // S'assurer que les rappels sont planifiés.
        ReminderScheduler.reschedule(this)

        // Synchroniser les appels et SMS système en arrière-plan
        val appCtx = applicationContext
        // Runs off the main thread, and the three syncs run one after another in this order; using
        // the application context keeps the thread from holding the activity.
        Thread {
            CallSyncHelper.sync(appCtx)
            SmsSyncHelper.sync(appCtx)
            SmsSyncHelper.syncCaptured(appCtx)
        }.start()

        // Déterminer l'onglet de départ depuis l'intent
        val isOpenDialpad = intent?.action == "com.example.smsreply.OPEN_DIALPAD"
        val isTelUri = intent?.data?.scheme == "tel"
        val startTab = when {
            // Either the dialpad action or a tel: URI opens tab 3; any other launch opens tab 0.
            isOpenDialpad || isTelUri -> 3
            else -> 0
        }
        // For tel:0612345678 this yields 0612345678; a dialpad action without a tel: URI gets an
        // empty string.
        val initDial = if (isTelUri) intent?.data?.schemeSpecificPart ?: "" else ""

        setContent {
            var dynamicColor by remember {
                mutableStateOf(TemplateStore.isDynamicColorEnabled(this@MainActivity))
            }
            SMSReplyTheme(dynamicColor = dynamicColor) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainScreen(
                        dynamicColor,
                        { enabled ->
                            dynamicColor = enabled
                            TemplateStore.setDynamicColorEnabled(this@MainActivity, enabled)
                        },
                        startTab,
                        initDial
                    )
                }
            }
        }
    }
}
