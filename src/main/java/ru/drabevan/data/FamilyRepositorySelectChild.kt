/*
 * Writes the id under selectionKey() into the passed preferences to record the chosen child.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun FamilyRepository.applySelectChild(preferences: MutablePreferences, id: String) {
    preferences[selectionKey()] = id
}
