/*
 * Awards one completed activity (a read story or page, a math example or a game) to a child and
 * returns false if that ledger event was already recorded. A reading award first checks the stored
 * story, then a ledger entry is written with an amount chosen from scope, kind and settings. The
 * child's skill profile, today's day progress and, once the day mission is earned, the week
 * progress are then read, updated and saved back under keys built from the child id and the date.
 */
package ru.drabevan.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import ru.drabevan.model.Adaptation
import ru.drabevan.model.AppSettings
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayDefinition
import ru.drabevan.model.DayProgress
import ru.drabevan.model.MissionRules
import ru.drabevan.model.MissionSettings
import ru.drabevan.model.ReadingAligner
import ru.drabevan.model.SkillProfile
import ru.drabevan.model.Story
import ru.drabevan.model.WeekDefinition
import ru.drabevan.model.WeekProgress

internal suspend fun FamilyRepository.awardRecord(
    childId: String, kind: String, points: Int, amount: Long, ledgerEvent: String, config: AppSettings,
    readingPages: Int?, readingTaskId: String?, hintCount: Int, errorCount: Int, words: Int, confidence: Float, confidenceAvailable: Boolean
): Boolean {
    // A fully read generated story of at least five pages counts toward the reading objective.
    val qualifiesForWeek = readingPages?.let {
        // Local families key stories by task id alone; other scopes also include the child id.
        val storyId = if (familyScope == "local") "story:$readingTaskId" else "story:$childId:$readingTaskId"
        val story = dao.document(storyId, familyScope)?.payload?.let { value ->
            json.decodeFromString(Story.serializer(), value)
        } ?: throw FamilyFailure("Сохранённая история не найдена", "reading_story_missing")
        // Both require calls throw IllegalArgumentException. More than 20 pages passes only for a
        // story that has a book and is not generated.
        require(story.requestedPages == it) { "Количество страниц не совпадает с историей" }
        require(it <= 20 || story.book != null && !story.generated) { "Слишком большой объём истории" }
        val total = ReadingAligner.words(story.text).size
        // Position is counted in aligned words, so an empty text never passes and the reader must
        // reach the last word.
        require(total > 0 && story.position >= total) { "Сначала дочитайте историю целиком" }
        story.generated && story.book == null && it >= 5
    } == true
    // This duplicate check runs after the story checks, so a repeated event with an invalid story
    // still throws rather than returning false.
    if (dao.eventExists("$childId:$ledgerEvent", familyScope)) return false
    val currentChild = dao.document("child:$childId", familyScope)?.let { document ->
        json.decodeFromString(ChildProfile.serializer(), document.payload)
    } ?: throw FamilyFailure("Профиль не найден")
    // A reading award with pages wins over the local amount. For example, readingReward 50 and
    // points 3 give 150.
    val kopecks = when {
        readingPages != null -> config.readingReward * points
        familyScope == "local" -> amount
        kind == "math" -> config.mathReward
        kind == "reading" -> config.readingReward
        else -> 0L
    }
    val rewardDescription = when (kind) {
        "reading" -> if (points == 1) "Прочитана страница" else "Прочитана история: $points стр."
        "math" -> "Решён пример"
        else -> "Пройдена игра"
    }
    // The ledger entry is written before the profile and progress saves. A failure later in the
    // function leaves the entry in place.
    addEntry(childId, ledgerEvent, kopecks, rewardDescription)
    // Only math and reading change skills. Reading also adds points to completedPages, so a
    // five-page story adds five.
    val skills: SkillProfile = when (kind) {
        "math" -> Adaptation.observeMath(currentChild.skills, hintCount, errorCount)
        "reading" -> Adaptation.observeReading(
            currentChild.skills, words, hintCount, confidence, confidenceAvailable
        ).let { observed ->
            observed.copy(completedPages = observed.completedPages + points)
        }
        else -> currentChild.skills
    }
    val updatedChild = currentChild.copy(skills = skills)
    dao.save(DocumentEntity("child:$childId", "child", childId, json.encodeToString(ChildProfile.serializer(), updatedChild), familyScope))

    // A local family with learningV2 settings uses its own time zone for the day key; otherwise
    // the system default date is used.
    val todayText = if (familyScope == "local" && config.learningV2 != null) {
        ZonedDateTime.now(ZoneId.of(config.learningV2!!.familyTimeZone)).toLocalDate().toString()
    } else {
        LocalDate.now().toString()
    }
    val todayDefinition = dao.document("learningDayDefinition:$childId:$todayText", familyScope)?.payload?.let {
        json.decodeFromString(DayDefinition.serializer(), it)
    }
    // A saved definition for today replaces the enabled flag, the page, math and game targets and
    // the day bonus from the global mission settings.
    val missionSettings: MissionSettings = todayDefinition?.let {
        config.missions.copy(
            enabled = it.enabled,
            pages = it.targets.pages,
            math = it.targets.math,
            games = it.targets.games,
            dayBonus = it.bonusCents
        )
    } ?: config.missions
    val existingDay = dao.document("day:$childId:$todayText", familyScope)?.payload?.let {
        json.decodeFromString(DayProgress.serializer(), it)
    } ?: DayProgress(todayText)
    // Only the counter that matches kind grows. A qualifying story raises qualifyingStories and
    // makes readingObjectiveMet true for the rest of the day.
    val updatedDay = existingDay.copy(
        pages = existingDay.pages + if (kind == "reading") points else 0,
        math = existingDay.math + if (kind == "math") 1 else 0,
        games = existingDay.games + if (kind == "game") 1 else 0,
        qualifyingStories = existingDay.qualifyingStories + if (qualifiesForWeek) 1 else 0,
        readingObjectiveMet = existingDay.readingObjectiveMet || qualifiesForWeek
    ).let {
        // The day bonus is set only once, when the day first becomes complete, and uses the
        // settings in force at that moment.
        if (!existingDay.earned && MissionRules.complete(it, missionSettings)) {
            it.copy(earned = true, bonus = missionSettings.dayBonus)
        } else {
            it
        }
    }
    dao.save(DocumentEntity("day:$childId:$todayText", "day", childId, json.encodeToString(DayProgress.serializer(), updatedDay), familyScope))
    // From here the code runs on every award once the day is earned, not only on the award that
    // earned it.
    if (!updatedDay.earned) return true

    val today = LocalDate.parse(todayText)
    val weekId = MissionRules.weekId(today)
    val selectedWeek = dao.document("learningWeekDefinition:$childId:$weekId", familyScope)?.payload?.let {
        json.decodeFromString(WeekDefinition.serializer(), it)
    }
    // A new week takes its target and bonus from the week definition if one is saved, else from
    // the global mission settings.
    val existingWeek = dao.document("week:$childId:$weekId", familyScope)?.payload?.let {
        json.decodeFromString(WeekProgress.serializer(), it)
    } ?: WeekProgress(
        weekId,
        target = selectedWeek?.requiredDays ?: config.missions.weekDays,
        bonus = selectedWeek?.bonusCents ?: config.missions.weekBonus
    )
    val days = existingWeek.dates + todayText
    // Earned stays true once set. For example, with target 5 and four dates stored, adding today
    // gives 5, so the week is earned.
    val earnedWeek = existingWeek.earned || days.size >= existingWeek.target
    val updatedWeek = existingWeek.copy(dates = days, earned = earnedWeek)
    dao.save(DocumentEntity("week:$childId:$weekId", "week", childId, json.encodeToString(WeekProgress.serializer(), updatedWeek), familyScope))
    return true
}
