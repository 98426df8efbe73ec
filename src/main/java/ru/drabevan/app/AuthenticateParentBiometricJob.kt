/*
 * Turns a parent biometric request into a dispatched result for the view model. It shows a prompt
 * through ParentBiometricPrompt when the context is an Activity, then reports the returned Cipher
 * as authenticated or a missing one as cancelled. Cancellation of the coroutine also reports a
 * cancellation before it propagates.
 */
package ru.drabevan.app

import android.app.Activity
import android.content.Context
import java.util.concurrent.CancellationException
import javax.crypto.Cipher

internal class AuthenticateParentBiometricJob(
    private val context: Context,
    private val model: LumiViewModel,
    private val effect: Effect
) {
    suspend fun run() {
        // The cast throws ClassCastException if the job was built with any other Effect, so
        // callers must pass only AuthenticateParentBiometric.
        val operation = (effect as Effect.AuthenticateParentBiometric).operation
        try {
            // Without an Activity no prompt can be shown, which counts as a cancellation.
            val cipher: Cipher? = (context as? Activity)?.let { ParentBiometricPrompt(it).authenticate(operation) }
            if (cipher == null) {
                model.dispatch(Action.ParentBiometricCancelled(operation))
            } else {
                model.dispatch(Action.ParentBiometricAuthenticated(operation, cipher))
            }
        } catch (error: CancellationException) {
            model.dispatch(Action.ParentBiometricCancelled(operation))
            throw error
        }
    }
}
