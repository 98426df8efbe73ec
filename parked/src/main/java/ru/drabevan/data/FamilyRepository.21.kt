package ru.drabevan.data

import kotlinx.serialization.json.Json
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.VocabularyAssessment
import ru.drabevan.model.VocabularyAssessmentResult
import ru.drabevan.model.WordExplanation

class FamilyRepository(
    private val credentials: CloudCredentialStore,
    private val definitionLookup: DefinitionLookup,
    private val dao: LumiDao,
    private val json: Json,
) : AutoCloseable {
    /**
     * This drops the clarification flag and keeps only the text.
     */
    suspend fun defineWord(
        childId: String,
        word: String,
        context: String,
        simpler: Boolean,
    ): Result<String> = explainWord(childId, word, context, simpler).map { it.text }

    suspend fun explainWord(
        childId: String,
        word: String,
        context: String,
        simpler: Boolean = false,
    ): Result<WordExplanation> = guarded {
        // Fails when the family scope, the child session or the Google login changed while the lookup ran.
        fun requireCurrentRequest(
            scope: String,
            sessionId: String?,
        ) {
            check(getFamilyScope() == scope && credentials.record.child?.id == sessionId &&
                credentials.record.previouslyGoogleAuthenticated) { "Семья или сеанс изменились" }
        }

        requireGenerationAccess()
        // These are captured before the lookup so that requireCurrentRequest can compare against
        // them afterwards.
        val scope = getFamilyScope()
        val childSessionId = credentials.record.child?.id
        val profile = dao.document("child:$childId", getFamilyScope())
            ?.payload
            ?.let { json.decodeFromString(ChildProfile.serializer(), it) }
            ?: throw FamilyFailure("Профиль не найден")
        // The word is capped at 80 characters and the context at 3000. A word that is blank after
        // trimming fails the check below.
        val safeWord = word.trim().take(80)
        val safeContext = context.trim().take(3000)
        require(safeWord.isNotEmpty())
        // The word is lowercased, so "Cat" and "cat" share a cache entry. Context keeps its case.
        // Age and simpler mode get separate entries.
        val key = DefinitionKey(
            scope,
            childId,
            safeWord.lowercase(),
            safeContext,
            profile.age,
            simpler,
        )
        val response = definitionLookup.get(key) {
            explainWordResponse(childId, safeWord, safeContext, simpler, scope, childSessionId)
        }
        // The lookup suspends, so the family scope, child session or Google login may change
        // before it returns. The result is dropped unless all three still match the values
        // captured before it.
        requireCurrentRequest(scope, childSessionId)
        WordExplanation(response.definition, response.source == "clarification")
    }

    private fun requireGenerationAccess() {
        val record = credentials.record
        if (!record.previouslyGoogleAuthenticated) {
            throw FamilyFailure(
                "Для новых рассказов и объяснений родителю нужно войти через Google",
                "google_login_required",
            )
        }
        // A "local" scope is refused even after the import is resolved.
        if (!record.importResolved || getFamilyScope() == "local") {
            throw FamilyFailure(
                "Сначала выберите семейные профили или перенесите сохранённые занятия",
                "family_import_required",
            )
        }
    }

    suspend fun deleteStories(
        childId: String,
        storyIds: Set<String>,
    ): Result<Unit> = guarded {
        deleteStoriesRequest(storyIds, childId)
    }

    suspend fun startVocabularyAssessment(
        childId: String,
        requestId: String,
    ): Result<VocabularyAssessment> = guarded {
        startVocabularyAssessmentRequest(requestId, childId)
    }

    suspend fun completeVocabularyAssessment(
        childId: String,
        id: String,
        answers: Map<String, String>,
    ): Result<VocabularyAssessmentResult> = guarded {
        vocabularyRequest(childId, true) { it.completeVocabularyAssessment(id, childId, answers) }
    }

}
