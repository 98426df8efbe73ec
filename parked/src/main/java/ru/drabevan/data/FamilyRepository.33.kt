package ru.drabevan.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.Json
import ru.drabevan.model.CloudState
import ru.drabevan.model.CompletionResult
import ru.drabevan.model.LearningCompletionProof
import ru.drabevan.model.LearningGameState
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.NotebookState
import ru.drabevan.model.TaskDefinition

// This file shows one part of the FamilyRepository class: the observing, loading, saving
// and completing of learning tasks. The members used here but declared in other parts are:
//   fun getFamilyScope(): String
//   suspend fun loadLearningTask(childId: String, taskId: String): Result<LearningTaskRecord>
//   suspend fun <T> learningTransaction(block: suspend () -> T): T
//   fun learningKind(payload: TaskPayload): String
//   suspend fun updateCloudState()
//   private fun scheduleSync(parent: Boolean)
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository : AutoCloseable {
    private val mutableCloudState: MutableStateFlow<CloudState>
    private val db: LumiDatabase
    private val dao: LumiDao
    private val json: Json

    // Reloads the task whenever the cloud state or the documents table changes.
    fun observeLearningTask(childId: String, taskId: String): Flow<LearningTaskRecord?> =
        combine(mutableCloudState, db.invalidationTracker.createFlow("documents")) { _, _ ->
            loadLearningTask(childId, taskId).getOrNull()
        }

    /**
     * Every learningTask document for this child in the current family scope is decoded before the
     * kind filter, so one payload that fails to decode fails the whole call.
     */
    suspend fun latestLearningTask(childId: String, kind: String): Result<LearningTaskRecord?> = guarded {
        dao.documents("learningTask", childId, getFamilyScope())
            .map { json.decodeFromString<LearningTaskRecord>(it.payload) }
            .filter { learningKind(it.definition.payload) == kind }
            .latestRestorableLearningTask()
    }

    /**
     * Saving goes through learningTransaction but, unlike completion, neither refreshes the cloud
     * state nor schedules a sync.
     */
    suspend fun saveNotebook(childId: String, definition: TaskDefinition, state: NotebookState): Result<Unit> = guarded {
        learningTransaction { saveNotebookTransaction(childId, definition, state) }
    }

    suspend fun saveGame(childId: String, definition: TaskDefinition, state: LearningGameState): Result<Unit> = guarded {
        learningTransaction { saveGameTransaction(childId, definition, state) }
    }

    suspend fun completeLearningTask(childId: String, proof: LearningCompletionProof): Result<CompletionResult> = guarded {
        // The cloud-state refresh and the sync with parent = false run only after the transaction
        // returns, so a throwing completion triggers neither.
        learningTransaction { completeLearningTaskTransaction(childId, proof) }.also {
            updateCloudState()
            scheduleSync(parent = false)
        }
    }

}
