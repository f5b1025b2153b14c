package com.example.smsreply

/** Toda la info recolectada de un paciente. */
data class PatientData(
    val name: String?,
    val photo: String?,
    val hasWhatsApp: Boolean,
    val upcoming: List<CalendarHelper.ApptInfo>,
    val past: List<CalendarHelper.ApptInfo>,
    val calls: List<CallLogHelper.CallLogEntry>,
    val sms: List<SmsHelper.SmsEntry>
)
