package ru.drabevan.data

import android.content.Context
import androidx.room.withTransaction
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.drabevan.model.BookIntegrity
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.Story

class FamilyRepository(
    context: Context,
    internal val credentials: CloudCredentialStore,
    private val testBookApi: BookCloudApi? = null,
) : AutoCloseable {
    internal val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    internal val db: LumiDatabase = LumiDatabase.getInstance(context)
    internal val dao: LumiDao = db.family()
    internal val cloudMutex = Mutex()
    internal val http = CloudHttp(credentials)

    /**
     * Saves a book for the child under the cloud lock. The result is stored only if the family
     * scope and the session did not change while the request was running.
     */
    suspend fun saveBook(childId: String, bookId: String): Result<Story> = guarded {
        requireGenerationAccess()
        // Only 1 to 80 lowercase letters, digits or hyphens pass.
        require(bookId.matches(Regex("[a-z0-9-]{1,80}"))) { "Книга не найдена" }
        cloudMutex.withLock {
            val scope = getFamilyScope()
            val sessionChildId = credentials.record.child?.id
            // The profile only has to exist locally; the decoded value is not kept.
            dao.document("child:$childId", getFamilyScope())
                ?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }
                ?: throw IllegalArgumentException("Профиль не найден")
            api("child")
            // Tests may supply their own book API.
            (testBookApi ?: http.bookChildApi).save(bookId, BookSaveRequest(childId)).let {
                // A cancelled caller stops here, before anything is written.
                coroutineContext.ensureActive()
                // The request can outlast a family switch or sign-out, so its result is dropped
                // unless the scope, the session child and the Google sign-in flag still match the
                // values read before it.
                require(getFamilyScope() == scope && credentials.record.child?.id == sessionChildId && credentials.record.previouslyGoogleAuthenticated) { "Семья или сеанс изменились" }
                require(it.book.id == bookId && BookIntegrity.accepts(it.book, it.story)) { "Книга загружена не полностью или издание изменилось. Повторите загрузку." }
                // The saved-book update and the story insert commit together or not at all.
                db.withTransaction {
                    val savedChild = requireNotNull(dao.child("child:$childId", getFamilyScope()))
                    check(savedChild.cloudId == it.story.childId)
                    val saved = requireNotNull(dao.savedBook(it.book.id, getFamilyScope()))
                    // Throws if the story is already stored or the saved book points at another
                    // story or child, which rolls back the transaction.
                    check(saved.storyId == it.story.id && saved.childId == childId && !dao.storyExists(it.story.id, getFamilyScope()))
                    dao.upsertSavedBook(saved.copy(illustrationUrl = it.book.illustrationUrl))
                    dao
                        .upsert(listOf(StoryEntity("story:" + it.story.id, "story:" + it.story.id, "story", json.encodeToString(it.story), getFamilyScope())))
                    it.story
                }
            }
        }
    }
}
