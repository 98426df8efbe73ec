package ru.drabevan.data

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.VocabularyQuestion
import ru.drabevan.model.VocabularyTraining
import ru.drabevan.model.VocabularyTrainingResult

class FamilyRepository : AutoCloseable {
    private val cloudMutex: Mutex
    private val credentials: CloudCredentialStore
    private val http: CloudHttp
    private val dao: LumiDao
    private val json: Json
    private val testVocabularyApi: VocabularyCloudApi?
    suspend fun startVocabularyTraining(childId: String, requestId: String): Result<VocabularyTraining> =
        guarded {
            vocabularyRequest(childId) { cloud ->
                cloud.startVocabularyTraining(StartVocabularyTrainingRequest(childId, requestId))
            }.also { training ->
                validateVocabularyQuestion(training.question)
                // The reply must echo the request and child ids, and its question must match
                // questionId; any mismatch is rejected as a SyncFailure.
                if (training.requestId != requestId || training.childId != childId ||
                    training.question.id != training.questionId
                ) {
                    throw SyncFailure("Некорректный ответ тренажёра")
                }
            }
        }

    suspend fun answerVocabularyTraining(
        childId: String,
        id: String,
        optionId: String,
    ): Result<VocabularyTrainingResult> =
        guarded {
            vocabularyRequest(childId) { cloud ->
                cloud.answerVocabularyTraining(
                    id,
                    AnswerVocabularyTrainingRequest(optionId),
                )
            }
        }

    private fun validateVocabularyQuestion(question: VocabularyQuestion) {
        require(
            question.id.isNotBlank() &&
                question.word.isNotBlank() &&
                question.prompt.isNotBlank()
        )
        require(question.kind in setOf("meaning", "synonym", "context"))
        require(question.options.size in 2..5)
        // Option ids must be unique so an answer's optionId selects exactly one option.
        require(question.options.map { it.id }.distinct().size == question.options.size)
        require(question.options.all { it.id.isNotBlank() && it.text.isNotBlank() })
    }

    private suspend fun <T> vocabularyRequest(
        childId: String,
        refreshFamily: Boolean = true,
        block: suspend (VocabularyCloudApi) -> T,
    ): T {
        requireGenerationAccess()
        // Scope and child session are captured before locking so that a switch during the request is detected.
        val expectedScope = familyScope
        val expectedSession = credentials.record.child?.id
        cloudMutex.withLock {
            vocabularyRequestRequireCurrent(this, expectedScope, expectedSession)
            // The child profile must exist in the current family scope before any cloud call is
            // made.
            requireNotNull(
                dao.document("child:$childId", familyScope)
                    ?.let { json.decodeFromString<ChildProfile>(it.payload) }
            ) { "Профиль не найден" }
            api("child")
            // When testVocabularyApi is set, it takes precedence over the HTTP client.
            val api: VocabularyCloudApi = (testVocabularyApi ?: http.vocabularyChildApi)!!
            val result = block(api)
            // Stops here if the coroutine was cancelled during the call, so a cancelled request
            // neither merges family data nor returns its result.
            coroutineContext.ensureActive()
            vocabularyRequestRequireCurrent(this, expectedScope, expectedSession)
            if (refreshFamily) {
                val family = api("child").family()
                mergeRemote(family)
            }
            // Checked again after the family refresh, so the result is returned only for the scope
            // and child session captured at the start.
            vocabularyRequestRequireCurrent(this, expectedScope, expectedSession)
            return result
        }
    }
}

class SyncFailure(message: String) : Exception(message)
