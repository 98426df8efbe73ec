package ru.drabevan.data

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.util.UUID

class FamilyRepository(
    internal val db: LumiDatabase,
    internal val dao: LumiDao,
    internal val credentials: CloudCredentialStore,
    internal val json: Json,
    private val testApi: CloudApi? = null,
    private val testLearningApi: LearningCloudApi? = null
) : AutoCloseable {
    internal val cloudMutex = Mutex()

    suspend fun importLocalFamily(): Result<Unit> = guarded {
        if (!parentUnlocked() || credentials.session("parent") == null) {
            throw FamilyFailure("Для переноса родителю нужно войти")
        }
        cloudMutex.withLock {
            require(credentials.record.familyId.isNotEmpty())
            val importId = credentials.record.localImportId.ifEmpty { UUID.randomUUID().toString() }
            val saved = dao.document("import:$importId", "local")
            // A test API without a learning API, or a 404 from the capabilities endpoint, means no learning v2.
            val learningV2 = if (testApi != null && testLearningApi == null) {
                false
            } else {
                try {
                    learningApi("parent").capabilities().learningV2
                } catch (e: HttpException) {
                    // Any other HTTP error aborts the import.
                    if (e.code() != 404) throw e
                    false
                }
            }
            // A stored request for this import id is sent again unchanged; local state is read
            // only when none is stored.
            val previous = saved?.payload?.let {
                json.decodeFromString(ImportRequest.serializer(), it)
            } ?: db.withTransaction { dao.localState().toImportRequest(importId, learningV2) }
            // The import id is saved before the network call, so a retry after a failure or crash
            // reuses the same id instead of generating a new one.
            credentials.save(credentials.record.copy(localImportId = importId))
            val request = previous
            val reply = api("parent").importFamily(request)
            mergeRemote(reply)
            db.withTransaction { dao.importedFamilyState(request, reply, learningV2) }
            // Set only after the reply is merged and written locally.
            credentials.save(credentials.record.copy(localImportCompletedLocally = true))
            chooseAvailableChild()
            updateCloudState()
        }
    }
}
