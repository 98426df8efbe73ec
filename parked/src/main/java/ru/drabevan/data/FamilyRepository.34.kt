package ru.drabevan.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.drabevan.model.AppSettings
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.ClockDefinition
import ru.drabevan.model.HintResult
import ru.drabevan.model.LearningGameState
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.LearningValidator
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MemoryDefinition
import ru.drabevan.model.MemoryState
import ru.drabevan.model.NotebookEngine
import ru.drabevan.model.NotebookState
import ru.drabevan.model.PatternDefinition
import ru.drabevan.model.RouteDefinition
import ru.drabevan.model.ShopDefinition
import ru.drabevan.model.StoryOrderDefinition
import ru.drabevan.model.TaskAuthority
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.TaskPayload
import ru.drabevan.model.WordContextDefinition
import ru.drabevan.model.learningJson

class FamilyRepository(
    internal val db: LumiDatabase,
    internal val dao: LumiDao,
    internal val json: Json,
    private val settings: Flow<AppSettings>
) : AutoCloseable {
    suspend fun openMathHint(childId: String, taskId: String, hintId: String): Result<HintResult> = guarded {
        learningTransaction {
            val record = learningRecord(childId, taskId)
            require(record.definition.payload is MathDefinition) { "Подсказка поддерживается только для примера" }
            val notebookState = requireNotNull(record.state)
            val nextStateVersion = notebookState.stateVersion + 1
            // The hint clears the opaque state and bumps both the state version and the record
            // version, with a fresh mutation id, so older snapshots of this task no longer match.
            val stateWithHint = record.copy(state = notebookState.copy(opaque = null, stateVersion = nextStateVersion, mutationID = newId()), usedHints = record.usedHints + 1, version = record.version + 1)
            saveLearningRecord(stateWithHint)
            // Without an authority the hint costs nothing.
            val amount = stateWithHint.authority?.hintCostCents ?: 0L
            // The flag turns true from the third hint on (usedHints 3 or more).
            val hint = HintResult(taskId, stateWithHint.usedHints, stateWithHint.usedHints > 2, hintId, amount)
            // The event id is built from task, hint count and cost (for example "t1:2:50"), so
            // replaying the same hint gives the same id and a new hint gives a new one.
            queueLearningEvent(childId, "hint", buildJsonObject {
                put("taskID", taskId)
                put("usedHints", stateWithHint.usedHints)
                put("deductCents", amount)
            }, learningEventId(childId, "hint", "${taskId}:${stateWithHint.usedHints}:${amount}"), emptyList(), taskId)
            hint
        }.also {
            // Cloud update and sync run only after the transaction returned; a failed block skips
            // them.
            updateCloudState()
            scheduleSync(false)
        }
    }

    internal suspend fun persistNewLearningTask(definition: TaskDefinition): LearningTaskRecord {
        LearningValidator.validateDefinition(definition)
        // Settings are read once before the transaction opens.
        val currentSettings = settings.first()
        return learningTransaction {
            // The task is refused when the child profile is missing; the check runs in the same
            // transaction as the save.
            val profile = dao.document("child:${definition.childId}", familyScope)?.payload?.let {
                json.decodeFromString<ChildProfile>(it)
            } ?: throw IllegalArgumentException("Профиль не найден")
            val mathPlan = if (definition.payload is MathDefinition) NotebookEngine.plan(definition) else null
            // An authority is built only for the "local" scope. Math tasks take mathReward and
            // hintPrice, others gameRewardCents or 0 with free hints.
            val authority = if (familyScope == "local") {
                TaskAuthority(
                    principalId = "local",
                    priceCents = if (mathPlan != null) currentSettings.mathReward else currentSettings.learningV2?.gameRewardCents ?: 0L,
                    hintCostCents = if (mathPlan != null) currentSettings.hintPrice else 0L
                )
            } else null
            val notebookState = mathPlan?.let {
                NotebookState(
                    taskID = definition.id,
                    currentEntryID = it.entryOrder.firstOrNull().orEmpty(),
                    currentStepID = it.steps.firstOrNull()?.id.orEmpty()
                )
            }
            // Game state exists only for non-math tasks, with memory state only for memory
            // payloads.
            val gameState = if (mathPlan == null) LearningGameState(memory = (definition.payload as? MemoryDefinition)?.let { MemoryState() }) else null
            val record = LearningTaskRecord(
                definition = definition,
                state = notebookState,
                gameState = gameState,
                authority = authority,
                createdAt = System.currentTimeMillis()
            )
            saveLearningRecord(record)
            // Keyed on the task id, so registering the same task again reuses the event id.
            queueLearningEvent(definition.childId, "task.registered", buildJsonObject {
                put("definition", learningJson.encodeToJsonElement(TaskDefinition.serializer(), definition))
            }, learningEventId(definition.childId, "task.registered", definition.id), emptyList(), definition.id)
            record
        }.also { updateCloudState(); scheduleSync(false) }
    }

    internal fun learningKey(childId: String, taskId: String) = "learningTask:$childId:$taskId"

    /**
     * An exception from the block rolls back every write made inside it.
     */
    internal suspend fun <T> learningTransaction(block: suspend () -> T): T = db.withTransaction {
        block()
    }

    internal suspend fun learningRecord(childId: String, taskId: String): LearningTaskRecord {
        val record = dao.document(learningKey(childId, taskId), familyScope)?.payload?.let {
            json.decodeFromString(LearningTaskRecord.serializer(), it)
        } ?: throw FamilyFailure("Задание не найдено", "task_not_found")
        // A stored record belonging to another child is rejected with IllegalArgumentException.
        require(record.definition.childId == childId)
        return record
    }

    internal suspend fun saveLearningRecord(record: LearningTaskRecord) {
        dao.save(DocumentEntity(learningKey(record.definition.childId, record.definition.id), "learningTask", record.definition.childId, json.encodeToString(LearningTaskRecord.serializer(), record), familyScope))
    }

    // Name-based UUID: the same scope, child, type and semantic key always give the same id.
    internal fun learningEventId(childId: String, type: String, semantic: String): String =
        UUID.nameUUIDFromBytes("$familyScope:$childId:v2:$type:$semantic".toByteArray()).toString()

    internal fun learningKind(payload: TaskPayload): String = when (payload) {
        is MathDefinition -> "math"
        is ClockDefinition -> "clock"
        is ShopDefinition -> "shop"
        is PatternDefinition -> "pattern"
        is MemoryDefinition -> "memory"
        is WordContextDefinition -> "word_context"
        is StoryOrderDefinition -> "story_order"
        is RouteDefinition -> "route"
    }
}
