package ru.drabevan.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import ru.drabevan.model.AppSettings
import ru.drabevan.model.DayDefinition
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LearningCalendar
import ru.drabevan.model.LearningDay
import ru.drabevan.model.LearningPeriods
import ru.drabevan.model.LearningWeek
import ru.drabevan.model.MissionRules
import ru.drabevan.model.WeekDefinition
import ru.drabevan.model.WeekProgress

class FamilyRepository(
    private val dao: LumiDao,
    private val json: Json,
    private val settings: Flow<AppSettings>
) : AutoCloseable {

    // Assembles a child's learning periods (today's day and week plus earned, unclaimed
    // earlier ones) from stored documents, creating and saving today's definitions when missing.
    private suspend fun localLearningPeriods(childId: String): LearningPeriods {
        val cached = settings.first()
        // The day boundary follows the family zone; an invalid zone id makes ZoneId.of throw.
        val zone = cached.learningV2?.familyTimeZone ?: "Europe/Helsinki"
        val now = ZonedDateTime.now(ZoneId.of(zone))
        val today = now.toLocalDate()

        val dayKey = "learningDayDefinition:$childId:$today"
        // The first read of a day saves its definition, so later mission changes leave that day's
        // definition unchanged.
        val dayDefinition = dao.document(dayKey, getFamilyScope())?.let { row ->
            json.decodeFromString<DayDefinition>(row.payload)
        } ?: LearningCalendar.day(today, cached.missions, zone).also { definition ->
            dao.save(DocumentEntity(dayKey, "learningDayDefinition", childId, json.encodeToString(DayDefinition.serializer(), definition), getFamilyScope()))
        }

        val weekId = MissionRules.weekId(today)
        val weekKey = "learningWeekDefinition:$childId:$weekId"
        val weekDefinition = dao.document(weekKey, getFamilyScope())?.let { row ->
            json.decodeFromString<WeekDefinition>(row.payload)
        } ?: LearningCalendar.week(today, cached.missions, zone).also { definition ->
            dao.save(DocumentEntity(weekKey, "learningWeekDefinition", childId, json.encodeToString(WeekDefinition.serializer(), definition), getFamilyScope()))
        }

        val dayProgress = dao.documents("day", childId, getFamilyScope()).map { json.decodeFromString<DayProgress>(it.payload) }
        val weekProgress = dao.documents("week", childId, getFamilyScope()).map { json.decodeFromString<WeekProgress>(it.payload) }

        // Today and this week are left out here because they are returned separately as day and
        // week.
        val historicalDays = dayProgress
            .filter { it.earned && !it.claimed && it.date != today.toString() }
            .map { progress ->
                val definition = dao.document("learningDayDefinition:$childId:${progress.date}", getFamilyScope())
                    ?.let { row -> json.decodeFromString<DayDefinition>(row.payload) }
                    ?: LearningCalendar.day(LocalDate.parse(progress.date), cached.missions, zone)
                        .copy(bonus = progress.bonus)
                // Definitions that were never saved are rebuilt from current missions, so the
                // bonus is taken from the stored progress to keep the amount that was actually
                // earned.
                LearningDay(definition, progress)
            }
        val historicalWeeks = weekProgress
            .filter { it.earned && !it.claimed && it.id != weekId }
            .map { progress ->
                val definition = dao.document("learningWeekDefinition:$childId:${progress.id}", getFamilyScope())
                    ?.let { row -> json.decodeFromString<WeekDefinition>(row.payload) }
                    ?: LearningCalendar.week(LocalDate.parse(progress.id), cached.missions, zone)
                        .copy(target = progress.target, bonus = progress.bonus)
                // The rebuilt week keeps the target and bonus recorded in its progress, not those
                // of the current missions.
                LearningWeek(definition, progress)
            }

        // If the day or week has no stored progress, or more than one row, singleOrNull gives null
        // and a fresh, empty progress is used.
        return LearningPeriods(
            now = now.toInstant().toEpochMilli(),
            timeZone = zone,
            day = LearningDay(
                definition = dayDefinition,
                progress = dayProgress.singleOrNull { it.date == today.toString() }
                    ?: DayProgress(today.toString())
            ),
            week = LearningWeek(
                definition = weekDefinition,
                progress = weekProgress.singleOrNull { it.id == weekId }
                    ?: WeekProgress(id = weekId, target = weekDefinition.requiredDays, bonus = weekDefinition.bonusCents)
            ),
            historicalDays = historicalDays,
            historicalWeeks = historicalWeeks
        )
    }

}
