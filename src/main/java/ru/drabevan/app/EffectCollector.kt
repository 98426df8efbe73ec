/*
 * Routes each Effect from the view model to the Android side. Biometric prompts, Google sign-in,
 * clearing credentials and snackbar messages run as separately launched coroutines, so emit
 * returns without waiting for them. File export, sound cues and back-stack changes run inline, so
 * they finish before the next effect is handled.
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
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class EffectCollector(
    private val repeatScope: CoroutineScope,
    private val scope: CoroutineScope,
    private val exporter: ManagedActivityResultLauncher<String, Uri?>,
    private val audio: LumiAudioPlayer,
    private val lifecycle: Lifecycle,
    private val stack: NavBackStack<NavKey>,
    private val context: Context,
    private val model: LumiViewModel,
    private val soundEnabled: State<Boolean>,
    private val recording: State<Boolean>,
    private val snackbar: SnackbarHostState
) : FlowCollector<Effect> {
    override suspend fun emit(effect: Effect) {
        when (effect) {
            is Effect.AuthenticateParentBiometric -> repeatScope.launch {
                AuthenticateParentBiometricJob(context, model, effect).run()
            }
            is Effect.GoogleCredential -> scope.launch {
                GoogleCredentialJob(context, effect, model).run()
            }
            Effect.ClearGoogleCredential -> scope.launch {
                ClearGoogleCredentialJob(context).run()
            }

            Effect.SaveFamilyFile -> exporter.launch("lumi-family.json")
            is Effect.PlayCue -> audio.play(
                effect.cue,
                effect.eventId,
                soundEnabled.value,
                recording.value,
                lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
            )

            is Effect.Message -> scope.launch {
                ShowMessageJob(snackbar, effect).run()
            }

            // Popping only when more than one entry remains means the root page is never removed,
            // and a Back on a single-page stack does nothing.
            Effect.Back -> if (stack.size > 1) stack.removeLastOrNull()
            is Effect.Navigate -> {
                // The reading library is shown through the "my stories" page.
                val target = if (effect.screen == Screen.READING_LIBRARY) Screen.MY_STORIES else effect.screen
                val page = Page(target)
                // Main screens replace the whole back stack; other pages are pushed unless already on top.
                if (target in mainScreens) {
                    stack.clear()
                    stack.add(page)
                } else if (stack.lastOrNull() != page) {
                    stack.add(page)
                }
            }
        }
    }
}
