package ru.drabevan.app

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class ReducedMotionDisposable(
    private val context: Context,
    private val observer: ReducedMotionObserver,
) : DisposableEffectResult {
    /**
     * Stops updates once the effect leaves composition, avoiding writes to stale state.
     */
    override fun dispose() {
        context.contentResolver.unregisterContentObserver(observer)
    }
}
