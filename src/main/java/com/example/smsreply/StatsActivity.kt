package com.example.smsreply

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import com.example.smsreply.ui.theme.SMSReplyTheme

class StatsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SMSReplyTheme(
                dynamicColor = TemplateStore.isDynamicColorEnabled(this)
            ) {
                // Remembering the lambda keyed on the activity keeps the same onBack instance
                // across recompositions, so StatsScreen does not see a new callback each time.
                val onBack = remember(this) { { finish() } }
                StatsScreen(onBack = onBack)
            }
        }
    }
}
