/*
 * Keeps the saved selection on a listed child, else stores the first child's id.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.drabevan.model.ChildProfile

internal fun FamilyRepository.chooseAvailableChild(
    preferences: MutablePreferences,
    children: List<ChildProfile>,
) {
    // A still-present selection is left untouched.
    if (children.any { it.id == preferences[selectionKey()] }) return
    preferences[selectionKey()] = children.firstOrNull()?.id.orEmpty()
}
