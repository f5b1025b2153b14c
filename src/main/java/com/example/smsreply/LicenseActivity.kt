package com.example.smsreply

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.example.smsreply.ui.theme.SMSReplyTheme

/**
 * Hosts the LicenseScreen; finishing the screen closes the activity.
 */
class LicenseActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The theme reads the stored dynamic-color choice once, when content is first set.
            SMSReplyTheme(dynamicColor = TemplateStore.isDynamicColorEnabled(this)) {
                LicenseScreen(onDone = { finish() })
            }
        }
    }

    companion object {
        fun open(context: Context) {
            // Starting from a non-activity context would need FLAG_ACTIVITY_NEW_TASK, which is not
            // added here.
            context.startActivity(Intent(context, LicenseActivity::class.java))
        }
    }
}
