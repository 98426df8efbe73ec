/*
 * Immutable snapshot of cloud sync status, counts, errors and flags; the defaults describe a
 * disabled, empty state.
 */
package ru.drabevan.model

data class CloudState(
    val enabled: Boolean = false,
    val familyId: String = "",
    val role: String = "",
    val pendingCount: Int = 0,
    val syncing: Boolean = false,
    val lastSyncedAt: Long = 0,
    val error: String = "",
    val importRequired: Boolean = false,
    val localChildrenCount: Int = 0,
    val remoteChildrenCount: Int = 0,
    val settingsConflict: Boolean = false,
    val previouslyGoogleAuthenticated: Boolean = false,
) {
    /**
     * Recomputed on each read by passing this whole snapshot to AccountAccessPolicy.capabilities.
     */
    val offlineAccessAllowed: Boolean get() = AccountAccessPolicy.capabilities(this).canUseCachedFamily
}
