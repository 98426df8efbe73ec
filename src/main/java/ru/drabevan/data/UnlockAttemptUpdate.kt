/*
 * Records the outcome of one unlock attempt in stored preferences, clearing the failure count and
 * lock on success or counting the failure and setting a lock deadline.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences

internal class UnlockAttemptUpdate(private val valid: Boolean, private val repository: FamilyRepository) {
    operator fun invoke(
        preferences: MutablePreferences
    ) {
        if (valid) {
            preferences[repository.failedKey] = 0
            preferences[repository.lockedUntilKey] = 0L
            return
        }
        // A missing count reads as 0. The sixth failure locks for (6-4)*30 s = 60 s, and from the
        // 24th failure on, the lock stays at 600 s.
        val failures = (preferences[repository.failedKey] ?: 0) + 1
        preferences[repository.failedKey] = failures
        // From the fifth failure on, lock for 30 s per step, capped at 20 steps.
        if (failures >= 5) preferences[repository.lockedUntilKey] =
            System.currentTimeMillis() + (failures - 4).coerceAtMost(20) * 30_000L
    }
}
