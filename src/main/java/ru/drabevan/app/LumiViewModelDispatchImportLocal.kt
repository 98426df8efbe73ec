/*
 * Imports the local family, rethrowing any failure to the caller.
 */
package ru.drabevan.app

internal suspend fun LumiViewModel.dispatchImportLocal() {
    family.importLocalFamily().getOrThrow()
}
