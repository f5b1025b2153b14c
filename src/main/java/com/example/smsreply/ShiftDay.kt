package com.example.smsreply

import java.util.Calendar

/** Le même instant [days] jours plus tard (ou plus tôt), en jours calendaires (changements d'heure compris). */
fun shiftDay(dayMillis: Long, days: Int): Long =
    Calendar.getInstance().apply { timeInMillis = dayMillis; add(Calendar.DAY_OF_YEAR, days) }.timeInMillis
