package ru.drabevan.data

import kotlinx.serialization.json.Json
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LearningAdaptation
import ru.drabevan.model.LearningSkillState
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MathOperationSkill
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.WeekProgress

class FamilyRepository(
    private val dao: LumiDao,
    private val json: Json,
) : AutoCloseable {
    /**
     * Records one finished learning task: adapts the child's skills, counts the task in the
     * current day's progress and, once the day bonus is earned, adds the day to the current week.
     */
    suspend fun recordLocalLearningProgress(
        childId: String,
        definition: TaskDefinition,
        hints: Int,
        errors: Int,
    ) {
        val childKey = "child:$childId"
        // The child profile must already be stored. A missing document makes `!!` throw before
        // anything is saved.
        val child = dao.document(childKey, familyScope)
            ?.let { json.decodeFromString(ChildProfile.serializer(), it.payload) }!!
        val isMath = definition.payload is MathDefinition
        val kind = learningKind(definition.payload)
        val nextSkills = if (isMath) {
            val mathPayload = definition.payload as MathDefinition
            val operation = mathPayload.operation
            // An operation with no stored skill yet starts from the child's overall math level.
            val current = child.skills.mathByOperation[operation] ?: MathOperationSkill(child.skills.mathLevel)
            val observed = LearningAdaptation.observe(
                current = LearningSkillState(current.level, current.successes, current.completed),
                hints = hints,
                errors = errors,
            )
            child.skills.copy(
                completedMath = (child.skills.completedMath + 1).coerceAtMost(1_000_000),
                mathByOperation = child.skills.mathByOperation + (operation to MathOperationSkill(
                    level = observed.level,
                    successes = observed.successes,
                    completed = observed.completed,
                )),
            )
        } else {
            val current = child.skills.learningGames[kind] ?: LearningSkillState()
            val observed = LearningAdaptation.observe(current, hints, errors)
            child.skills.copy(learningGames = child.skills.learningGames + (kind to observed))
        }
        val updatedChild = child.copy(skills = nextSkills)
        // The skill update is saved before any period progress, so it stays saved even if a later
        // step throws.
        dao.save(DocumentEntity(childKey, "child", childId, json.encodeToString(ChildProfile.serializer(), updatedChild), familyScope))

        val periods = localLearningPeriods(childId)
        val daily = periods.currentDay.definition
        val dailyDate = daily.date
        val dailyKey = "day:$childId:$dailyDate"
        val storedDaily = dao.document(dailyKey, familyScope)
            ?.let { json.decodeFromString(DayProgress.serializer(), it.payload) }
            ?: DayProgress(dailyDate)
        val nextDay = storedDaily.copy(
            math = storedDaily.math + if (isMath) 1 else 0,
            games = storedDaily.games + if (isMath) 0 else 1,
        )
        // An earned day stays earned, and its bonus is set once, when first earned.
        val earnedDay = if (nextDay.earned) {
            nextDay
        } else {
            if (daily.enabled &&
                nextDay.pages >= daily.targets.pages &&
                nextDay.math >= daily.targets.math &&
                nextDay.games >= daily.targets.games
            ) {
                nextDay.copy(earned = true, bonusCents = daily.bonusCents)
            } else {
                nextDay
            }
        }
        // This gives the same "day:<child>:<date>" key that was read above.
        val dayKey = "${childId}:$dailyDate"
        dao.save(DocumentEntity("day:$dayKey", "day", childId, json.encodeToString(DayProgress.serializer(), earnedDay), familyScope))

        // The week is updated only on calls where the day is already earned.
        if (!earnedDay.earned) return
        val weekly = periods.currentWeek.definition
        val weekId = weekly.periodId
        val weeklyKey = "week:$childId:$weekId"
        val storedWeekly = dao.document(weeklyKey, familyScope)
            ?.let { json.decodeFromString(WeekProgress.serializer(), it.payload) }
            ?: WeekProgress(weekId, target = weekly.requiredDays, bonusCents = weekly.bonusCents)
        val dates = storedWeekly.dates + dailyDate
        val weekKey = "${childId}:$weekId"
        // Earned is sticky. With target 5, the fifth recorded date marks the week earned.
        val nextWeek = storedWeekly.copy(dates = dates, earned = storedWeekly.earned || storedWeekly.target <= dates.size)
        dao.save(DocumentEntity("week:$weekKey", "week", childId, json.encodeToString(WeekProgress.serializer(), nextWeek), familyScope))
    }
}
