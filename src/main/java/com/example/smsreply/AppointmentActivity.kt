package com.example.smsreply

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.smsreply.ui.theme.SMSReplyTheme

/**
 * Planification d'un rendez-vous pour un numéro entrant.
 * Reçoit les infos via les extras de l'Intent.
 */
class AppointmentActivity : ComponentActivity() {

    /**
     * Nothing is shown when no active premium licence is found: the activity only toasts and
     * closes before any UI or cancellation happens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // La prise de rendez-vous nécessite un abonnement actif.
        if (!LicenseManager.isPremiumActive(this)) {
            Toast.makeText(this, "Abonnement inactif : la prise de rendez-vous est désactivée.",
                Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Affiche l'activité par-dessus l'écran de verrouillage et allume l'écran
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // Runs before the screen is built, so the appointment proposal notification is cleared
        // whenever this activity opens with an active licence.
        NotificationHelper.cancelAppointmentProposal(this)

        val phone = intent.getStringExtra("PHONE_NUMBER") ?: ""
        val contactName = intent.getStringExtra("CONTACT_NAME") ?: ""
        val reason = intent.getStringExtra("APPOINTMENT_TYPE") ?: "Kinésithérapie"
        // -1 marks a missing start time; the screen receives it as is.
        val initialStartTime = intent.getLongExtra("START_TIME", -1L)

        setContent {
            SMSReplyTheme(dynamicColor = TemplateStore.isDynamicColorEnabled(this)) {
                AppointmentScreen(
                    phone,
                    contactName,
                    reason,
                    initialStartTime,
                    { finish() }
                )
            }
        }
    }
}
