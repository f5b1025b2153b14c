package com.example.smsreply

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadTodayAppointments(context: Context, dayMillis: MutableState<Long>): List<CalendarHelper.ApptInfo> {
    // Range is one day starting at dayMillis, read once per call rather than observed.
    return CalendarHelper.getAppointmentsForRange(context, dayMillis.value, shiftDay(dayMillis.value, 1))
}
