package com.example.smsreply

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Unregisters the requests tab observer when its DisposableEffect is disposed, so the lifecycle
 * never keeps a stale observer.
 */
class RequestsTabObserverDisposer(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
