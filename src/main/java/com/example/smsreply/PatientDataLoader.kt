package com.example.smsreply

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carga toda la info de un paciente por su número, en background
 * (`Dispatchers.IO`), porque las consultas a los ContentProvider no deben
 * correr en la Main thread.
 */
suspend fun loadPatientData(context: Context, number: String, initialName: String?): PatientData =
    withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // A year is taken as 365 days, or 31,536,000,000 ms, with no leap day, so the window spans
        // about two years centred on now.
        val year = 365L * 24 * 60 * 60 * 1000L
        // Citas de un año atrás a un año adelante, sólo las de este número.
        val allUpcomingPast = CalendarHelper.getAppointmentsForRange(
            context, now - year, now + year
        ).filter { TemplateStore.sameNumber(it.phone, number) }
        // Falls back to the caller's name when the number matches no contact.
        val contactName = ContactHelper.getContactName(context, number) ?: initialName
        val photo = ContactHelper.getContactPhotoUri(context, number)
        val hasWa = WhatsappHelper.hasWhatsApp(context, number)
        // An appointment starting exactly at now counts as upcoming. Upcoming is sorted nearest
        // first, and past most recent first.
        val upcoming = allUpcomingPast.filter { it.startMillis >= now }
            .sortedBy { it.startMillis }
        val past = allUpcomingPast.filter { it.startMillis < now }
            .sortedByDescending { it.startMillis }
        val calls = CallLogHelper.getCallsForNumber(context, number, limit = 30)
        val sms = SmsHelper.getSmsForNumber(context, number, limit = 30)
        PatientData(
            name = contactName,
            photo = photo,
            hasWhatsApp = hasWa,
            upcoming = upcoming,
            past = past,
            calls = calls,
            sms = sms
        )
    }
