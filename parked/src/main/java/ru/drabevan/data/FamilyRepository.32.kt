package ru.drabevan.data

import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import ru.drabevan.model.GameTaskRequest
import ru.drabevan.model.LearningGenerationRequest
import ru.drabevan.model.LearningSettingsV2
import ru.drabevan.model.LearningTaskFactory
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.MathTask
import ru.drabevan.model.MathTaskRequest

class FamilyRepository internal constructor(
    private val dao: LumiDao,
    private val json: Json
) : AutoCloseable {

    suspend fun createMathTask(childId: String, request: MathTaskRequest): Result<LearningTaskRecord> =
        guarded {
            // When the stored settings have no learningV2 section, a default LearningSettingsV2 is
            // used, so a missing section never blocks math task creation.
            val definition = LearningTaskFactory.math(childId, request, settings.first().learningV2 ?: LearningSettingsV2())
            persistNewLearningTask(definition)
        }

    suspend fun generateLearningTask(request: LearningGenerationRequest): Result<LearningTaskRecord> =
        guarded {
            generateLearningTaskBody(request)
        }

    suspend fun createGameTask(childId: String, request: GameTaskRequest): Result<LearningTaskRecord> =
        guarded {
            // The catalog is read before the transaction. getOrThrow rethrows a failed lookup, so
            // no transaction starts without a catalog.
            val catalog = learningCatalog().getOrThrow()
            learningTransaction { createGameTransaction(childId, catalog, request) }
        }

    suspend fun importLegacyMathDraft(
        childId: String,
        task: MathTask,
        enteredValues: Map<String, String>,
        hasPriorWork: Boolean = false
    ): Result<LearningTaskRecord> =
        guarded {
            learningTransaction {
                importLegacyMathDraftTransaction(childId, task, hasPriorWork, enteredValues)
            }
        }

    suspend fun loadLearningTask(childId: String, taskId: String): Result<LearningTaskRecord?> =
        guarded {
            // An absent document gives null rather than an exception, and only a present payload
            // is decoded.
            dao.document(learningKey(childId, taskId), familyScope)
                ?.let { json.decodeFromString<LearningTaskRecord>(it.payload) }
                // A stored task must belong to the requested child.
                ?.also { require(it.definition.childId == childId) }
        }

}
