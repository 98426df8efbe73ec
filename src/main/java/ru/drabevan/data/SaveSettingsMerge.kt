/*
 * A preference edit callback that keeps the stored settings and takes only some fields from the
 * new value.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.drabevan.model.AppSettings

internal class SaveSettingsMerge(
    private val repository: FamilyRepository,
    private val value: AppSettings,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // A missing entry falls back to default AppSettings, so the first merge stores the
        // defaults plus the four copied fields.
        val current = preferences[repository.settingsKey]
            ?.let { repository.json.decodeFromString<AppSettings>(it) }
            ?: AppSettings()
        // Only the model paths and the onboarding flag are taken from the new value.
        preferences[repository.settingsKey] = repository.json.encodeToString(
            current.copy(
                llmPath = value.llmPath,
                speechPath = value.speechPath,
                ttsPath = value.ttsPath,
                onboardingDone = value.onboardingDone,
            ),
        )
    }

}
