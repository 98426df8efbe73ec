// Part of the family cloud server stand-in (see FamilyServer): one family's state and the events the
// app syncs (v1/sync and v2/learning/sync), applied as the app applies them on the phone, with the
// same ledger ids ("<childId>:<key>"), so RemoteFamilyMerge rebuilds the same state from the snapshot.
package ru.drabevan.stub

import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import ru.drabevan.data.ImportRequest
import ru.drabevan.data.RemoteChild
import ru.drabevan.data.RemoteFamily
import ru.drabevan.model.Adaptation
import ru.drabevan.model.AppSettings
import ru.drabevan.model.ChildProfile
import ru.drabevan.model.DayProgress
import ru.drabevan.model.LearningAdaptation
import ru.drabevan.model.LearningCalendar
import ru.drabevan.model.LearningCompletionProof
import ru.drabevan.model.LearningCompletionState
import ru.drabevan.model.LearningDay
import ru.drabevan.model.LearningPeriods
import ru.drabevan.model.LearningReceipt
import ru.drabevan.model.LearningSettingsV2
import ru.drabevan.model.LearningSkillState
import ru.drabevan.model.LearningTaskRecord
import ru.drabevan.model.LearningValidator
import ru.drabevan.model.LearningWeek
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MathOperationSkill
import ru.drabevan.model.MissionRules
import ru.drabevan.model.MissionSettings
import ru.drabevan.model.Reward
import ru.drabevan.model.RewardRequest
import ru.drabevan.model.SavedWord
import ru.drabevan.model.SkillProfile
import ru.drabevan.model.StepValidation
import ru.drabevan.model.Story
import ru.drabevan.model.TaskAuthority
import ru.drabevan.model.TaskDefinition
import ru.drabevan.model.TaskPayload
import ru.drabevan.model.Wallet
import ru.drabevan.model.WalletRules
import ru.drabevan.model.WeekProgress
import ru.drabevan.model.learningJson

internal val stubJson = Json(learningJson) { ignoreUnknownKeys = true }
internal fun now() = System.currentTimeMillis()
internal fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
private fun JsonObject.int(key: String) = get(key)?.jsonPrimitive?.int ?: 0
internal val PARENT_EVENTS = setOf("child.upsert", "settings.update", "wallet.adjust", "reward.upsert", "reward.resolve", "skills.reset")
internal val CHILD_EVENTS = setOf("reward.request", "lesson.completed", "hint.used", "day.claim", "week.claim", "story.upsert", "word.upsert", "story.delete")

/** Adds the ledger entry "<child>:<key>" by WalletRules (a repeated id or an overdraft changes nothing). */
internal fun RemoteChild.pay(key: String, delta: Long, label: String): RemoteChild {
    val next = WalletRules.apply(wallet, "${profile.id}:$key", delta, label)
    return if (next === wallet) this else copy(wallet = next.copy(entries = listOf(next.entries[0].copy(at = now())) + next.entries.drop(1)))
}

internal fun RemoteChild.withSkills(skills: SkillProfile) = copy(profile = profile.copy(skills = skills))

internal class Family(val id: String) {
    var settings: JsonObject = wire(stubJson.encodeToJsonElement(AppSettings()).jsonObject)
    var version = 0
    val children = LinkedHashMap<String, RemoteChild>()
    val applied = mutableSetOf<String>()
    val imports = mutableSetOf<String>()
    val app: AppSettings get() = stubJson.decodeFromJsonElement(settings)
    val zone: String get() = app.learningV2?.familyTimeZone ?: "Europe/Helsinki"

    /** The family as a session sees it: a paired child device gets only the children its pairing named. */
    fun snapshot(childIds: List<String>? = null) = RemoteFamily(id, settings, version, children.values.filter { childIds == null || it.profile.id in childIds })

    fun wire(value: JsonObject) = JsonObject(value - setOf("llmPath", "speechPath", "ttsPath", "onboardingDone"))

    fun authorityFor(definition: TaskDefinition) = TaskAuthority(
        MessageDigest.getInstance("SHA-256").digest(learningJson.encodeToString(TaskDefinition.serializer(), definition).toByteArray())
            .joinToString("") { "%02x".format(it) },
        rewardCents = if (definition.payload is MathDefinition) app.mathReward else app.learningV2?.gameRewardCents ?: 0L,
        hintPriceCents = app.hintPrice,
        issuedAtMs = now(),
    )

    /** One v1 event {id, childId, type, data}; settings conflicts are checked by the caller. */
    fun apply(event: JsonObject) {
        val type = event.str("type")
        val d = event.getValue("data").jsonObject
        if (type == "settings.update") { settings = wire(d); version++; return }
        if (type == "child.upsert") {
            val profile = stubJson.decodeFromJsonElement<ChildProfile>(d)
            children[profile.id] = children[profile.id]?.copy(profile = profile) ?: RemoteChild(profile)
            return
        }
        val child = children[event.str("childId")] ?: return
        val s = app
        children[child.profile.id] = when (type) {
            "skills.reset" -> child.withSkills(SkillProfile())
            "wallet.adjust" -> d.getValue("amount").jsonPrimitive.long.let { amount ->
                val delta = when (d["mode"]?.jsonPrimitive?.content) { "set" -> amount - child.wallet.balance; "subtract" -> -amount; else -> amount }
                child.pay("parent:${event.str("id")}", delta, "Корректировка родителя")
            }
            "reward.upsert" -> stubJson.decodeFromJsonElement<Reward>(d).let { r -> child.copy(rewards = child.rewards.filter { it.id != r.id } + r) }
            "reward.request" -> request(child, d.str("rewardId"), d.str("requestId"))
            "reward.resolve" -> resolve(child, d.str("requestId"), d.getValue("approve").jsonPrimitive.boolean)
            "lesson.completed" -> lesson(child, d, s)
            "hint.used" -> child.pay("hint:${d.str("taskId")}:${d.int("index")}", -s.hintPrice, "Подсказка к примеру")
            "day.claim" -> claimDay(child, d.str("date"))
            "week.claim" -> claimWeek(child, d.str("week"))
            "story.upsert" -> stubJson.decodeFromJsonElement<Story>(d).let { story ->
                if (story.id in child.deletedStoryIds) child else child.copy(stories = child.stories.filter { it.id != story.id } + story)
            }
            "word.upsert" -> word(child, stubJson.decodeFromJsonElement(d))
            else -> d.str("storyId").let { id -> // story.delete
                child.copy(stories = child.stories.filter { it.id != id }, deletedStoryIds = (child.deletedStoryIds + id).distinct())
            }
        }
    }

    private fun request(child: RemoteChild, rewardId: String, requestId: String): RemoteChild {
        val reward = child.rewards.firstOrNull { it.id == rewardId && it.active } ?: return child
        if (child.requests.any { it.id == requestId || it.rewardId == rewardId && it.status == "pending" }) return child
        val paid = child.pay("reserve:$requestId", -reward.price, "Резерв: ${reward.title}")
        if (paid === child) return child
        return paid.copy(requests = paid.requests + RewardRequest(requestId, rewardId, child.profile.id, reward.title, reward.price, created = now()))
    }

    private fun resolve(child: RemoteChild, id: String, approve: Boolean): RemoteChild {
        val request = child.requests.firstOrNull { it.id == id && it.status == "pending" } ?: return child
        val next = if (approve) child else child.pay("refund:$id", request.price, "Возврат: ${request.title}")
        return next.copy(requests = next.requests.map { if (it.id == id) it.copy(status = if (approve) "fulfilled" else "cancelled") else it })
    }

    private fun lesson(child: RemoteChild, d: JsonObject, s: AppSettings): RemoteChild {
        val kind = d.str("kind")
        val taskId = d.str("taskId")
        val pages = d["readingPages"]?.jsonPrimitive?.int
        val key = if (kind == "reading") "read:$taskId" else "$kind:$taskId"
        if (child.wallet.entries.any { it.id == "${child.profile.id}:$key" }) return child
        val points = pages ?: 1
        val amount = when { pages != null -> s.readingReward * points; kind == "math" -> s.mathReward; kind == "reading" -> s.readingReward; else -> 0L }
        val label = when (kind) { "reading" -> if (points == 1) "Прочитана страница" else "Прочитана история: $points стр."; "math" -> "Решён пример"; else -> "Пройдена игра" }
        val skills = when (kind) {
            "math" -> Adaptation.observeMath(child.profile.skills, d.int("hints"), d.int("errors"))
            "reading" -> Adaptation.observeReading(child.profile.skills, d.int("words"), d.int("hints"), d["confidence"]?.jsonPrimitive?.float ?: 0f,
                d["confidenceAvailable"]?.jsonPrimitive?.boolean ?: true).let { it.copy(completedPages = it.completedPages + points) }
            else -> child.profile.skills
        }
        // A fully read generated story of at least five pages meets the reading objective.
        val qualifies = pages != null && pages >= 5 && child.stories.any { it.id == taskId && it.generated && it.book == null }
        return child.pay(key, amount, label).withSkills(skills).progress(d.str("date"), s.missions,
            if (kind == "reading") points else 0, if (kind == "math") 1 else 0, if (kind == "game") 1 else 0, qualifies, v2 = false)
    }

    private fun word(child: RemoteChild, word: SavedWord): RemoteChild {
        val k = child.profile.skills
        val skills = k.copy(
            knownWords = if (word.learned) (k.knownWords + word.word).distinct() else k.knownWords - word.word,
            practiceWords = if (word.learned) k.practiceWords - word.word else (k.practiceWords + word.word).distinct().takeLast(30),
        )
        return child.copy(words = child.words.filter { it.word.lowercase(Locale.ROOT) != word.word.lowercase(Locale.ROOT) } + word).withSkills(skills)
    }

    private fun claimDay(child: RemoteChild, date: String): RemoteChild {
        val day = child.days.firstOrNull { it.date == date }?.takeIf { it.earned && !it.claimed } ?: return child
        return child.pay("day:$date", day.bonus, "Бонус дня").let { c -> c.copy(days = c.days.map { if (it.date == date) it.copy(claimed = true) else it }) }
    }

    private fun claimWeek(child: RemoteChild, id: String): RemoteChild {
        val week = child.weeks.firstOrNull { it.id == id }?.takeIf { it.earned && !it.claimed } ?: return child
        return child.pay("week:$id", week.bonus, "Бонус недели").let { c -> c.copy(weeks = c.weeks.map { if (it.id == id) it.copy(claimed = true) else it }) }
    }

    /** Today's mission progress and, once the day is earned, its week (v2 has no reading objective). */
    private fun RemoteChild.progress(date: String, m: MissionSettings, pages: Int, math: Int, games: Int, qualifies: Boolean, v2: Boolean): RemoteChild {
        val old = days.firstOrNull { it.date == date } ?: DayProgress(date)
        var day = old.copy(pages = old.pages + pages, math = old.math + math, games = old.games + games,
            qualifyingStories = old.qualifyingStories + if (qualifies) 1 else 0, readingObjectiveMet = old.readingObjectiveMet || qualifies)
        if (!old.earned && MissionRules.complete(if (v2) day.copy(readingObjectiveMet = true) else day, m)) day = day.copy(earned = true, bonus = m.dayBonus)
        val next = copy(days = days.filter { it.date != date } + day)
        if (!day.earned) return next
        val weekId = MissionRules.weekId(LocalDate.parse(date))
        val week = weeks.firstOrNull { it.id == weekId } ?: WeekProgress(weekId, target = m.weekDays, bonus = m.weekBonus)
        val dates = week.dates + date
        return next.copy(weeks = weeks.filter { it.id != weekId } + week.copy(dates = dates, earned = week.earned || dates.size >= week.target))
    }

    private class Rejected(val code: String) : Exception(code)

    /** One v2 learning event; a repeated event id gets its first receipt again. */
    fun applyLearning(event: JsonObject): LearningReceipt {
        val id = event.str("id")
        val child = children[event.str("childId")] ?: return LearningReceipt(id, "rejected", "child_not_found", receivedAtMs = now())
        child.learningReceipts.firstOrNull { it.eventId == id }?.let { return it }
        val d = event.getValue("data").jsonObject
        val type = event.str("type")
        var authority: TaskAuthority? = null
        val next = try {
            val task = d["taskId"]?.jsonPrimitive?.content.let { taskId -> child.learningTasks.firstOrNull { it.definition.id == taskId } }
            fun task() = task ?: throw Rejected("task_not_found")
            authority = task?.authority
            when (type) {
                "task.registered" -> {
                    val definition = learningJson.decodeFromJsonElement(TaskDefinition.serializer(), d.getValue("definition"))
                    if (definition.childId != child.profile.id || runCatching { LearningValidator.validateDefinition(definition) }.isFailure) throw Rejected("invalid_definition")
                    val known = child.learningTasks.firstOrNull { it.definition.id == definition.id }
                    if (known != null && known.definition != definition) throw Rejected("task_conflict")
                    authority = known?.authority ?: authorityFor(definition)
                    if (known != null) child else child.copy(learningTasks = child.learningTasks + LearningTaskRecord(definition, authority = authority, createdAtMs = now()))
                }
                "task.completed" -> if (task().completionState == LearningCompletionState.CONFIRMED) child else complete(child, task(), d, id)
                "math.hint.opened" -> {
                    val price = minOf(task().authority?.hintPriceCents ?: 0L, d.getValue("maxChargeCents").jsonPrimitive.long)
                    child.pay("hintv2:${task().definition.id}:${d.str("hintId")}", -(if (child.wallet.balance >= price) price else 0L), "Подсказка к примеру")
                }
                "day.claimed" -> d.str("periodId").let { p ->
                    if (child.days.none { it.date == p && it.earned }) throw Rejected("not_earned")
                    claimDay(child, p)
                }
                "week.claimed" -> d.str("periodId").let { p ->
                    if (child.weeks.none { it.id == p && it.earned }) throw Rejected("not_earned")
                    claimWeek(child, p)
                }
                else -> throw Rejected("unknown_event")
            }
        } catch (rejected: Rejected) {
            return LearningReceipt(id, "rejected", rejected.code, receivedAtMs = now()).also { receipt ->
                children[child.profile.id] = child.copy(learningReceipts = child.learningReceipts + receipt)
            }
        }
        val added = next.wallet.entries.filter { entry -> child.wallet.entries.none { it.id == entry.id } }
        val receipt = LearningReceipt(id, "accepted", "", added.sumOf { it.delta }, added.map { it.id }, authority, now())
        children[child.profile.id] = next.copy(learningReceipts = next.learningReceipts + receipt)
        return receipt
    }

    private fun complete(child: RemoteChild, task: LearningTaskRecord, d: JsonObject, eventId: String): RemoteChild {
        val proof = learningJson.decodeFromJsonElement(LearningCompletionProof.serializer(), d.getValue("proof"))
        val verdict = LearningValidator.check(task.definition, proof)
        if (verdict != StepValidation.Completed) throw Rejected((verdict as? StepValidation.Wrong)?.code ?: "incomplete")
        val payload = task.definition.payload
        val kind = learningJson.encodeToJsonElement(TaskPayload.serializer(), payload).jsonObject.str("kind")
        val k = child.profile.skills
        val skills = if (payload is MathDefinition) {
            val current = k.mathByOperation[payload.operation] ?: MathOperationSkill(k.mathLevel)
            val seen = LearningAdaptation.observe(LearningSkillState(current.level, current.successes, current.completed), d.int("hints"), d.int("errors"))
            k.copy(completedMath = (k.completedMath + 1).coerceAtMost(1_000_000),
                mathByOperation = k.mathByOperation + (payload.operation to MathOperationSkill(seen.level, seen.successes, seen.completed)))
        } else {
            k.copy(learningGames = k.learningGames + (kind to LearningAdaptation.observe(k.learningGames[kind] ?: LearningSkillState(), d.int("hints"), d.int("errors"))))
        }
        val math = payload is MathDefinition
        return child.pay("${if (math) "math" else "game"}:${task.definition.id}", task.authority?.rewardCents ?: 0L, if (math) "Решён пример" else "Пройдена игра")
            .let { c -> c.copy(learningTasks = c.learningTasks.map { if (it === task) it.copy(completionState = LearningCompletionState.CONFIRMED, completionEventId = eventId) else it }) }
            .withSkills(skills)
            .progress(LocalDate.now(ZoneId.of(zone)).toString(), app.missions, 0, if (math) 1 else 0, if (math) 0 else 1, false, v2 = true)
    }

    /** Periods by LearningCalendar in the family time zone; period ids are the date and the week's Monday. */
    fun periods(child: RemoteChild): LearningPeriods {
        val m = app.missions
        val today = LocalDate.now(ZoneId.of(zone))
        val weekId = MissionRules.weekId(today)
        fun day(p: DayProgress) = LearningDay(LearningCalendar.day(LocalDate.parse(p.date), m, zone, version).let { if (p.earned) it.copy(bonusCents = p.bonus) else it }, p)
        fun week(p: WeekProgress) = LearningWeek(LearningCalendar.week(LocalDate.parse(p.id), m, zone, version).copy(requiredDays = p.target, bonusCents = p.bonus), p)
        return LearningPeriods(
            now(), zone,
            day(child.days.firstOrNull { it.date == "$today" } ?: DayProgress("$today")),
            week(child.weeks.firstOrNull { it.id == weekId } ?: WeekProgress(weekId, target = m.weekDays, bonus = m.weekBonus)),
            child.days.filter { it.earned && !it.claimed && it.date != "$today" }.map(::day),
            child.weeks.filter { it.earned && !it.claimed && it.id != weekId }.map(::week),
        )
    }

    fun learningSettings() = app.learningV2 ?: LearningSettingsV2()

    /** Moves a phone's local family in; a repeated importId changes nothing. */
    fun import(request: ImportRequest) {
        if (!imports.add(request.importId)) return
        request.children.forEach { c ->
            children[c.profile.id] = RemoteChild(c.profile, Wallet(c.ledger.sumOf { it.delta }, c.ledger), c.days, c.weeks, c.rewards, c.requests,
                c.stories, c.words, c.learningTasks.map { LearningTaskRecord(it, authority = authorityFor(it), createdAtMs = now()) })
        }
        settings = wire(request.settings)
        version++
    }
}
