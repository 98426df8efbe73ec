package ru.drabevan.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import ru.drabevan.model.AppSettings
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.CloudState

class FamilyRepository @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val dao: LumiDao,
    private val prefs: DataStore<Preferences>,
    private val oauth: GoogleOAuthClient,
    private val keys: LocalKeyStore,
    private val calendar: CalendarRepository,
    private val conflicts: ConflictRepository,
    private val errors: ErrorJournal,
    private val credentials: CloudCredentialStore,
) : AutoCloseable {
    private val json = Json {
        // Unknown fields in stored payloads are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val mutableCloudState = MutableStateFlow(CloudState())
    private suspend fun ensureCanSwitch(targetFamilyId: String? = null) {
        val current = credentials.record.familyId
        // Blocks leaving a family that still has unsynced actions. Re-entering the same family, or
        // having no family, passes. A null target blocks whenever the current family has anything
        // pending.
        if (current.isNotEmpty() && current != targetFamilyId && dao.pending(current).isNotEmpty()) {
            throw FamilyFailure("Сначала синхронизируйте сохранённые действия", "pending_family_switch")
        }
    }

    private suspend fun activateLogin() {
        val localChildren = dao.documents("child", scope = LOCAL_SCOPE).any()
        // Once resolved, the import choice stays resolved. With no local child documents there is
        // nothing to import, so it counts as resolved.
        credentials.save(credentials.record.copy(importResolved = credentials.record.importResolved || !localChildren))
        val remote = api("child").family()
        mergeRemote(remote)
        chooseAvailableChild()
        updateCloudState()
    }

    private suspend fun chooseAvailableChild() {
        val children = dao.documents("child", "", getFamilyScope()).map {
            json.decodeFromString(ChildProfile.serializer(), it.payload)
        }
        prefs.edit { preferences ->
            val known = preferences[CHILD_ID]
            // Keeps the stored child if it still exists in the family, otherwise falls back to the
            // first child.
            val next = children.firstOrNull { it.id == known }?.id ?: children.firstOrNull()?.id
            // The recovery message is written only when none is stored yet, and it is cleared as
            // soon as any child is available.
            if (next == null && preferences[FAMILY_RECOVERY] == null) {
                preferences[FAMILY_RECOVERY] = "У семейной учётной записи нет доступного профиля ребёнка. Повторите вход или создайте семейное рабочее пространство заново."
            } else if (next != null && preferences[CHILD_ID] != next) {
                preferences[CHILD_ID] = next
                preferences.remove(FAMILY_RECOVERY)
            } else if (next != null) {
                preferences.remove(FAMILY_RECOVERY)
            }
        }
    }

    private suspend fun updateCloudState() {
        val r = credentials.record
        mutableCloudState.update {
            it.copy(
                hasFamily = r.familyId.isNotEmpty(),
                familyId = r.familyId,
                role = r.role,
                pendingCount = if (r.familyId.isEmpty()) 0 else dao.pending(r.familyId).size,
                lastSyncedAt = r.lastSyncedAt,
                needsImportChoice = r.familyId.isNotEmpty() && !r.importResolved,
                localChildHint = dao.documents("child", scope = LOCAL_SCOPE).size,
                familyChildHint = if (r.familyId.isEmpty()) 0 else dao.documents("child", scope = r.familyId).size,
                googleAuthenticated = r.previouslyGoogleAuthenticated,
            )
        }
    }

    private fun wireSettings(value: AppSettings, includeLearning: Boolean = true): JsonObject =
        JsonObject(json.encodeToJsonElement(value).jsonObject.filterKeys {
            // Device-local paths and the onboarding flag never leave the device. learningV2 is
            // dropped only when includeLearning is false.
            it !in setOf("llmPath", "speechPath", "ttsPath", "onboardingDone") && (includeLearning || it != "learningV2")
        })

    override fun close() {
        errors.uninstall()
    }

    private companion object {
        const val LOCAL_SCOPE = "local"
    }
}
