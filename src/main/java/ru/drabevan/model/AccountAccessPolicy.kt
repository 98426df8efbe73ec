/*
 * Turns a CloudState into AccountCapabilities, where the three access flags share one readiness
 * check and login is required until the account is linked.
 */
package ru.drabevan.model

object AccountAccessPolicy {
    fun capabilities(state: CloudState): AccountCapabilities {
        // Linked requires all three conditions: enabled, a non-blank familyId and a prior Google
        // authentication.
        val linked = state.enabled && state.familyId.isNotBlank() && state.previouslyGoogleAuthenticated
        val ready = linked && !state.importRequired
        return AccountCapabilities(
            canUseCachedFamily = ready,
            canRequestServerStories = ready,
            canRequestServerDefinitions = ready,
            requiresGoogleLogin = !linked,
        )
    }
}
