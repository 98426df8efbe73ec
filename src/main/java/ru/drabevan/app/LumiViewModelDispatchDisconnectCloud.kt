/*
 * Disconnects the cloud, rethrowing any failure to the caller.
 */
package ru.drabevan.app

internal suspend fun LumiViewModel.dispatchDisconnectCloud() {
    family.disconnectCloud().getOrThrow()
}
