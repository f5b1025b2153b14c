package com.example.smsreply

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Surveillance permanente : service au premier plan qui garde l'application active pour les
 * appels et SMS. Démarré au boot ou par le réglage quand la surveillance est activée.
 */
class MonitorService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sms)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Surveillance des appels active")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        NotificationHelper.manager(this) // crée le canal si besoin
        ServiceCompat.startForeground(this, NOTIF_MONITOR, notification,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        if (!TemplateStore.isMonitorEnabled(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIF_MONITOR = 1010
    }
}
