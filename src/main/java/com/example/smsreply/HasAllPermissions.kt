/*
 * Lists the runtime permissions the app requests and checks whether every one of them is granted.
 */
package com.example.smsreply

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** Les autorisations que l'application demande (appels, SMS, contacts, calendrier, notifications). */
val APP_PERMISSIONS: Array<String> = listOfNotNull(
    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
    Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
    Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null
).toTypedArray()

/**
 * Returns true only when every listed permission is granted. POST_NOTIFICATIONS is in the list
 * only from API 33, so older devices are not held back by it.
 */
fun hasAllPermissions(context: Context): Boolean = APP_PERMISSIONS.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}
