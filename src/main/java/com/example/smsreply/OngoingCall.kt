package com.example.smsreply

import android.telecom.Call
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Appel en cours, posé par FcsiInCallService ; son état est un état Compose suivi par CallScreen. */
object OngoingCall {
    var state by mutableIntStateOf(Call.STATE_DISCONNECTED)
        private set

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, newState: Int) { state = newState }
    }

    var call: Call? = null
        set(value) {
            field?.unregisterCallback(callback)
            field = value
            value?.registerCallback(callback)
            // Sans appel, l'écran se ferme.
            state = value?.details?.state ?: Call.STATE_DISCONNECTED
        }

    fun number(): String = call?.details?.handle?.schemeSpecificPart ?: ""

    fun sendDtmf(c: Char) {
        call?.playDtmfTone(c)
        call?.stopDtmfTone()
    }

    fun hangup() {
        call?.disconnect()
    }
}
