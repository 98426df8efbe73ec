package ru.drabevan.data

import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.drabevan.model.LearningCatalog
import ru.drabevan.model.MascotNames

// This file is an excerpt of FamilyRepository. It holds the members that resolve
// API clients for a role, confirm the mascot name before a generation request, and
// load the learning catalog. Members used here but declared in other parts:
//
// val familyScope: String
// fun parentUnlocked(): Boolean
// private suspend fun syncLocked()
// private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository(
    context: Context,
    private val testApi: CloudApi? = null,
    private val testLearningApi: LearningCloudApi? = null,
) : AutoCloseable {
    private val applicationContext = context.applicationContext
    private val database = LumiDatabase.create(context)
    internal val dao: LumiDao = database.dao()
    internal val credentials = CloudCredentialStore(context)
    internal val http = CloudHttp(credentials)
    internal val json: Json = Json
    private var catalogCache: LearningCatalog? = null

    private fun requireCurrentRequest(scope: String, childId: String) {
        if (familyScope != scope || credentials.record.child?.id != childId || !credentials.record.previouslyGoogleAuthenticated) {
            throw FamilyFailure("Семья или сеанс изменились", "scope_changed")
        }
    }

    internal suspend fun api(role: String): CloudApi {
        if (role == "parent" && !parentUnlocked()) throw FamilyFailure("Для отправки родительских изменений нужен PIN")
        val session = credentials.session(role)
            ?: throw FamilyFailure(if (role == "parent") "Родителю нужно повторить вход через Google" else "Подключите семейный аккаунт")
        // Refresh the session when it expires within the next 30 seconds.
        if (session.expiresAt <= System.currentTimeMillis() + 30_000) {
            val refreshApi = testApi ?: http.publicApi
            val refreshed = refreshApi.refresh(RefreshRequest(session.refreshToken))
            // A refresh must return the same role and session id; otherwise this throws and the
            // stored credentials stay unchanged.
            require(refreshed.role == role && refreshed.id == session.id)
            credentials.update(refreshed)
        }
        // When testApi is set, it serves every role.
        return testApi ?: if (role == "parent") http.parentApi else http.childApi
    }

    @Throws(FamilyFailure::class)
    internal suspend fun confirmGenerationNameLocked(
        childId: String,
        expectedName: String,
        requestedScope: String,
    ) {
        if (requestedScope == "local") throw FamilyFailure("Для модели нужен семейный аккаунт")
        if (familyScope != requestedScope) throw FamilyFailure("Семья изменилась", "scope_changed")
        // A queued child.upsert for this child means the local mascot name has not reached the
        // server yet, so it must be synced first.
        val hasPendingChildProfile = dao.pending(requestedScope).any { entity ->
            val payload = json.parseToJsonElement(entity.payload).jsonObject
            payload["type"]?.jsonPrimitive?.content == "child.upsert" &&
                payload["childId"]?.jsonPrimitive?.content == childId
        }
        if (hasPendingChildProfile) {
            if (!parentUnlocked()) {
                throw FamilyFailure(
                    "Родителю нужно открыть настройки с PIN и подтвердить новое имя кролика синхронизацией",
                    "mascot_name_pending",
                )
            }
            syncLocked()
        }
        // syncLocked may switch the family, so the scope is checked again before any child request
        // is sent.
        if (familyScope != requestedScope) throw FamilyFailure("Семья изменилась", "scope_changed")
        val childFamily = api("child").family()
        require(childFamily.familyId == requestedScope) { "Получены данные другой семьи" }
        // Zero matches and duplicate matches both count as not found.
        val profile = childFamily.children.singleOrNull { it.profile.id == childId }?.profile
            ?: throw FamilyFailure("Профиль не найден")
        // Only the server name is normalized; expectedName is compared exactly as given.
        val currentName = MascotNames.normalize(profile.mascotName)
        if (currentName != expectedName) {
            throw FamilyFailure(
                "Имя кролика изменилось на другом устройстве. Синхронизируйте профиль и повторите запрос",
                "mascot_name_changed",
            )
        }
    }

    private suspend fun learningApi(role: String = "child"): LearningCloudApi {
        // Called only for its PIN check and session refresh; its client is not used.
        api(role)
        return testLearningApi ?: if (role == "parent") http.learningParentApi else http.learningChildApi
    }

    suspend fun learningCatalog(): Result<LearningCatalog> = guarded {
        // The catalog is read from assets only once. A failed read is not cached, so the next call
        // tries again.
        catalogCache ?: applicationContext.assets.open("catalog.json").bufferedReader().use {
            LearningCatalog.fromJson(it.readText())
        }.also { catalogCache = it }
    }
}
