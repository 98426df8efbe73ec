package ru.drabevan.data

class FamilyRepository : AutoCloseable {

    /**
     * Claims the learning week with the given period id, which must be either the current week
     * or exactly one of the earned but unclaimed weeks. The claim is recorded in a learning
     * transaction, after which cloud state is updated and a sync is scheduled.
     */
    suspend fun claimLearningWeek_0E7RQCE(childId: String, periodId: String): Result<Unit> = guarded_gIAlu_s {
        val periods = learningPeriods_0E7RQCE(childId, refresh = false).getOrThrow()
        // No matching week, or more than one, fails as not found.
        val week = (listOf(periods.currentWeek) + periods.earnedUnclaimedWeeks)
            .singleOrNull { it.definition.periodId == periodId }
            ?: throw FamilyFailure("Неделя не найдена")
        val eventId = learningEventId(childId, "week.claimed", periodId)
        learningTransaction {
            claimLearningWeekTransaction(childId, week, periodId, eventId)
        }
        // Reached only if the transaction returns, so a failed claim never updates cloud state or
        // schedules a sync.
        updateCloudState()
        scheduleSync(parent = false)
    }

}
