package ru.drabevan.data

import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.MascotNames
import ru.drabevan.model.Story
import ru.drabevan.model.StoryGenerationProgress
import ru.drabevan.model.StoryPolicy

class FamilyRepository(private val context: Context, initialSealer: SessionSealer? = null) : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; encodeDefaults = true }
    private val db = LumiDatabase.get(context)
    private val dao = db.dao()

    private val cloudMutex = Mutex()
    private val mutableCloudState = MutableStateFlow(
        RepositoryCloudStateSerialization.fromPersisted(
            RepositoryCloudStateSerialization.loadPersisted(dao, familyScope, json)
        )
    )

    /** Settles a pending settings conflict against the family fetched from the parent API. */
    suspend fun resolveSettingsConflict(keepLocal: Boolean): Result<Unit> = guarded {
        requireParent()
        // The conflict state is read under the same lock that guards cloud updates.
        cloudMutex.withLock {
            val state = mutableCloudState.value
            require(state.settingsConflict) { "Нет конфликта настроек" }
            val api = api("parent")
            // The family is fetched before the transaction opens, so no network call runs inside
            // the database transaction.
            val remote = api.family()
            db.withTransaction {
                settleConflictTransaction(dao, json, familyScope, keepLocal, remote)
            }
            // The conflict flag is cleared only after the transaction commits; if settling throws,
            // the conflict stays pending.
            mutableCloudState.update { it.copy(message = "", settingsConflict = false) }
            updateCloudState()
        }
    }

    suspend fun generateStory(childId: String, topic: String, simpler: Boolean = false, requestedPages: Int = 2, onProgress: (StoryGenerationProgress) -> Unit = {}): Result<Story> = guarded {
        requireGenerationAccess()
        require(requestedPages in 1..20) { "Выберите от одной до двадцати страниц" }
        val blob = dao.document("child:$childId", familyScope) ?: throw FamilyFailure("Профиль не найден")
        val child = json.decodeFromString(ChildProfile.serializer(), blob.payload)
        val app = settings.first()
        var level = if (app.autoLevel) child.skills.readingLevel else app.readingLevel
        // Simpler lowers the level by one but never below 1: level 3 becomes 2, level 1 stays 1.
        if (simpler) level = (level - 1).coerceAtLeast(1)
        // The topic is cut to 200 characters, and the stored story keeps the same cut topic.
        val body = GenerationRequest(childId, "story", topic.take(200), mascotName = MascotNames.normalize(child.mascotName), simpler = simpler, pageCount = requestedPages)
        val generated = generate(body, onProgress)
        // The story is checked against the adjusted level, so a simpler request is validated at
        // the lowered level.
        if (!StoryPolicy.validGeneratedStory(generated, level, requestedPages)) {
            throw FamilyFailure("Сервер вернул незавершённый рассказ или неверное число страниц. Попробуйте другую тему.", "invalid_story")
        }
        Story(UUID.randomUUID().toString(), topic.take(200), generated, level, System.currentTimeMillis(), data = requestedPages)
    }

}
