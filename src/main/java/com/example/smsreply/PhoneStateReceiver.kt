package com.example.smsreply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * The receiver object does not persist between broadcasts, so the state of the current call lives
 * in SharedPreferences. IDLE runs the end-of-call work.
 */
class PhoneStateReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Set while an end-of-call thread runs, so a repeated IDLE broadcast does not start a
         * second one. It is reset in finally.
         */
        @Volatile
        private var handlingEndOfCall = false

        /**
         * Drapeau indiquant que le RDV de l'appel en cours a DÉJÀ été pris en
         * charge. Sans lui, onReceive ouvrirait la fenêtre post-appel une 2ᵉ
         * fois à la détection de fin d'appel. Remis à false au prochain appel
         * sortant/RINGING et en fin d'appel.
         */
        @Volatile
        var rdvHandledDuringCall = false

        const val STATE_PREFS = "smsreply_call_state"
        const val KEY_LAST_STATE = "last_state"
        const val KEY_NUMBER = "number"
        const val KEY_CALL_TYPE = "call_type"
        const val KEY_START_TIME = "start_time"
        const val KEY_REPLIED = "replied"

        const val STATE_RINGING = "RINGING"
        const val STATE_OFFHOOK = "OFFHOOK"
        const val STATE_IDLE = "IDLE"
        const val TYPE_INCOMING = "INCOMING"
        const val TYPE_OUTGOING = "OUTGOING"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)

        if (action == Intent.ACTION_BOOT_COMPLETED) {
            // Redémarre le service si le suivi automatique était actif
            if (TemplateStore.isMonitorEnabled(context)) {
                // Required for a service that must call startForeground, and on recent Android
                // versions when starting from the background.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, MonitorService::class.java))
            }
            // Replanifie les rappels de RDV.
            ReminderScheduler.reschedule(context)
            return
        }

        if (action == Intent.ACTION_NEW_OUTGOING_CALL) {
            rdvHandledDuringCall = false
            // A null or blank number leaves the stored call state unchanged.
            val number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
            if (!number.isNullOrBlank()) {
                prefs.edit()
                    .putString(KEY_NUMBER, number)
                    .putString(KEY_CALL_TYPE, TYPE_OUTGOING)
                    .putLong(KEY_START_TIME, System.currentTimeMillis())
                    .apply()
            }
            return
        }

        if (action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return

        if (state == TelephonyManager.EXTRA_STATE_RINGING) {
            rdvHandledDuringCall = false
            // The number can be null here and is stored as is. The log match at IDLE may replace
            // it.
            val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            prefs.edit()
                .putString(KEY_LAST_STATE, STATE_RINGING)
                .putString(KEY_NUMBER, incomingNumber)
                .putString(KEY_CALL_TYPE, TYPE_INCOMING)
                .putLong(KEY_START_TIME, System.currentTimeMillis())
                .putBoolean(KEY_REPLIED, false)
                .apply()
            return
        }

        if (state == TelephonyManager.EXTRA_STATE_OFFHOOK) {
            // OFFHOOK without a prior RINGING is treated as outgoing. The type check keeps the
            // start time already set by NEW_OUTGOING_CALL.
            val previous = prefs.getString(KEY_LAST_STATE, STATE_IDLE)
            // Si l'état précédent n'était pas "Sonnerie", c'est un appel sortant.
            if (previous != STATE_RINGING && prefs.getString(KEY_CALL_TYPE, null) != TYPE_OUTGOING) {
                prefs.edit()
                    .putString(KEY_CALL_TYPE, TYPE_OUTGOING)
                    .putLong(KEY_START_TIME, System.currentTimeMillis())
                    .apply()
            }
            NotificationHelper.cancel(context)
            // Once OFFHOOK is recorded, the next IDLE no longer counts the call as missed.
            prefs.edit().putString(KEY_LAST_STATE, STATE_OFFHOOK).apply()
            return
        }

        if (state == TelephonyManager.EXTRA_STATE_IDLE) {
            if (handlingEndOfCall) return

            handlingEndOfCall = true
            // goAsync keeps the broadcast alive while the thread works. finish() in finally
            // releases it even if an exception is thrown.
            val pendingResult = goAsync()
            thread {
                try {
                    // Attend 2,5 secondes que le journal d'appels Android soit écrit
                    Thread.sleep(2500)

                    // --- CORRESPONDANCE AVEC LE JOURNAL D'APPELS (45s) ---
                    val lastState = prefs.getString(KEY_LAST_STATE, STATE_IDLE)
                    var phoneNumber = prefs.getString(KEY_NUMBER, "") ?: ""
                    val startTime = prefs.getLong(KEY_START_TIME, System.currentTimeMillis())
                    val replied = prefs.getBoolean(KEY_REPLIED, false)

                    // On interroge le journal d'appels d'Android pour retrouver l'appel enregistré
                    val logEntries = CallLogHelper.getRecentCalls(context, 3)
                    var matchedContactName: String? = null

                    for (entry in logEntries) {
                        val logTime = entry.date.time
                        // A log entry within 45 s of the stored start matches. For example, a
                        // start at 10:00:00 matches an entry at 10:00:30. The first match among
                        // the 3 most recent entries replaces the stored number.
                        if (Math.abs(startTime - logTime) < 45000) {
                            // Mise à jour des informations de l'appelant avec les données du journal Android
                            phoneNumber = entry.number
                            matchedContactName = entry.name
                            Log.d("PhoneStateReceiver", "Appel historisé : $phoneNumber ($matchedContactName)")
                            break
                        }
                    }

                    NotificationHelper.cancel(context)

                    // Missed means the last recorded state is still RINGING, so the call was never
                    // picked up, and no reply was sent.
                    val isMissed = (lastState == STATE_RINGING && !replied)
                    if (isMissed) {
                        NotificationHelper.showMissedCall(context, phoneNumber)

                        if (TemplateStore.isAutoEnabled(context)) {
                            val message = TemplateStore.getAutoMessage(context)
                            if (message != null) {
                                SmsSender.send(context, phoneNumber, message)
                            }
                        }
                    }

                    // Synchronisations en arrière-plan
                    CallSyncHelper.sync(context)
                    SmsSyncHelper.sync(context)

                    // --- OUVERTURE DE LA FENÊTRE POST-APPEL ---
                    // Si l'appel a bien été identifié, on ouvre la fenêtre PostCallActivity.
                    if (phoneNumber.isNotBlank() && !rdvHandledDuringCall) {
                        val finalName = matchedContactName ?: ContactHelper.getContactName(context, phoneNumber)
                        val postCallIntent = Intent(context, PostCallActivity::class.java).apply {
                            putExtra("PHONE_NUMBER", phoneNumber)
                            putExtra("CONTACT_NAME", finalName)
                            // NEW_TASK is required to start an activity from a non-activity
                            // context. CLEAR_TOP reuses an existing instance instead of stacking
                            // another.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }

                        try {
                            context.startActivity(postCallIntent)
                        } catch (e: Exception) {
                            // Si l'activité ne peut pas s'afficher,
                            // on garde la notification classique en repli.
                            NotificationHelper.showAppointmentProposal(context, phoneNumber)
                        }
                    }

                    // Cycle terminé, on réinitialise l'état par défaut
                    rdvHandledDuringCall = false

                    // Appel terminé et journal synchronisé : rafraîchit le widget.
                    JournalWidgetProvider.refresh(context)

                    // This returns to the idle baseline. Without it, the next OFFHOOK could
                    // inherit this call's type and start time.
                    prefs.edit()
                        .putString(KEY_LAST_STATE, STATE_IDLE)
                        .remove(KEY_NUMBER)
                        .remove(KEY_CALL_TYPE)
                        .remove(KEY_START_TIME)
                        .putBoolean(KEY_REPLIED, false)
                        .apply()
                } finally {
                    handlingEndOfCall = false
                    pendingResult.finish()
                }
            }
        }
    }
}
