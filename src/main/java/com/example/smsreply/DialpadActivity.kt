/*
 * Activity that shows the DialpadTab composable full-screen and edge-to-edge, inside the app
 * theme, with dynamic colour read from TemplateStore. It may prefill the number from the launching
 * Intent.
 */
package com.example.smsreply

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import com.example.smsreply.ui.theme.SMSReplyTheme

/**
 * Écran du clavier d'appel. Le numéro à composer est prérempli depuis l'URI
 * `tel:` de l'Intent, s'il y en a une.
 */
class DialpadActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only a tel: URI gives a prefill: tel:0123 yields "0123". Any other scheme, or no data,
        // yields "".
        val prefill = if (intent?.data?.scheme == "tel") intent?.data?.schemeSpecificPart ?: "" else ""
        setContent {
            SMSReplyTheme(dynamicColor = TemplateStore.isDynamicColorEnabled(this)) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The typed number is passed to callNumber with this activity as the context.
                    DialpadTab(prefillNumber = prefill, onCall = { callNumber(this, it) })
                }
            }
        }
    }
}
