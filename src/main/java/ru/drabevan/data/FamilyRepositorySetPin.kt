/*
 * Stores the encoded PIN and zeroes failedKey and lockedUntilKey so earlier failures and lock
 * times don't carry over.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun FamilyRepository.applyPin(preferences: MutablePreferences, encoded: String) {
    preferences[pinKey] = encoded
    preferences[failedKey] = 0
    preferences[lockedUntilKey] = 0
}
