package com.example.smsreply

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.provider.Telephony
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

/**
 * Capture des messages via l'API NotificationListener : pour les notifs des applis de
 * messagerie, on lit l'expéditeur et le corps du message (MessagingStyle ou extras),
 * puis on les enregistre et on les transmet au traitement des réponses.
 */
class MessageNotificationListener : NotificationListenerService() {

    /**
     * Shared by every instance of the service; access is guarded by synchronizing on the set
     * itself.
     */
    companion object {
        /** Anti-doublon en mémoire (60 signatures au plus). */
        private val recentSignatures = LinkedHashSet<String>()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        handle(sbn)
    }

    /**
     * À la connexion (ou reconnexion) du service, traite les notifs déjà
     * présentes dans la barre.
     */
    override fun onListenerConnected() {
        // A failure while reading active notifications must not crash the service on connect.
        try {
            activeNotifications?.forEach { handle(it) }
        } catch (e: Exception) {
        }
    }

    override fun onListenerDisconnected() {
        // Demande au système de nous re-binder.
        try {
            // Without a rebind request the service would stay disconnected and miss new messages.
            requestRebind(ComponentName(this, MessageNotificationListener::class.java))
        } catch (e: Exception) { }
    }

    private fun handle(sbn: StatusBarNotification) {
        try {
            // Capture is off unless the user enabled it, so every notification exits here first.
            if (!TemplateStore.isRcsCaptureEnabled(this)) return
            val n = sbn.notification ?: return
            // Ignorer les notifs de résumé de groupe.
            if ((n.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return

            val pkg = sbn.packageName
            val defaultSmsPkg = try { Telephony.Sms.getDefaultSmsPackage(this) } catch (e: Exception) { null }
            // A package counts as messaging if it is the default SMS app or its name contains one
            // of these substrings, ignoring case.
            val isFromMessaging = (defaultSmsPkg != null && pkg == defaultSmsPkg) ||
                pkg?.contains("apps.messaging", ignoreCase = true) == true ||
                pkg?.contains("mms", ignoreCase = true) == true ||
                pkg?.contains(".sms", ignoreCase = true) == true
            if (!isFromMessaging) return

            // Heure de publication, ou l'heure actuelle si elle est absente.
            val postTime = sbn.postTime.takeIf { it > 0 } ?: System.currentTimeMillis()

            // Lire le dernier message de MessagingStyle.
            var body: String? = null
            var sender: String? = null
            var ts = postTime
            // Sender falls back to the conversation title when the last message carries no person.
            val ms = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
            if (ms != null) {
                val last = ms.messages.lastOrNull()
                if (last != null) {
                    sender = last.person?.name?.toString()
                        ?: ms.conversationTitle?.toString()
                    body = last.text?.toString()
                    if (last.timestamp > 0) ts = last.timestamp
                }
            }
            // Fallback pour les notifs RCS classiques (category = CATEGORY_MESSAGE)
            if (body.isNullOrBlank() && n.category == Notification.CATEGORY_MESSAGE) {
                sender = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
                body = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            }

            // Notifications with no readable text are dropped before deduplication, so they never
            // take a slot in the set.
            if (body.isNullOrBlank()) return
            val senderName = (sender?.ifBlank { null } ?: "Inconnu")
            val bodyText = body

            // Déduplication in-memory : même expéditeur + même corps + même timestamp = doublon
            val sig = "$senderName|$bodyText|$ts"
            // Insertion order lets the iterator drop the oldest signatures first; e.g. the 61st
            // entry evicts the first one added.
            synchronized(recentSignatures) {
                if (recentSignatures.contains(sig)) return
                recentSignatures.add(sig)
                while (recentSignatures.size > 60) {
                    val iterator = recentSignatures.iterator()
                    if (iterator.hasNext()) { iterator.next(); iterator.remove() } else break
                }
            }

            // On essaie de retrouver le NUMÉRO depuis les contacts du téléphone (matching du
            // nom d'affichage), sinon le nom lui-même s'il ressemble à un numéro, sinon "".
            val phoneNum = ContactHelper.getNumberForName(this, senderName)
                ?: (if (senderName.count { it.isDigit() } >= 6 && senderName.none { it.isLetter() }) senderName else null)
                ?: ""

            val source = CapturedMessagesStore.sourceLabel(sbn.packageName)
            val appCtx = applicationContext
            // Après un court délai : synchronisation, enregistrement puis traitement.
            Thread {
                try {
                    // The delay gives the system time to store the message before the sync runs.
                    Thread.sleep(2500)
                    SmsSyncHelper.syncCaptured(appCtx)

                    CapturedMessagesStore.add(
                        appCtx,
                        CapturedMessagesStore.Captured(
                            number = phoneNum,
                            displayName = senderName,
                            body = bodyText,
                            timestampMs = ts,
                            source = source
                        )
                    )
                    // Processing runs only after the message is stored, using the same number,
                    // name and timestamp.
                    ReplyProcessor.process(appCtx, phoneNum, senderName, bodyText, ts, source)
                } catch (_: Exception) {}
            }.start()
        } catch (_: Exception) {}
    }
}
