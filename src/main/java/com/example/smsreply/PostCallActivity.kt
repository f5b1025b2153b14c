package com.example.smsreply

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.smsreply.ui.theme.SMSReplyTheme

class PostCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Both extras are set by PhoneStateReceiver. The name may be null when no contact matched.
        val number = intent.getStringExtra("PHONE_NUMBER") ?: ""
        val name = intent.getStringExtra("CONTACT_NAME")

        // With no number the popup has nothing to act on, so the activity closes at once and shows
        // no UI.
        if (number.isBlank()) {
            finish()
            return
        }

        setContent {
            val isDynamic = TemplateStore.isDynamicColorEnabled(this)
            SMSReplyTheme(dynamicColor = isDynamic) {
                PostCallPopup(
                    number = number,
                    contactName = name,
                    onDismiss = { finish() }
                )
            }
        }
    }
}
