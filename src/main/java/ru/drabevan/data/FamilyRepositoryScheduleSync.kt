/*
 * Syncs, waiting 250 ms for non-parents, and clears syncScheduled even if sync throws.
 */
package ru.drabevan.data

import kotlinx.coroutines.delay

internal suspend fun FamilyRepository.scheduleSyncJob(parent: Boolean) {
    try {
        if (!parent) delay(250)
        sync()
    } finally {
        syncScheduled.set(false)
    }
}
