/*
 * Takes the ACTION, PHONE_NUMBER and CONTACT_NAME extras from a widget tap, starts the matching
 * screen or intent for that phone, then finishes. Nothing is started when the phone is blank, and
 * a missing or unknown action opens the patient screen.
 */
package com.example.smsreply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Activité qui reçoit les intents émis depuis un widget et les redirige vers
 * la bonne action (fiche patient / rendez-vous / SMS / appel / WhatsApp).
 */
class WidgetActionRouterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For example, an intent with no ACTION extra goes to PatientActivity.open.
        val action = intent.getStringExtra("ACTION") ?: "patient"
        val phone = intent.getStringExtra("PHONE_NUMBER") ?: ""
        val contactName = intent.getStringExtra("CONTACT_NAME")

        if (phone.isNotBlank()) {
            try {
                // Only a failed call has a fallback; failures of the other actions are dropped.
                when (action) {
                    "rdv" -> {
                        // A null contact name is forwarded as is.
                        startActivity(Intent(this, AppointmentActivity::class.java).apply {
                            putExtra("PHONE_NUMBER", phone)
                            putExtra("CONTACT_NAME", contactName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }
                    "sms" ->
                        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    "call" ->
                        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    "whatsapp" ->
                        WhatsappHelper.openChat(this, phone)
                    else ->
                        PatientActivity.open(this, phone, contactName)
                }
            } catch (_: Exception) {
                // Appel direct impossible : on retombe sur le composeur.
                if (action == "call") {
                    // ACTION_DIAL needs no call permission, so it can work where ACTION_CALL
                    // failed, leaving the user to press call.
                    try {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) { /* silent */ }
                }
            }
        }
        // Runs on every path, including a blank phone and failures, so this activity does not stay
        // open.
        finish()
    }
}
