/*
 * Starts a parent biometric unlock, or enrollment when a PIN is given, and sends the operation to
 * the UI. The epoch captured at construction is compared with the model's current epoch to drop
 * stale requests.
 */
package ru.drabevan.app

import kotlinx.coroutines.flow.update

internal class BeginParentBiometricTask(
    private val enrollPin: String?,
    private val model: LumiViewModel,
    private val epoch: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // A null enrollPin selects unlock; a failed Result throws here and reaches the catch.
            val operation = (if (enrollPin == null) model.family.beginParentBiometricUnlock() else model.family.beginParentBiometricEnrollment(enrollPin)).getOrThrow()
            // A request that outlived the foreground or its epoch is dropped.
            if (!model.isForeground || epoch != model.parentBiometricEpoch) {
                model.family.cancelParentBiometric(operation)
                model.family.lock()
                return
            }
            model.resumeReadingIfReady()
            model.pendingBiometric = operation
            model.effectChannel.send(Effect.AuthenticateParentBiometric(operation))
        } catch (e: Exception) {
            // Only the request whose epoch is current clears busy, so a newer request keeps its
            // state.
            if (epoch == model.parentBiometricEpoch) {
                model.state.update { it.copy(parentBiometric = it.parentBiometric.copy(busy = false)) }
                model.refreshParentBiometric()
            }
            throw e
        } finally {
            // Runs after success, early return or failure.
            if (!model.isForeground || epoch != model.parentBiometricEpoch) model.family.lock()
        }
    }
}
