/*
 * Switches to the cloud family, rethrowing any failure to the caller.
 */
package ru.drabevan.app

internal suspend fun LumiViewModel.dispatchUseCloud() {
    family.useCloudFamily().getOrThrow()
}
