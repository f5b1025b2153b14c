package com.example.smsreply

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Premium gate. Stores the user's license key locally and, when online, verifies
 * it against the license server. While licensed (or within MAX_OFFLINE_MS of the
 * last successful verification) Premium features are unlocked.
 */
object LicenseManager {
    private const val PREFS = "smsreply_license"
    private const val K_KEY = "key"
    private const val K_ACTIVE = "active"
    private const val K_EXP = "expiresAt"
    private const val K_LAST = "lastVerified"
    private const val K_MAXSEEN = "maxSeen"      // highest trusted "now" ever seen (roll-back guard)
    private const val K_TRIAL_START = "trialStart"

    // Grace period after the server-provided expiry.
    private const val GRACE_MS = 72L * 60 * 60 * 1000

    // Free trial: server-independent, single millisecond constant.
    private const val TRIAL_MS = 7L * 24 * 60 * 60 * 1000 // 7 days

    private const val ENDPOINT = "https://license.example/verify"

    /** Public RSA verify key (X.509, base64). */
    private const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkfMs2SFOkMspbk/J8RBWdLWZ53YxE4BLZHUGROxKxpTihJ4IWO2Scqzp31v7RNliNI+8keq3/LCAyY9t4oKMegRBMqIM7452D2HJlJbFnKR/dNSjIijjOvCXRqxmt/HEiR4qdvOkEM4ZQ3EVB1sfvCheWBCGorQZwgVZisAHZyTOvOefo4QL3aSZ6UYC32ntIKy6UyVtMEnpsMS/zffUkbqdzkIxuaBRsabg1ucNcLzg01xI/79SjV8fRTH2SFyNaajyR5G9nhcpO95zjw2sZRYd0Fqooj3osGUOUOd2W+0onKG+8GR4KTHYBmpBQi5DEXYxagpoI9wMTNy9u+VPMQIDAQAB"

    // Re-verify at most once every 12h while the app runs.
    private const val CHECK_INTERVAL_MS = 12L * 60 * 60 * 1000

    /** Max. tolerated time-zone / clock-drift between device and server.
     *  Accepts legitimate user clock corrections, rejects real roll-back attacks. */
    private const val CLOCK_SLACK_MS = 24L * 60 * 60 * 1000

    /** Offline time window (premium kept without network). After
     *  LAST_SEEN + MAX_OFFLINE_MS = premium lapses. */
    private const val MAX_OFFLINE_MS = 7L * 24 * 60 * 60 * 1000

    private fun prefs(c: Context) =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setLicenseKey(c: Context, key: String) =
        prefs(c).edit().putString(K_KEY, key.trim()).apply()

    fun licenseKey(c: Context): String =
        prefs(c).getString(K_KEY, "") ?: ""

    /**
     * CLOCK RESET PROTECTION:
     * An attacker can set the device date back into the subscription window
     * (expiresAt > "now" -> premium remains) even after refund. We track the
     * highest trusted timestamp ever seen (server time and device time). If
     * current time is > CLOCK_SLACK_MS below that, we treat it as rolled back
     * and use the maximum. Legitimate smaller time corrections (time zone
     * travel) remain unaffected.
     */
    private fun clampedNow(c: Context): Long {
        val now = System.currentTimeMillis()
        val prefs = prefs(c)
        var maxSeen = prefs.getLong(K_MAXSEEN, 0L)
        // Defense against poisoned maxSeen (e.g. server emits future time): If
        // maxSeen is more than 48h in the future, it's certainly not real —
        // reset to now to prevent permanent lockout.
        if (maxSeen > now + 48L * 60 * 60 * 1000) {
            maxSeen = now
            // commit() writes synchronously so the reset value is on disk before the clamped time
            // is used.
            prefs.edit().putLong(K_MAXSEEN, maxSeen).commit()
        }
        // Only a drop of more than CLOCK_SLACK_MS below maxSeen is clamped; e.g. maxSeen at day 10
        // and a clock at day 9.5 passes through unchanged.
        return if (now < maxSeen - CLOCK_SLACK_MS) maxSeen else now
    }

    /** furthest future point in time we considered real (server or device). */
    private fun bumpMaxSeen(c: Context, vararg times: Long) {
        val p = prefs(c)
        val cur = p.getLong(K_MAXSEEN, 0L)
        // The current stored value and device time are always included, so the result never goes
        // below either; the list is never empty.
        val best = (times.toList() + cur + System.currentTimeMillis()).max()
        // Monotonic max.
        p.edit().putLong(K_MAXSEEN, best).apply()
    }

    /** true, when premium is active (paid or trial). */
    fun isPremiumActive(c: Context): Boolean {
        if (paidActive(c)) return true
        if (trialActive(c)) return true
        return false
    }

    /** paid path (real). */
    private fun paidActive(c: Context): Boolean {
        val p = prefs(c)
        if (!p.getBoolean(K_ACTIVE, false)) return false
        val exp = p.getLong(K_EXP, 0L)
        if (exp <= 0L) return false
        val now = clampedNow(c)
        // Paid access lasts until expiry plus the 72h grace, measured on the clamped clock.
        if (now > exp + GRACE_MS) return false        // server cap: > 72h gone
        val last = p.getLong(K_LAST, 0L)
        // last is 0 when never verified, so without a successful refresh this window is already
        // exceeded.
        return now - last <= MAX_OFFLINE_MS                        // offline window
    }

    /** Starts the trial on first app launch (server independent). Not
     *  re-started when already running / expired. */
    fun startTrialIfNeeded(c: Context) {
        val p = prefs(c)
        if (p.getLong(K_TRIAL_START, 0L) <= 0L) {
            // Trial start is written only once; clear() does not remove it, so the trial cannot be
            // restarted through it.
            p.edit().putLong(K_TRIAL_START, System.currentTimeMillis()).commit()
        }
        // Every launch advances the roll-back guard with the device time.
        bumpMaxSeen(c)
    }

    fun trialActive(c: Context): Boolean {
        val start = prefs(c).getLong(K_TRIAL_START, 0L)
        if (start <= 0L) return false
        val elapsed = clampedNow(c) - start
        // Range 0..TRIAL_MS inclusive; a start in the future (negative elapsed) counts as
        // inactive.
        return elapsed in 0 until (TRIAL_MS + 1)
    }

    /** remaining trial days (>= 0, 0 when not running). */
    fun trialDaysLeft(c: Context): Long {
        val start = prefs(c).getLong(K_TRIAL_START, 0L)
        if (start <= 0L) return 0L
        val elapsed = clampedNow(c) - start
        val left = TRIAL_MS - elapsed
        if (left <= 0) return 0L
        // Rounds up to whole days: 1 ms left reports 1 day, exactly 7 days left reports 7.
        return (left + 86_399_999) / 86_400_000
    }

    /** 0 none, 1 paid, 2 trial. */
    fun activeKind(c: Context): Int = when {
        // Paid takes precedence when both paid and trial are active.
        paidActive(c) -> 1
        trialActive(c) -> 2
        else -> 0
    }

    fun expiresAt(c: Context): Long = prefs(c).getLong(K_EXP, 0L)

    fun clear(c: Context) {
        // Only license fields are removed; trialStart and maxSeen stay.
        prefs(c).edit()
            .remove(K_KEY).remove(K_ACTIVE).remove(K_EXP).remove(K_LAST).commit()
    }

    /** remaining days (0 when unknown). */
    fun daysLeft(c: Context): Long {
        val exp = prefs(c).getLong(K_EXP, 0L)
        if (exp <= 0L) return 0L
        // Integer division truncates toward zero, so a past expiry within a day yields 0 and
        // further back yields negative days.
        return (exp - clampedNow(c)) / (24L * 60 * 60 * 1000)
    }

    /**
     * Re-verifies the key in the background at most every CHECK_INTERVAL_MS
     * (unless forced). Negative result at server -> access loss. On error:
     * stored state is kept, limited by MAX_OFFLINE_MS.
     */
    fun refresh(c: Context, force: Boolean = false) {
        val appCtx = c.applicationContext
        val p = prefs(appCtx)
        val key = licenseKey(appCtx)
        if (key.isBlank()) return
        val last = p.getLong(K_LAST, 0L)
        // The throttle uses the raw device clock, so setting the clock back delays the next check
        // until the interval passes.
        if (!force && System.currentTimeMillis() - last < CHECK_INTERVAL_MS) return

        Thread {
            val gid = try {
                Settings.Secure.getString(
                    appCtx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            } catch (e: Exception) { "" }
            try {
                val u = URL("$ENDPOINT?key=${enc(key)}&device=${enc(gid)}")
                val conn = u.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                conn.requestMethod = "GET"
                // Any non-200 reply leaves the stored state untouched.
                if (conn.responseCode != 200) { conn.disconnect(); return@Thread }
                val body = BufferedReader(
                    InputStreamReader(conn.inputStream, "UTF-8")
                ).use { it.readText() }
                conn.disconnect()
                val arr = JSONObject(body)
                // Verify server response signature — without valid sig no trust.
                if (LicenseSignature.verify(PUBLIC_KEY, arr)) {
                    val active = arr.optBoolean("active", false)
                    val expiresAt = arr.optLong("expiresAt", 0L)
                    // When serverTime is absent the device time is used, but the signature was
                    // checked over 0 for that field.
                    val serverNow = arr.optLong("serverTime", System.currentTimeMillis())
                    p.edit()
                        .putBoolean(K_ACTIVE, active)
                        .putLong(K_EXP, expiresAt)
                        .putLong(K_LAST, System.currentTimeMillis())
                        .apply()
                    // Advance the roll-back guard on the trusted server time.
                    bumpMaxSeen(appCtx, serverNow)
                }
                // Invalid signature → do nothing; stored state is kept.
            } catch (e: Exception) {
                // Offline / server error: don't cancel locally.
            }
        }.start()
    }

    /**
     * Encoding keeps keys with '&', '=' or spaces from breaking the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
