/*
 * Requests a Google credential and dispatches either the result, tagged with the effect's
 * challengeId, or a failure built by googleError.
 */
package ru.drabevan.app

import android.content.Context
import java.util.concurrent.CancellationException

internal class GoogleCredentialJob(
    private val context: Context,
    private val effect: Effect,
    private val model: LumiViewModel
) {
    suspend fun run() {
        val credential = effect as Effect.GoogleCredential
        try {
            model.dispatch(Action.GoogleResult(credential.challengeId, googleCredential(context, credential)))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            model.dispatch(Action.GoogleFailure(googleError(error)))
        }
    }
}
