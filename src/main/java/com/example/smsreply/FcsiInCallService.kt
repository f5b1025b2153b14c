/*
 * Takes calls from the telecom framework. Each added call is published through OngoingCall.call
 * and the companion's instance. A blocked number is rejected before any screen appears; any other
 * call opens CallActivity. Removal clears both references, and the audio helpers act on whichever
 * instance is current.
 */
package com.example.smsreply

import android.content.Intent
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/** Lié par le système quand l'app est l'application de téléphone par défaut. */
class FcsiInCallService : InCallService() {

    override fun onCallAdded(call: Call) {
        instance = this
        OngoingCall.call = call
        // Numéro bloqué : appel rejeté aussitôt, sans écran.
        if (TemplateStore.isBlocked(this, OngoingCall.number())) {
            // Rejected without sending a text message, before CallActivity is started, so a
            // blocked caller never brings up a screen.
            call.reject(false, null)
            return
        }
        startActivity(Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCallRemoved(call: Call) {
        OngoingCall.call = null
        instance = null
    }

    fun setMutedState(on: Boolean) = setMuted(on)

    /**
     * Turning speaker or Bluetooth off routes audio back to the wired headset or earpiece.
     */
    fun setSpeaker(on: Boolean) =
        setAudioRoute(if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)

    fun setBluetooth(on: Boolean) =
        setAudioRoute(if (on) CallAudioState.ROUTE_BLUETOOTH else CallAudioState.ROUTE_WIRED_OR_EARPIECE)

    companion object {
        var instance: FcsiInCallService? = null
    }
}
