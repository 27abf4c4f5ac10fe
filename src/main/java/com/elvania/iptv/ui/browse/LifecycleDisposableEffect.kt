/*
 * Detaches the given observer from the owner's lifecycle when Compose disposes the effect, so it
 * stops receiving lifecycle events.
 */
package com.elvania.iptv.ui.browse

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Efecto Compose disposable para el ciclo de vida
 */
class LifecycleDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver
) : DisposableEffectResult {

    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}
