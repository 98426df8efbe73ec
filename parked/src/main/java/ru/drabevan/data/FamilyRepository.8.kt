package ru.drabevan.data

import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.drabevan.model.AppSettings
import ru.drabevan.model.LearningTaskRecord
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// This file is one part of the FamilyRepository class. It holds the family
// actions for buying a hint and claiming a day or week reward.
// The members used here are declared in other parts of the class:
//   internal val familyScope: String
//   val settings: Flow<AppSettings>
//   suspend fun claimLearningDay(childId: String, periodId: String): Result<Unit>
//   suspend fun claimLearningWeek(childId: String, periodId: String): Result<Unit>
//   internal fun learningKey(childId: String, taskId: String): String
//   suspend fun <T> change(kind: String, childId: String, body: JsonObject, key: String, extra: String? = null, amount: Int? = null, block: suspend () -> T): T
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository : AutoCloseable {
    private val dao: LumiDao
    private val json: Json

    @OptIn(ExperimentalUuidApi::class)
    suspend fun buyHint(childId: String, taskId: String, index: Int): Result<Boolean> = guarded {
        // A task already recorded by the new learning flow takes its hints there.
        if (dao.document(learningKey(childId, taskId), familyScope)?.payload?.let { json.decodeFromString(LearningTaskRecord.serializer(), it) } != null) {
            throw FamilyFailure("Откройте помощь в новом задании", code = "v2_required")
        }
        if (settings.first().learningV2?.learningV2Required == true) {
            throw FamilyFailure("Откройте помощь в новом задании", code = "v2_required")
        }
        require(taskId.isNotBlank() && taskId.length <= 160 && index in 0..100)
        val price = settings.first().hintPrice
        change(
            kind = "hint.used",
            childId = childId,
            key = "hint:$taskId:$index",
            body = buildJsonObject {
                put("taskId", taskId)
                put("index", index)
            },
        ) {
            dao.reduceChild(childId, price, false, 0, taskId, familyScope) ?: return@change false
            dao.insertPlanReward(
                PlanRewardEntity(
                    key = "hint:$taskId:$index",
                    scope = familyScope,
                    id = Uuid.random().toString(),
                    childId = childId,
                    type = "hint",
                    title = "Подсказка для $taskId",
                    amount = -price,
                    status = "approved",
                    date = today().toString(),
                    taskId = taskId,
                ),
            )
            true
        }
    }

    suspend fun claimDay(childId: String, date: String): Result<Unit> = guarded {
        if (settings.first().learningV2?.learningV2Required == true) {
            claimLearningDay(childId, date).getOrThrow()
        } else {
            change("day.claim", childId, buildJsonObject { put("date", date) }, "day:$date") {
                val bonus = dayAlreadyCompleted(childId, date, dao, familyScope)
                dao.upsertDay(
                    DayCompletionEntity(
                        date = date,
                        scope = familyScope,
                        childId = childId,
                        completed = true,
                        bonusClaimed = bonus,
                    ),
                ) ?: return@change Unit
                if (bonus) dao.addChild(childId, today().daysUntil(LocalDate.parse(date)) * 1.0, 0.0, 0, familyScope) ?: return@change Unit
            }
        }
    }

    suspend fun claimWeek(childId: String, id: String): Result<Unit> = guarded {
        if (settings.first().learningV2?.learningV2Required == true) {
            claimLearningWeek(childId, id).getOrThrow()
        } else {
            change("week.claim", childId, buildJsonObject { put("week", id) }, "week:$id") {
                if (weekAlreadyRewarded(childId, id, dao, familyScope)) return@change
                dao.addChild(childId, 50.0, 10.0, 0, familyScope) ?: return@change
                dao.upsertWeek(WeekClaimEntity(id, familyScope, childId, claimed = true)) ?: return@change
            }
        }
    }
}
