/*
 * Ends a reading route's Compose disposable effect by first unregistering the lifecycle observer,
 * so that no further events arrive, and then passing the route, its view and the callback holder
 * to the deactivation step.
 */
package ru.drabevan.app

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ReadingRouteMicrophoneDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val route: ReadingRouteBindingState,
    private val view: View,
    private val latestRouteActiveDelegate: State<(ReadingRouteKey, Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Release the microphone binding when the route leaves composition
        deactivateReadingRouteMicrophoneBinding(route, view, latestRouteActiveDelegate)
    }
}
