/*
 * Updates the stored app settings by serializing a copy of the old settings in which only the
 * learningV2 part is replaced.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import ru.drabevan.model.AppSettings
import ru.drabevan.model.LearningSettingsV2

internal fun FamilyRepository.updateActivateLearningV2Preferences(
    preferences: MutablePreferences,
    old: AppSettings,
    next: LearningSettingsV2,
) {
    preferences[settingsKey] = json.encodeToString(old.copy(learningV2 = next))
}
