package com.example.smsreply

import android.content.Context

/**
 * Envoie l'accusé de confirmation par le canal choisi :
 *
 * - WHATSAPP : si le numéro a WhatsApp, la conversation s'ouvre avec le message ;
 *   sinon on retombe sur un SMS.
 * - Autrement : envoi par SMS.
 */
object ConfirmationSender {

    fun send(context: Context, number: String, message: String) {
        // A blank number sends nothing on either channel.
        if (number.isBlank()) return
        when {
            // WhatsApp is used only when that channel is chosen and the number has WhatsApp; every
            // other case falls back to SMS.
            TemplateStore.getConfirmChannel(context) == TemplateStore.CHANNEL_WHATSAPP &&
                WhatsappHelper.hasWhatsApp(context, number) ->
                WhatsappHelper.openChatWithMessage(context, number, message)
            else -> SmsSender.send(context, number, message)
        }
    }
}
