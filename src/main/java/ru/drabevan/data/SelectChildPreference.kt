/*
 * Records the child's id as the selected child in the preferences being edited.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.drabevan.model.ChildProfile

internal fun FamilyRepository.selectChildPreference(
    preferences: MutablePreferences,
    child: ChildProfile,
) {
    preferences[selectionKey()] = child.id
}
