package com.example.smsreply

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.ContactsContract
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

// Keeps the screen on for up to three minutes while the contact is being typed in
fun activeContentLambda39(
    context: Context,
    state: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Holds the wake lock so the onDispose callback can release it. It stays null when the flag is
    // false or when acquiring throws.
    val wl = Ref.ObjectRef<PowerManager.WakeLock?>()
    if (activeContentLambda35(state)) {
        try {
            wl.element = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                    "smsreply:saisie_contact"
                )
            // The timeout is 3 × 60 × 1000 = 180000 ms. The lock lets go by itself after that,
            // even if dispose never runs.
            wl.element?.acquire(3 * 60 * 1000L)
        } catch (_: Exception) {}
    }
    // Checks isHeld first because the timeout may already have released the lock.
    return scope.onDispose { try { if (wl.element?.isHeld == true) wl.element?.release() } catch (_: Exception) {} }
}
private fun activeContentLambda35(state: MutableState<Boolean>): Boolean { return state.value }
private fun activeContentLambda36(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun activeContentLambda42(state: MutableState<String>): String { return state.value }
private fun activeContentLambda45(state: MutableState<String>): String { return state.value }
private fun activeContentLambda48(state: MutableState<String>): String { return state.value }
fun activeContentLambda51(state: MutableState<Boolean>) { activeContentLambda36(state, false) }

@Composable
private fun activeContentLambda68(s: String, scheme: ColorScheme, state: MutableState<String>, state1: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Numéro : $s", color = scheme.onSurfaceVariant, fontSize = 13.sp)
        OutlinedTextField(
            value = activeContentLambda42(state),
            onValueChange = { activeContentLambda63(state, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom") },
            singleLine = true
        )
        OutlinedTextField(
            value = activeContentLambda45(state1),
            onValueChange = { activeContentLambda65(state1, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Prénom") },
            singleLine = true
        )
        Text("Le contact sera créé directement dans le répertoire.", color = scheme.onSurfaceVariant, fontSize = 12.sp)
    }
}
private fun activeContentLambda63(state: MutableState<String>, s: String) { activeContentLambda43(state, s) }
private fun activeContentLambda65(state: MutableState<String>, s: String) { activeContentLambda46(state, s) }

@Composable
private fun activeContentLambda59(state: MutableState<String>, state1: MutableState<String>, context: Context, state2: MutableState<String>, s: String, state3: MutableState<Boolean>) {
    TextButton(onClick = { activeContentLambda57(context, s, state, state1, state2, state3) }) {
        Text("Créer")
    }
}
private fun activeContentLambda57(context: Context, s: String, state: MutableState<String>, state1: MutableState<String>, state2: MutableState<String>, state3: MutableState<Boolean>) {
    val last = activeContentLambda45(state1).trim()
    val first = activeContentLambda42(state).trim()
    // Both fields are trimmed first, so an input of spaces alone counts as missing. For example, "
    // Dupont " and "Marie" give "Dupont Marie".
    if (first.isNotBlank() && last.isNotBlank()) {
        val fullName = "$first $last"
        // The name is stored and the dialog closed before the background write, so the screen
        // updates without waiting on the contacts provider.
        activeContentLambda49(state2, fullName)
        activeContentLambda36(state3, false)
        // The application context is what the worker thread uses for the contact write and the
        // pending store.
        val ctx = context.applicationContext
        // The contact write runs off the main thread.
        Thread {
            val ok = ContactHelper.createContact(ctx, fullName, s)
            if (ok) {
                // The pending entry is dropped only after a successful write. The cache is cleared
                // so the next lookup finds the new contact.
                PendingContactStore.remove(ctx, s)
                ContactHelper.clearCache()
                // The worker thread has no looper, so the Toast is posted to the main thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "Contact créé : $fullName", Toast.LENGTH_SHORT).show()
                }
            } else {
                // Keep the identity and open the system contact editor instead
                PendingContactStore.put(ctx, s, fullName)
                Handler(Looper.getMainLooper()).post {
                    try {
                        val insertIntent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
                            type = ContactsContract.Contacts.CONTENT_TYPE
                            putExtra(ContactsContract.Intents.Insert.NAME, fullName)
                            putExtra(ContactsContract.Intents.Insert.PHONE, s)
                            // NEW_TASK is needed because the context is not guaranteed to be an
                            // Activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(insertIntent)
                    } catch (e: Exception) {
                        // This path runs when nothing can handle the insert intent. The identity
                        // stays in PendingContactStore so the contact can be created later.
                        Toast.makeText(context, "Identité enregistrée · fiche à créer après l'appel", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    } else {
        Toast.makeText(context, "Nom et prénom obligatoires", Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun activeContentLambda62(state: MutableState<Boolean>) {
    TextButton(onClick = { activeContentLambda60(state) }) {
        Text("Annuler")
    }
}
private fun activeContentLambda60(state: MutableState<Boolean>) { activeContentLambda36(state, false) }

private fun activeContentLambda70(state: MutableState<Boolean>): Boolean { return state.value }
private fun activeContentLambda71(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun activeContentLambda73(state: MutableState<Boolean>): Boolean { return state.value }
private fun activeContentLambda74(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun activeContentLambda76(state: MutableState<Boolean>): Boolean { return state.value }
private fun activeContentLambda77(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun activeContentLambda79(state: MutableState<Boolean>): Boolean { return state.value }
private fun activeContentLambda80(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun activeContentLambda86(state: MutableState<TemplateStore.AppointmentType?>): TemplateStore.AppointmentType? { return state.value }
private fun activeContentLambda89(state: MutableState<Boolean>): Boolean { return state.value }
private fun activeContentLambda90(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun activeContentLambda92(state: MutableIntState): Int { return state.intValue }
private fun activeContentLambda95(state: MutableState<Boolean>): Boolean { return state.value }
private fun activeContentLambda96(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Back closes the innermost open layer first: state, then the appointment type, then state2. When
 * none is open, it moves the task to the back instead of finishing the activity.
 */
private fun activeContentLambda97(context: Context, state: MutableState<Boolean>, state1: MutableState<TemplateStore.AppointmentType?>, state2: MutableState<Boolean>) { if (activeContentLambda95(state)) { activeContentLambda96(state, false) } else if (activeContentLambda86(state1) != null) { activeContentLambda87(state1, null) } else if (activeContentLambda89(state2)) { activeContentLambda90(state2, false) } else { (context as? Activity)?.moveTaskToBack(true) } }
/**
 * The new value is sent after the toggle. If there is no service instance, only the on-screen
 * state changes.
 */
private fun activeContentLambda99(state: MutableState<Boolean>) { activeContentLambda71(state, !activeContentLambda70(state)); FcsiInCallService.instance?.setMutedState(activeContentLambda70(state)) }
/**
 * Turning the speaker on clears state1. Turning it off leaves state1 as it is.
 */
private fun activeContentLambda101(state: MutableState<Boolean>, state1: MutableState<Boolean>) { activeContentLambda74(state, !activeContentLambda73(state)); if (activeContentLambda73(state)) activeContentLambda77(state1, false); FcsiInCallService.instance?.setSpeaker(activeContentLambda73(state)) }
