package ru.drabevan.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.LearningPeriods

// Learning-period reading and the day-claim flow. Periods come from the local cache unless a
// refresh is asked for; remote periods are fetched under the cloud lock and stored in a learning
// transaction. Claiming a day records it in a learning transaction and then updates the cloud.
// The members used here, declared elsewhere in the class:
//   fun getFamilyScope(): String
//   suspend fun learningApi(scope: String? = null): LearningCloudApi
//   private suspend fun localLearningPeriods(childId: String): LearningPeriods
//   suspend fun <T> learningTransaction(block: suspend () -> T): T
//   fun learningEventId(childId: String, type: String, semantic: String): String
//   suspend fun updateCloudState()
//   private fun scheduleSync(parent: Boolean)
//   private suspend fun <T> guarded(block: suspend () -> T): Result<T>
class FamilyRepository(
    private val dao: LumiDao
) : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }

    private val cloudMutex = Mutex()

    suspend fun learningPeriods(childId: String, refresh: Boolean): Result<LearningPeriods> = guarded {
        // The child must exist in the current scope before any periods are read, local or cloud.
        val profile = requireNotNull(dao.document("child:$childId", getFamilyScope())?.payload?.let { json.decodeFromString<ChildProfile>(it) }) { "Профиль не найден" }
        // Local scope never reaches the cloud and ignores refresh.
        if (getFamilyScope() == "local") return@guarded localLearningPeriods(childId)
        val cached = dao.document("learningPeriods:$childId", getFamilyScope())?.payload?.let { json.decodeFromString<LearningPeriods>(it) }
        if (!refresh && cached != null) return@guarded cached
        // Fetch and cache write share the lock so overlapping refreshes cannot interleave their
        // writes.
        cloudMutex.withLock {
            val remote = learningApi().periods(childId)
            learningTransaction {
                cacheLearningPeriods(childId, remote)
            }
            remote
        }
    }

    suspend fun claimLearningDay(childId: String, periodId: String): Result<Unit> = guarded {
        val periods = learningPeriods(childId, refresh = false).getOrThrow()
        // singleOrNull fails with "day not found" both when no day matches the period and when
        // more than one does.
        val day = (listOf(periods.currentDay) + periods.earnedUnclaimedDays).singleOrNull { it.definition.periodId == periodId } ?: throw FamilyFailure("День не найден")
        val eventId = learningEventId(childId, "day.claimed", periodId)
        learningTransaction {
            claimLearningDayTransaction(childId, day, periodId, eventId)
        }
        // Runs only after the claim transaction returns; a failed transaction leaves the cloud
        // untouched.
        updateCloudState()
        scheduleSync(parent = false)
    }

}
