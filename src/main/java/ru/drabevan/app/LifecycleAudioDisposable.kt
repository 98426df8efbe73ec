/*
 * Ends a Compose disposable effect by unregistering the lifecycle observer and only then closing
 * the audio player, so no later lifecycle event reaches the observer after the player is closed.
 */
package ru.drabevan.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleAudioDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: LumiAudioPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        player.close()
    }
}
