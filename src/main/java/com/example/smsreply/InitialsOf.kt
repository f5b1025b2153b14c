package com.example.smsreply

/** Initiales (deux au plus) d'un nom, « ? » sans nom : « Jean Martin » → « JM ». */
fun initialsOf(name: String?): String {
    val letters = name.orEmpty().split(' ', '-', '\'').filter { it.isNotBlank() }
        .mapNotNull { w -> w.firstOrNull { it.isLetterOrDigit() } }
    return if (letters.isEmpty()) "?" else letters.take(2).joinToString("").uppercase()
}
