/*
 * Stores every app setting in one private SharedPreferences file, read and written through pairs
 * of getters and setters that each reopen the file through prefs and save asynchronously with
 * apply. Lists are flattened into strings: keyword lists are split on commas, semicolons or
 * newlines; templates, appointment types, blocked numbers and favourites are records joined by
 * "\n---\n", with "|" between fields; work days and closed dates are joined by commas. Getters
 * fall back to built-in defaults when a key is absent and, for several lists, when parsing yields
 * nothing. Several numbers are clamped both when written and when read, so an out-of-range stored
 * value never reaches callers. exportJson and importJson copy the whole file to and from JSON,
 * tagging each value with its type.
 */
package com.example.smsreply

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no cached values; every getter reads the preference file again, so a value written with
 * apply is visible to the next read in the same process.
 */
object TemplateStore {

    // Canal utilisé pour confirmer/refuser un RDV : SMS par défaut, ou WhatsApp.
    const val CHANNEL_SMS = "SMS"
    const val CHANNEL_WHATSAPP = "WHATSAPP"

    /**
     * Returned by getTemplates only when nothing non-blank is stored, so saving an empty list
     * brings these three messages back on the next read.
     */
    private val DEFAULTS = listOf(
        "Bonjour, je ne peux pas répondre pour le moment. Je vous rappelle dès que possible.",
        "Je suis en réunion, je vous recontacte rapidement.",
        "Merci de votre appel. Pouvez-vous m'envoyer un SMS avec l'objet ?"
    )

    /**
     * Durations are in minutes. getAppointmentTypes and saveAppointmentTypes both substitute this
     * list when they would otherwise get an empty one, so callers never receive an empty type
     * list.
     */
    private val DEFAULT_APPT_TYPES = listOf(
        AppointmentType("Tennis", 60),
        AppointmentType("Padel", 90),
        AppointmentType("Entraînement", 60),
        AppointmentType("FCSI", 60),
        AppointmentType("Personnel", 30),
        AppointmentType("Coiffeur", 30),
        AppointmentType("Pédicure", 45),
        AppointmentType("Esthéticienne", 60)
    )

    /**
     * Treated like DEFAULT_APPT_TYPES, but by getMainServices and saveMainServices under their own
     * key.
     */
    private val DEFAULT_MAIN_SERVICES = listOf(
        AppointmentType("Kinésithérapie", 30),
        AppointmentType("Ostéopathie", 15)
    )

    /**
     * Opened on every call. Android keeps one instance per file name within a process, so repeated
     * calls share the same in-memory data.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("smsreply_prefs", Context.MODE_PRIVATE)

    // ========== Mots-clés réponse client ==========

    const val DEFAULT_CONFIRM_WORDS =
        "oui, ok, okay, yes, confirme, je confirme, confirmé, confirmation, " +
        "d'accord, dac, ça marche, c'est bon, c'est noté, bien noté, entendu, " +
        "parfait, très bien, super, nickel, impeccable, volontiers, avec plaisir, " +
        "je serai là, présent, présente, pas de souci, pas de problème, ca marche, top, ca me va"

    /**
     * Same raw format as the confirm words. It is split only by splitWords, which neither
     * lowercases nor strips accents, so entries are kept exactly as written.
     */
    const val DEFAULT_REFUSE_WORDS =
        "non, no, annule, annuler, annulé, annulation, pas possible, impossible, " +
        "empêchement, je ne peux pas, peux pas, ne pourrai pas, pourrai pas, " +
        "ne serai pas là, absent, absente, reporter, déplacer, décaler, " +
        "une autre fois, ko, pas ok, pas d'accord"

    /**
     * Returns the stored text as entered, for editing. The default applies only when the key is
     * missing; a saved empty string stays empty, and getConfirmWords then returns an empty list.
     */
    fun getConfirmWordsRaw(ctx: Context): String {
        return prefs(ctx).getString("confirm_words", null) ?: DEFAULT_CONFIRM_WORDS
    }

    fun getRefuseWordsRaw(ctx: Context): String {
        return prefs(ctx).getString("refuse_words", null) ?: DEFAULT_REFUSE_WORDS
    }

    fun setConfirmWords(ctx: Context, raw: String) {
        prefs(ctx).edit().putString("confirm_words", raw).apply()
    }

    fun setRefuseWords(ctx: Context, raw: String) {
        prefs(ctx).edit().putString("refuse_words", raw).apply()
    }

    /**
     * Example: "oui; ok\n d'accord ,," gives [oui, ok, d'accord].
     */
    fun getConfirmWords(ctx: Context): List<String> =
        splitWords(getConfirmWordsRaw(ctx))

    fun getRefuseWords(ctx: Context): List<String> =
        splitWords(getRefuseWordsRaw(ctx))

    // ========== Mots-clés demande de RDV ==========

    const val DEFAULT_REQUEST_WORDS =
        "rendez-vous, rdv, consultation, prendre rendez-vous, un rendez-vous, une consultation"

    fun getRequestWordsRaw(ctx: Context): String =
        prefs(ctx).getString("request_words", null) ?: DEFAULT_REQUEST_WORDS

    fun setRequestWords(ctx: Context, raw: String) {
        prefs(ctx).edit().putString("request_words", raw).apply()
    }

    fun getRequestWords(ctx: Context): List<String> = splitWords(getRequestWordsRaw(ctx))

    // ========== Mots-clés consultation de l'agenda (lecture seule) ==========

    const val DEFAULT_AGENDA_WORDS =
        "mes rendez-vous, mes rdv, mes prochains rendez-vous, mes prochains rdv, " +
        "mon prochain rendez-vous, mon prochain rdv, quand est mon rendez-vous, " +
        "quand est mon rdv, rappelez mes rendez-vous, mon agenda, mes horaires"

    fun getAgendaWordsRaw(ctx: Context): String =
        prefs(ctx).getString("agenda_words", null) ?: DEFAULT_AGENDA_WORDS

    fun setAgendaWords(ctx: Context, raw: String) {
        prefs(ctx).edit().putString("agenda_words", raw).apply()
    }

    fun getAgendaWords(ctx: Context): List<String> = splitWords(getAgendaWordsRaw(ctx))

    /**
     * Commas, semicolons and newlines all count as separators. Each piece is trimmed and empty
     * pieces are dropped, so doubled separators or a trailing comma add no blank keyword.
     */
    private fun splitWords(raw: String): List<String> =
        raw.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Records are separated by the exact sequence "\n---\n". A template that contains that
     * sequence is read back as two templates.
     */
    fun getTemplates(ctx: Context): MutableList<String> {
        val raw = prefs(ctx).getString("templates", null)
        if (raw.isNullOrBlank()) return DEFAULTS.toMutableList()
        // A stored value made only of separators, such as "\n---\n", passes the blank check but
        // yields an empty list here, not the defaults.
        return raw.split("\n---\n").filter { it.isNotBlank() }.toMutableList()
    }

    fun saveTemplates(ctx: Context, templates: List<String>) {
        // Templates are trimmed before joining, so getTemplates does not need to trim when
        // splitting.
        val cleaned = templates.map { it.trim() }.filter { it.isNotEmpty() }
        prefs(ctx).edit().putString("templates", cleaned.joinToString("\n---\n")).apply()
        // Keeps the automatic choice inside the new list, but resets it to 0 rather than to the
        // last entry. Example: with the index at 2, saving two templates sets it to 0. An empty
        // save also gives 0, which then points to the first default.
        if (getAutoIndex(ctx) >= cleaned.size) setAutoIndex(ctx, 0)
    }

    /**
     * Default 0 picks the first template. It is clamped when read by getAutoMessage, not when
     * written.
     */
    fun getAutoIndex(ctx: Context): Int = prefs(ctx).getInt("auto_index", 0)

    fun setAutoIndex(ctx: Context, index: Int) {
        prefs(ctx).edit().putInt("auto_index", index).apply()
    }

    // Message utilisé automatiquement ; l'index enregistré est borné à la liste.
    fun getAutoMessage(ctx: Context): String? {
        val list = getTemplates(ctx)
        if (list.isEmpty()) return null
        // list.size - 1 is at least 0 here because of the empty check, so coerceIn cannot fail. A
        // stale or negative index is pulled to the nearest end; for example, 5 with three
        // templates gives 2.
        val idx = getAutoIndex(ctx).coerceIn(0, list.size - 1)
        return list.getOrNull(idx)
    }

    /**
     * Defaults to true, so the automatic reply is on until it is switched off.
     */
    fun isAutoEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_enabled", true)

    fun setAutoEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("auto_enabled", enabled).apply()
    }

    // ========== Agenda ==========

    fun getSelectedCalendarId(ctx: Context): Long =
        prefs(ctx).getLong("calendar_id", -1L)

    /**
     * -1 (the getter's default) means no calendar has been chosen.
     */
    fun setSelectedCalendarId(ctx: Context, id: Long) {
        prefs(ctx).edit().putLong("calendar_id", id).apply()
    }

    // Agenda dédié pour la création des RDV. -1 = non défini.
    fun getAppointmentCalendarId(ctx: Context): Long =
        prefs(ctx).getLong("appointment_calendar_id", -1L)

    fun setAppointmentCalendarId(ctx: Context, id: Long) {
        prefs(ctx).edit().putLong("appointment_calendar_id", id).apply()
    }

    // ========== Journal d'appels ==========

    fun isCallLoggingEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("log_calls", false)

    /**
     * Enabling sets the last sync time to now, so the first sync after switching on starts from
     * that moment instead of 0. Disabling leaves the stored time untouched.
     */
    fun setCallLoggingEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("log_calls", enabled).apply()
        if (enabled) setLastCallSync(ctx, System.currentTimeMillis())
    }

    fun getLastCallSync(ctx: Context): Long = prefs(ctx).getLong("last_call_sync", 0L)

    fun setLastCallSync(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong("last_call_sync", ts).apply()
    }

    // ========== Journal de SMS entrants ==========

    fun isSmsLoggingEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("log_sms", false)

    /**
     * Same rule as setCallLoggingEnabled: switching on moves the SMS sync start to the current
     * time.
     */
    fun setSmsLoggingEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("log_sms", enabled).apply()
        if (enabled) setLastSmsSync(ctx, System.currentTimeMillis())
    }

    fun getLastSmsSync(ctx: Context): Long = prefs(ctx).getLong("last_sms_sync", 0L)

    fun setLastSmsSync(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong("last_sms_sync", ts).apply()
    }

    // Agenda distinct dédié au journal.
    // -1 => on utilise l'agenda de création (fallback) via effectiveSmsCalendarId.
    fun getSmsCalendarId(ctx: Context): Long = prefs(ctx).getLong("sms_calendar_id", -1L)

    fun setSmsCalendarId(ctx: Context, id: Long) {
        prefs(ctx).edit().putLong("sms_calendar_id", id).apply()
    }

    /** Agenda effectif utilisé pour le journal d'appels et de SMS. */
    fun effectiveSmsCalendarId(ctx: Context): Long {
        val sms = getSmsCalendarId(ctx)
        // Falls back to getSelectedCalendarId, which can itself be -1, so callers can still
        // receive -1 when no calendar is set.
        return if (sms != -1L) sms else getSelectedCalendarId(ctx)
    }

    // ========== Coordonnées utilisateur ==========

    fun getUserFullName(ctx: Context): String = prefs(ctx).getString("user_full_name", "") ?: ""
    fun setUserFullName(ctx: Context, value: String) {
        prefs(ctx).edit().putString("user_full_name", value).apply()
    }

    /**
     * getString is declared nullable even with a non-null default, so the elvis makes the result a
     * non-null String, "" when unset.
     */
    fun getUserAddress(ctx: Context): String = prefs(ctx).getString("user_address", "") ?: ""
    fun setUserAddress(ctx: Context, value: String) {
        prefs(ctx).edit().putString("user_address", value).apply()
    }

    fun getUserZip(ctx: Context): String = prefs(ctx).getString("user_zip", "") ?: ""
    fun setUserZip(ctx: Context, value: String) {
        prefs(ctx).edit().putString("user_zip", value).apply()
    }

    fun getUserCity(ctx: Context): String = prefs(ctx).getString("user_city", "") ?: ""
    fun setUserCity(ctx: Context, value: String) {
        prefs(ctx).edit().putString("user_city", value).apply()
    }

    // Bloc prêt à l'emploi (prénom/nom, adresse, CP ville) ; vide si ni nom ni adresse.
    fun getUserFullDetails(ctx: Context): String {
        val name = getUserFullName(ctx)
        val addr = getUserAddress(ctx)
        val zip = getUserZip(ctx)
        val city = getUserCity(ctx)
        // Returns "" only when both name and address are blank. Otherwise all three lines are
        // always built; with only a name set, the result is the name, an empty line, then a single
        // space.
        if (name.isBlank() && addr.isBlank()) return ""
        return "$name\n$addr\n$zip $city"
    }

    // ========== Surveillance SMS automatique ==========

    fun isMonitorEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("monitor_enabled", false)

    fun setMonitorEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("monitor_enabled", enabled).apply()
    }

    // ========== Thème & apparence ==========

    fun isDynamicColorEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("dynamic_color", false)

    fun setDynamicColorEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("dynamic_color", enabled).apply()
    }

    // ========== Types de rendez-vous (nom + durée) ==========

    data class AppointmentType(val name: String, val durationMin: Int)

    /**
     * Each record must split into exactly two fields around "|". Records with another field count,
     * a blank name, or a duration that is not a number or is not positive are dropped. Example:
     * "Tennis|60\n---\nX|0\n---\nbad" gives only Tennis, 60.
     */
    private fun parseTypes(raw: String?): List<AppointmentType> {
        if (raw.isNullOrBlank()) return emptyList()
        return raw.split("\n---\n").mapNotNull {
            val p = it.split("|")
            if (p.size == 2) {
                val n = p[0].trim()
                val d = p[1].trim().toIntOrNull()
                if (n.isNotBlank() && d != null && d > 0) AppointmentType(n, d) else null
            } else null
        }
    }

    /**
     * Names are trimmed and nothing is escaped, so a name containing "|" is written but dropped by
     * parseTypes on the next read.
     */
    private fun serializeTypes(types: List<AppointmentType>): String =
        types.joinToString("\n---\n") { "${it.name.trim()}|${it.durationMin}" }

    /**
     * Stored data that parses to nothing, or a missing key, both give the defaults.
     */
    fun getAppointmentTypes(ctx: Context): List<AppointmentType> =
        parseTypes(prefs(ctx).getString("appt_types", null)).ifEmpty { DEFAULT_APPT_TYPES }

    fun saveAppointmentTypes(ctx: Context, types: List<AppointmentType>) {
        // Uses the same checks as parseTypes, except the "|" rule. If nothing survives, the
        // defaults are written, so the stored list is never empty.
        val cleaned = types.filter { it.name.isNotBlank() && it.durationMin > 0 }
        prefs(ctx).edit().putString("appt_types", serializeTypes(cleaned.ifEmpty { DEFAULT_APPT_TYPES })).apply()
    }

    /** Prestations principales et leur durée de base. */
    fun getMainServices(ctx: Context): List<AppointmentType> =
        parseTypes(prefs(ctx).getString("main_services", null)).ifEmpty { DEFAULT_MAIN_SERVICES }

    fun saveMainServices(ctx: Context, types: List<AppointmentType>) {
        val cleaned = types.filter { it.name.isNotBlank() && it.durationMin > 0 }
        prefs(ctx).edit().putString("main_services", serializeTypes(cleaned.ifEmpty { DEFAULT_MAIN_SERVICES })).apply()
    }

    // ========== Cabines (au moins 1) ==========

    fun getCabines(ctx: Context): Int =
        prefs(ctx).getInt("cabines", 2).coerceAtLeast(1)

    /**
     * Clamped to at least 1 here and in getCabines, so an old stored 0 or a negative value still
     * reads as 1. The default is 2.
     */
    fun setCabines(ctx: Context, n: Int) {
        prefs(ctx).edit().putInt("cabines", n.coerceAtLeast(1)).apply()
    }

    // ========== Rappel RDV la veille ==========

    fun isReminderEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("reminder_enabled", false)

    fun setReminderEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("reminder_enabled", enabled).apply()
    }

    /**
     * Hour of day, default 18, clamped to 0..23 on both read and write.
     */
    fun getReminderHour(ctx: Context): Int =
        prefs(ctx).getInt("reminder_hour", 18).coerceIn(0, 23)

    fun setReminderHour(ctx: Context, h: Int) {
        prefs(ctx).edit().putInt("reminder_hour", h.coerceIn(0, 23)).apply()
    }

    /**
     * The placeholders in braces are only stored here; this object does not fill them in.
     */
    const val DEFAULT_REMINDER_TEMPLATE =
        "Rappel : vous avez rendez-vous demain {date} à {heure} ({type}) avec {praticien}. À bientôt !"

    /** Canal d'envoi des confirmations : SMS ou WHATSAPP. */
    fun getConfirmChannel(ctx: Context): String =
        prefs(ctx).getString("confirm_channel", CHANNEL_SMS) ?: CHANNEL_SMS

    fun setConfirmChannel(ctx: Context, channel: String) {
        prefs(ctx).edit().putString("confirm_channel", channel).apply()
    }

    /**
     * Unlike the keyword lists, a blank stored template counts as missing and falls back to the
     * default, so this never returns an empty string.
     */
    fun getReminderTemplate(ctx: Context): String =
        prefs(ctx).getString("reminder_template", null)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_REMINDER_TEMPLATE

    fun setReminderTemplate(ctx: Context, t: String) {
        prefs(ctx).edit().putString("reminder_template", t).apply()
    }

    const val DEFAULT_BEFORE_TEMPLATE =
        "Rappel : votre rendez-vous de {type} avec {praticien} est aujourd'hui à {heure}. À bientôt !"

    /** Rappel quelques heures avant le RDV. */
    fun isReminderBeforeEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("reminder_before_enabled", false)

    fun setReminderBeforeEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("reminder_before_enabled", enabled).apply()
    }

    /**
     * Hours before the appointment, default 2, clamped to 1..24.
     */
    fun getReminderBeforeHours(ctx: Context): Int =
        prefs(ctx).getInt("reminder_before_hours", 2).coerceIn(1, 24)

    fun setReminderBeforeHours(ctx: Context, h: Int) {
        prefs(ctx).edit().putInt("reminder_before_hours", h.coerceIn(1, 24)).apply()
    }

    /**
     * A blank stored value falls back to DEFAULT_BEFORE_TEMPLATE, as in getReminderTemplate.
     */
    fun getReminderBeforeTemplate(ctx: Context): String =
        prefs(ctx).getString("reminder_before_template", null)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_BEFORE_TEMPLATE

    fun setReminderBeforeTemplate(ctx: Context, t: String) {
        prefs(ctx).edit().putString("reminder_before_template", t).apply()
    }

    // ========== Jours / horaires d'ouverture ==========

    // Heures au format minutes depuis minuit. 8h = 480, fermeture 19h = 1140.
    fun getOpenMinutes(ctx: Context): Int = prefs(ctx).getInt("open_min", 480).coerceIn(0, 23 * 60 + 59)
    /**
     * Clamped to 0..1439 (00:00 to 23:59). The closing time is clamped separately, in
     * setCloseMinutes.
     */
    fun setOpenMinutes(ctx: Context, m: Int) {
        prefs(ctx).edit().putInt("open_min", m.coerceIn(0, 23 * 60 + 59)).apply()
    }

    /**
     * Range 1..1440, so 24 * 60 lets closing fall at the end of the day. The default 19 * 60 is
     * 1140.
     */
    fun getCloseMinutes(ctx: Context): Int = prefs(ctx).getInt("close_min", 19 * 60).coerceIn(1, 24 * 60)
    fun setCloseMinutes(ctx: Context, m: Int) {
        prefs(ctx).edit().putInt("close_min", m.coerceIn(1, 24 * 60)).apply()
    }

    // -1 = pas de pause déjeuner
    fun getLunchStartMinutes(ctx: Context): Int = prefs(ctx).getInt("lunch_start_min", -1)
    /**
     * Stored without clamping; -1 is the "no lunch break" value that the getters also return by
     * default.
     */
    fun setLunchStartMinutes(ctx: Context, m: Int) {
        prefs(ctx).edit().putInt("lunch_start_min", m).apply()
    }

    fun getLunchEndMinutes(ctx: Context): Int = prefs(ctx).getInt("lunch_end_min", -1)
    fun setLunchEndMinutes(ctx: Context, m: Int) {
        prefs(ctx).edit().putInt("lunch_end_min", m).apply()
    }

    // Jours ouvrables : Calendar.DAY_OF_WEEK (Lun=2 ... Dim=1). Défaut : tous les jours.
    fun getWorkDays(ctx: Context): Set<Int> {
        // A missing key gives all seven days. Because a blank string also gives all seven days,
        // setWorkDays with an empty set reads back as every day rather than none.
        val raw = prefs(ctx).getString("work_days", null) ?: return setOf(1, 2, 3, 4, 5, 6, 7)
        if (raw.isBlank()) return setOf(1, 2, 3, 4, 5, 6, 7)
        // Entries that are not numbers are skipped; the values are not range-checked against 1..7.
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
    }

    fun setWorkDays(ctx: Context, days: Set<Int>) {
        // Sorted so the same set always produces the same string, for example "2,3,4,5,6".
        prefs(ctx).edit().putString("work_days", days.sorted().joinToString(",")).apply()
    }

    // ========== Dates exceptionnelles fermées (ISO yyyy-MM-dd) ==========

    fun getClosedDates(ctx: Context): Set<String> {
        val raw = prefs(ctx).getString("closed_dates", null) ?: return emptySet()
        if (raw.isBlank()) return emptySet()
        // Dates are matched as exact strings, so entries must use the dateKey format to be
        // recognised by isOpenOn.
        return raw.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }

    fun setClosedDates(ctx: Context, dates: Set<String>) {
        prefs(ctx).edit().putString("closed_dates", dates.sorted().joinToString(",")).apply()
    }

    /**
     * Calendar.MONTH counts from 0, hence the + 1. Fields are zero-padded, so month 0 and day 7
     * become "01" and "07".
     */
    fun dateKey(cal: Calendar): String =
        "%04d-%02d-%02d".format(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )

    // Vrai si le jour est dans les jours ouvrables ET pas en date fermée.
    fun isOpenOn(ctx: Context, cal: Calendar): Boolean {
        // DAY_OF_WEEK is read in the calendar's own time zone, with Sunday = 1 and Saturday = 7,
        // matching the values stored by setWorkDays.
        if (!getWorkDays(ctx).contains(cal.get(Calendar.DAY_OF_WEEK))) return false
        return !getClosedDates(ctx).contains(dateKey(cal))
    }

    // ========== Numéros bloqués & favoris ==========

    fun normalizeDigits(number: String): String =
        number.filter { it.isDigit() }

    // Compare deux numéros en tolérance d'indicatif (ex: 06xxxxxxxx ~ +336xxxxxxxx).
    fun sameNumber(a: String, b: String): Boolean {
        // Only digits are compared, so spaces, dots and a leading "+" do not matter.
        val da = normalizeDigits(a)
        val db = normalizeDigits(b)
        if (da.isBlank() || db.isBlank()) return false
        if (da == db) return true
        // Compares the last n digits, with n capped at 9 and needing at least 6. Example: "06 11
        // 22 33 44" becomes 0611223344 and "+33 6 11 22 33 44" becomes 33611223344; n = 9 and both
        // end in 611223344, so they match. A 5-digit number matches only an identical one.
        val n = minOf(da.length, db.length, 9)
        return n >= 6 && da.takeLast(n) == db.takeLast(n)
    }

    fun getBlockedNumbers(ctx: Context): Set<String> {
        val raw = prefs(ctx).getString("blocked_numbers", null) ?: return emptySet()
        if (raw.isBlank()) return emptySet()
        // Uses the same record separator as the templates. Entries are kept as typed, not
        // normalised.
        return raw.split("\n---\n").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }

    fun setBlockedNumbers(ctx: Context, numbers: Set<String>) {
        prefs(ctx).edit().putString("blocked_numbers", numbers.joinToString("\n---\n")).apply()
    }

    fun isBlocked(ctx: Context, number: String): Boolean {
        // A number with no digits is never treated as blocked. Each stored entry is compared with
        // sameNumber, so the stored formatting does not need to match the caller's.
        if (normalizeDigits(number).isBlank()) return false
        return getBlockedNumbers(ctx).any { sameNumber(it, number) }
    }

    fun addBlocked(ctx: Context, number: String) {
        if (number.isBlank()) return
        // The set removes only identical strings, so the same number typed in two formats is
        // stored twice.
        setBlockedNumbers(ctx, getBlockedNumbers(ctx) + number.trim())
    }

    fun removeBlocked(ctx: Context, number: String) {
        // Removes only an entry equal to this exact string; a differently formatted version of the
        // same number stays.
        setBlockedNumbers(ctx, getBlockedNumbers(ctx) - number)
    }

    // ========== Numéros favoris ==========

    fun getFavorites(ctx: Context): List<Pair<String, String>> {
        val raw = prefs(ctx).getString("favorites", null) ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // Each record is "number|name". Fields after the second "|" are ignored and a missing name
        // becomes "", so a name containing "|" is cut at that character.
        return raw.split("\n---\n").mapNotNull {
            val p = it.split("|")
            val num = p.getOrNull(0)?.trim() ?: ""
            val name = p.getOrNull(1)?.trim() ?: ""
            if (num.isNotBlank()) Pair(num, name) else null
        }
    }

    fun setFavorites(ctx: Context, favs: List<Pair<String, String>>) {
        // Entries with a blank number are dropped. Both fields are trimmed before joining.
        val s = favs
            .filter { it.first.isNotBlank() }
            .joinToString("\n---\n") { "${it.first.trim()}|${it.second.trim()}" }
        prefs(ctx).edit().putString("favorites", s).apply()
    }

    fun addFavorite(ctx: Context, number: String, name: String) {
        if (number.isBlank()) return
        val key = normalizeDigits(number)
        // Existing entries are matched on exact normalised digits, not sameNumber. The new pair is
        // appended, so re-adding a number replaces it and moves it to the end.
        val newList = getFavorites(ctx).filter { normalizeDigits(it.first) != key } + Pair(number.trim(), name.trim())
        setFavorites(ctx, newList)
    }

    fun removeFavorite(ctx: Context, number: String) {
        val key = normalizeDigits(number)
        // Removes every entry whose digits equal the given number's digits, whatever its
        // formatting.
        setFavorites(ctx, getFavorites(ctx).filter { normalizeDigits(it.first) != key })
    }

    // ========== Diagnostic SMS (dernier compte rendu) ==========

    fun setLastSmsDiag(ctx: Context, value: String) {
        // Holds only the latest report; each call overwrites the previous one.
        prefs(ctx).edit().putString("sms_diag", value).apply()
    }

    fun getLastSmsDiag(ctx: Context): String {
        return prefs(ctx).getString("sms_diag", "") ?: ""
    }

    // ========== SMS entrants dans le journal ==========

    fun isSmsInJournalEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("sms_in_journal", false)

    fun setSmsInJournalEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("sms_in_journal", enabled).apply()
    }

    // ========== Capture des messages entrants (RCS) ==========

    fun isRcsCaptureEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("rcs_capture", false)

    fun setRcsCaptureEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("rcs_capture", enabled).apply()
    }

    fun getLastCapturedLog(ctx: Context): Long =
        prefs(ctx).getLong("last_captured_log", 0L)

    fun setLastCapturedLog(ctx: Context, ts: Long) {
        prefs(ctx).edit().putLong("last_captured_log", ts).apply()
    }

    // ========== Notification après appel (durée + style) ==========

    fun getPostCallSeconds(ctx: Context): Int =
        prefs(ctx).getInt("postcall_seconds", 5).coerceIn(2, 30)

    fun setPostCallSeconds(ctx: Context, s: Int) {
        prefs(ctx).edit().putInt("postcall_seconds", s.coerceIn(2, 30)).apply()
    }

    fun isPostCallIconsOnly(ctx: Context): Boolean =
        prefs(ctx).getBoolean("postcall_icons_only", false)

    fun setPostCallIconsOnly(ctx: Context, b: Boolean) {
        prefs(ctx).edit().putBoolean("postcall_icons_only", b).apply()
    }

    // ========== Biométrie ==========

    fun isBiometricEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("biometric_lock", true)

    fun setBiometricEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean("biometric_lock", enabled).apply()
    }

    // ========== Export / import ==========

    /** Tous les réglages en JSON ; chaque valeur garde son type, car JSON ne distingue pas Int et Long. */
    fun exportJson(ctx: Context): String {
        val json = JSONObject()
        // Each value is written as a two-element array [tag, value]; for example, cabines = 2
        // becomes "cabines": ["i", 2].
        for ((k, v) in prefs(ctx).all) {
            val type = when (v) { is Int -> "i"; is Long -> "l"; is Boolean -> "b"; is Float -> "f"; else -> "s" }
            json.put(k, JSONArray().put(type).put(v))
        }
        // Indented by two spaces for readability; importJson does not depend on the layout.
        return json.toString(2)
    }

    /** Remplace les réglages par ceux d'un fichier écrit par [exportJson]. */
    fun importJson(ctx: Context, text: String) {
        val json = JSONObject(text)
        // SharedPreferences applies clear before the puts in the same editor, so keys missing from
        // the file go back to their defaults. If the text or any entry fails to parse, the
        // exception is thrown before apply and the stored settings stay unchanged.
        val edit = prefs(ctx).edit().clear()
        for (k in json.keys()) {
            val a = json.getJSONArray(k)
            // Any tag other than i, l, b or f is read as a string, matching exportJson's fallback
            // tag "s".
            when (a.getString(0)) {
                "i" -> edit.putInt(k, a.getInt(1))
                "l" -> edit.putLong(k, a.getLong(1))
                "b" -> edit.putBoolean(k, a.getBoolean(1))
                "f" -> edit.putFloat(k, a.getDouble(1).toFloat())
                else -> edit.putString(k, a.getString(1))
            }
        }
        // A single apply writes the cleared and imported values together.
        edit.apply()
    }
}
