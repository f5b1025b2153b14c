package com.example.smsreply

import android.content.Context

/**
 * Returns (last 5 calls, last 50 calls, calendars); calendars stay empty unless every permission
 * is granted.
 */
suspend fun loadCallsAndCalendars(context: Context): Triple<List<CallLogHelper.CallLogEntry>, List<CallLogHelper.CallLogEntry>, List<CalendarHelper.CalendarInfo>> {
    val recentCalls = CallLogHelper.getRecentCalls(context, 5)
    val allCalls = CallLogHelper.getRecentCalls(context, 50)
    // Checked here so calendar queries are never attempted without permission.
    val calendars = if (hasAllPermissions(context)) {
        CalendarHelper.getAvailableCalendars(context)
    } else {
        emptyList()
    }
    return Triple(recentCalls, allCalls, calendars)
}
