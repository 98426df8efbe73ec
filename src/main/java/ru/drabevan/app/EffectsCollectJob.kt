/*
 * Connects the view model's effect stream to an EffectCollector built from the UI objects held
 * here. The repeat scope is supplied per run rather than at construction, so each run can hand
 * biometric prompts a different scope.
 */
package ru.drabevan.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope

internal class EffectsCollectJob(
    private val model: LumiViewModel,
    private val scope: CoroutineScope,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val audio: LumiAudioPlayer,
    private val lifecycle: Lifecycle,
    private val stack: NavBackStack<NavKey>,
    private val context: Context,
    private val soundEnabled: State<Boolean>,
    private val recording: State<Boolean>,
    private val snackbar: SnackbarHostState
) {
    /**
     * Suspends for as long as collection lasts, which ends when the effects flow completes or the
     * calling coroutine is cancelled. Each call builds a fresh EffectCollector around the given
     * repeatScope, and effects are handled one at a time in emission order.
     */
    suspend fun run(repeatScope: CoroutineScope) {
        model.effects.collect(
            EffectCollector(
                repeatScope,
                scope,
                exporter,
                audio,
                lifecycle,
                stack,
                context,
                model,
                soundEnabled,
                recording,
                snackbar
            )
        )
    }
}
