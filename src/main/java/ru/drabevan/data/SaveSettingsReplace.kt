/*
 * A preference edit callback that overwrites the stored settings entry with the whole encoded
 * value and drops what was there before.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString
import ru.drabevan.model.AppSettings

internal class SaveSettingsReplace(
    private val repository: FamilyRepository,
    private val value: AppSettings,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[repository.settingsKey] = repository.json.encodeToString(value)
    }

}
