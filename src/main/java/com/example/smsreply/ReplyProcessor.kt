package com.example.smsreply

import android.content.Context

/**
 * Traitement d'une réponse reçue (confirmé/annulé des RDV, OU demande d'agenda).
 *
 * Anti-doublon : un même message peut arriver plusieurs fois. On n'accepte
 * qu'UN seul traitement par (numéro, message) sur une courte fenêtre. La méthode
 * honore aussi ProcessedSmsStore pour ne pas ré-appliquer une décision.
 */
object ReplyProcessor {

    private const val COLLAPSE_MS = 90_000L
    /**
     * Kept in memory only and guarded by synchronized(this). It is lost when the process dies, and
     * from then on only ProcessedSmsStore prevents reprocessing.
     */
    private val recent = HashMap<String, Long>()

    private fun keyOf(number: String, body: String): String =
        AppointmentStatusUpdater.normalize(number) + "|" +
            AppointmentStatusUpdater.normalize(body).hashCode()

    /** Vrai si on doit traiter ce message (pas déjà traité dans la fenêtre). */
    private fun claim(number: String, body: String): Boolean = synchronized(this) {
        val now = System.currentTimeMillis()
        val k = keyOf(number, body)
        // Purge des entrées expirées (évite la croissance illimitée)
        val iterator = recent.entries.iterator()
        // Expired entries are purged on every call, so the map holds only keys seen in the last 90
        // seconds.
        while (iterator.hasNext()) if (now - iterator.next().value > COLLAPSE_MS) iterator.remove()
        val last = recent[k]
        // The slot is taken before any work is done, so a copy arriving within 90 s is dropped
        // even if the first processing throws.
        if (last != null && now - last < COLLAPSE_MS) false
        else { recent[k] = now; true }
    }

    fun process(context: Context, number: String, name: String?, body: String, timeMillis: Long, rawSource: String) {
        // Blank bodies return before claim and are never logged.
        if (body.isBlank()) return
        val appCtx = context.applicationContext
        // Abonnement inactif -> aucun traitement automatique.
        if (!LicenseManager.isPremiumActive(appCtx)) return
        // Anti-doublon sur une courte fenêtre.
        if (!claim(number, body)) return

        // 10 * 60_000 = 600,000 ms. A matching SMS received in the last 10 minutes makes the
        // source "SMS" whatever rawSource says.
        val source = if (rawSource.equals("SMS", ignoreCase = true) ||
            SmsHelper.isRecentReceivedSms(appCtx, number, body, 10 * 60_000L)
        ) "SMS" else rawSource.ifBlank { "RCS" }
        val decision = AppointmentStatusUpdater.decisionFrom(appCtx, body)
        val result = when {
            // Agenda requests are checked only when no decision was read. They are limited by
            // canSendToday, not by ProcessedSmsStore.
            decision == null && AppointmentSmsHelper.isAgendaRequest(appCtx, body) -> {
                if (AppointmentSmsHelper.canSendToday(appCtx, number)) {
                    val displayName = name ?: ContactHelper.getContactName(appCtx, number)
                    val sent = AppointmentSmsHelper.sendUpcoming(appCtx, number, displayName)
                    if (sent) {
                        AppointmentSmsHelper.markSentToday(appCtx, number)
                        "Agenda envoyé au patient"
                    } else "Agenda demandé · aucun RDV à venir"
                } else "Agenda déjà envoyé aujourd'hui"
            }
            decision != null -> {
                if (ProcessedSmsStore.isProcessed(appCtx, number, body)) {
                    if (decision) "RDV confirmé (déjà traité)" else "RDV annulé (déjà traité)"
                } else {
                    val ok = AppointmentStatusUpdater.applyDecision(appCtx, number, name, decision)
                    // Marked even when no appointment matched, so the same text from this number
                    // is not applied again within the retention period.
                    ProcessedSmsStore.markProcessed(appCtx, number, body)
                    when {
                        ok && decision  -> "RDV confirmé"
                        ok && !decision -> "RDV annulé"
                        else            -> "Aucun RDV correspondant"
                    }
                }
            }
            // Ni confirmation/annulation ni demande d'agenda reconnue : on signale
            // le message non reconnu une seule fois, et on le met en attente de
            // vérification s'il s'agit d'une demande.
            else -> {
                if (!ProcessedSmsStore.isProcessed(appCtx, number, body)) {
                    AppointmentStatusUpdater.notifyUnrecognizedIfRelevant(
                        appCtx, number, name, body)
                    ProcessedSmsStore.markProcessed(appCtx, number, body)
                }
                // Runs on every claimed copy, outside the processed check above.
                if (PendingRequestStore.isRequest(appCtx, body)) {
                    PendingRequestStore.add(appCtx, number, name, body, source, timeMillis)
                }
                "Reçu (aucune action)"
            }
        }
        // Every claimed message is logged, including those reported as already handled.
        ConfirmationLog.add(appCtx, number, name, body, decision, result, timeMillis, source)
        JournalWidgetProvider.refresh(appCtx)
    }
}
