package com.example.smsreply

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log

/**
 * Application : garde le rapport d'un crash non intercepté pour le prochain lancement, et démarre
 * l'essai gratuit au premier lancement.
 */
class FcsiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        LicenseManager.startTrialIfNeeded(this)

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // commit() rather than apply(): the process is about to die.
            try {
                prefs(this).edit().putString(K_REPORT, "${thread.name}: ${Log.getStackTraceString(error)}").commit()
            } catch (_: Exception) {}
            // The crash goes on as it would have without us.
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        private const val PREFS = "smsreply_crash"
        private const val K_REPORT = "report"

        private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Rapport du crash précédent, une seule fois : copié dans le presse-papiers puis effacé. */
        fun consumeCrashLog(c: Context): String? {
            val report = prefs(c).getString(K_REPORT, null) ?: return null
            prefs(c).edit().remove(K_REPORT).apply()
            val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("crash", report))
            return report
        }
    }
}
