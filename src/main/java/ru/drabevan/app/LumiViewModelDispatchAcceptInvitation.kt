/*
 * Accepts the trimmed invitation code, then switches to the cloud family; any failure is rethrown.
 */
package ru.drabevan.app

internal suspend fun LumiViewModel.dispatchAcceptInvitation(action: Action.AcceptInvitation) {
    val code = action.code.trim()
    family.acceptInvitation(code).getOrThrow()
    family.useCloudFamily().getOrThrow()
}
