/*
 * Saves app settings in two places when invoked: the preference store, through one of two edit
 * callbacks chosen by family scope, and one settings document row tagged with that scope.
 */
package ru.drabevan.data

import androidx.datastore.preferences.core.edit
import kotlinx.serialization.encodeToString
import ru.drabevan.model.AppSettings

internal class SaveSettings(
    private val repository: FamilyRepository,
    private val value: AppSettings,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // The local scope stores the whole settings; other scopes merge into the stored ones.
        if (repository.familyScope == "local") {
            repository.prefs.edit(SaveSettingsReplace(repository, value))
        } else {
            repository.prefs.edit(SaveSettingsMerge(repository, value))
        }
        // Unlike the merged preference entry, this document always holds the full new value.
        repository.dao.save(
            DocumentEntity(
                id = "settings:",
                kind = "settings",
                childId = "",
                payload = repository.json.encodeToString(value),
                familyId = repository.familyScope
            )
        )
    }
}
