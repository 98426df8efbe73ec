/*
 * Builds TaskDefinition objects for two task families: arithmetic examples generated from a level
 * and seed, and catalog tasks picked from LearningCatalog templates. math draws operands from a
 * Random seeded by the request, so a stored seed reproduces the same example. game narrows the
 * catalog's templates by kind, theme, shop, exclusions, level distance and usage history, then
 * passes the chosen id and seed to fromTemplate. fromTemplate reads the template's raw JSON, turns
 * it into a kind-specific payload plus presentation text, and fills in defaults for absent fields.
 * Both paths pass the finished task to LearningValidator.validateDefinition before returning it.
 */
package ru.drabevan.model

import java.util.UUID
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object LearningTaskFactory {
    fun math(
        childId: String,
        request: MathTaskRequest,
        settings: LearningSettingsV2 = LearningSettingsV2(),
        taskId: String = UUID.randomUUID().toString()
    ): TaskDefinition {
        // The level must be 1..5 and the operation must be enabled in settings; otherwise require
        // throws IllegalArgumentException before any random draw.
        require(request.level in 1..5 && request.operation in settings.allowedOperations)
        // The seed is stored in the task, so the same seed and request give the same operands
        // again.
        val seed = request.seed ?: Random.nextInt()
        val random = Random(seed)
        // Upper bound for operands by level; levels outside 1..4 have already been rejected, so
        // else covers level 5 only.
        val max = when (request.level) {
            1 -> 10
            2 -> 30
            3 -> 100
            4 -> 1000
            else -> 9999
        }
        // These two draws happen in every branch, including those that replace both values, so
        // later draws from the same seed depend on them; reordering or removing them changes the
        // example produced for an existing seed.
        var left = random.nextInt(max + 1)
        var right = random.nextInt(max + 1)
        when {
            // Notebook mode takes both operands from ColumnMathOperands.generate, which receives
            // the same seeded generator, whatever the operation is.
            request.mode == MathMode.NOTEBOOK -> ColumnMathOperands.generate(
                request.operation, request.level, random, settings.allowRemainder
            ).apply {
                left = first
                right = second
            }
            request.operation == Operation.ADD -> Unit
            // Swapping makes left the larger operand, so the difference is never negative; for
            // example 4 and 9 become 9 - 4.
            request.operation == Operation.SUBTRACT -> {
                if (left < right) {
                    val value = left
                    left = right
                    right = value
                }
            }
            request.operation == Operation.MULTIPLY -> {
                // The multiplier range grows with level: 0..5, 0..9, 0..19, then 0..99 for levels
                // 4 and 5, while left is capped at 999.
                right = random.nextInt(
                    when (request.level) {
                        1 -> 6
                        2 -> 10
                        3 -> 20
                        else -> 100
                    }
                )
                left = random.nextInt(min(max, 999) + 1)
            }
            else -> {
                // nextInt(1, n) excludes n and never returns 0, so right is at least 1 and the
                // division below never fails.
                right = random.nextInt(
                    1,
                    when (request.level) {
                        1 -> 6
                        2 -> 10
                        else -> 100
                    }
                )
                // left is built as a multiple of right; for example, at level 2 (max 30) with
                // right 7, max / right is 4, so left is 0, 7, 14, 21 or 28.
                left = random.nextInt(min(max / right, 99) + 1) * right
                val maxRemainder = min(right - 1, max - left)
                val allowedRemainder = if (
                    request.mode == MathMode.NOTEBOOK &&
                    settings.allowRemainder &&
                    request.level >= 3
                ) random.nextInt(maxRemainder + 1) else 0
                left += allowedRemainder
            }
        }
        val task = TaskDefinition(
            id = taskId,
            childId = childId,
            level = request.level,
            seed = seed,
            payload = MathDefinition(request.operation, request.mode, left, right, request.notation),
            presentation = TaskPresentation(
                "Математика",
                if (request.mode == MathMode.NOTEBOOK) {
                    "Заполни клетки и проверь каждый шаг."
                } else {
                    "Реши пример."
                }
            )
        )
        // The task is checked with LearningValidator.validateDefinition after it is assembled and
        // before it is returned.
        LearningValidator.validateDefinition(task)
        return task
    }

    /**
     * Selects one ready template of the requested kind and builds it with fromTemplate;
     * usedTemplateIds is read oldest first, so its last entries are the most recent uses.
     */
    fun game(
        catalog: LearningCatalog,
        childId: String,
        request: GameTaskRequest,
        usedTemplateIds: List<String> = emptyList(),
        taskId: String = UUID.randomUUID().toString(),
        excludedTemplateIds: Set<String> = emptySet(),
        mascotName: String? = null
    ): TaskDefinition {
        // Only kinds listed in LearningCatalog.groups are accepted, the same map fromTemplate uses
        // to find the raw JSON group.
        require(request.level in 1..5 && request.kind in LearningCatalog.groups)
        // For shop tasks a themeId that starts with "shop-" is read as a shop id when no shopId is
        // given.
        val shopId = request.shopId ?: request.themeId?.takeIf {
            request.kind == "shop" && it.startsWith("shop-")
        }
        // A theme id already used as the shop id is dropped, so templates are filtered by shop
        // rather than by theme.
        val themeId = request.themeId.takeIf { it != shopId }
        // A null set means no shop restriction; otherwise only ids listed in shopTaskTemplates for
        // that shop are allowed.
        val allowedShopTemplates = shopId?.let { selectedShop ->
            catalog.root.objects("shopTaskTemplates")
                .filter { it.string("shopId") == selectedShop }
                .map { it.string("id") }
                .toSet()
        }
        var candidates = catalog.templates.filter {
            it.ready &&
                it.kind == request.kind &&
                (themeId == null || it.themeId == themeId) &&
                (allowedShopTemplates == null || it.id in allowedShopTemplates)
        }
        val candidateIds = candidates.mapTo(mutableSetOf()) { it.id }
        // History counts only ids that are current candidates, and only the last 80 such uses
        // count; the excluded ids below still count here.
        val relevantHistory = usedTemplateIds.filter { it in candidateIds }
        val history = relevantHistory.takeLast(80)
        // If every candidate is excluded, selection stops with IllegalArgumentException.
        val available = candidates.filterNot { it.id in excludedTemplateIds }.ifEmpty {
            throw IllegalArgumentException("Нет заданий в выбранном мире")
        }
        // Prefer the closest level, then the least used and longest unused templates.
        val levelDistance = available.minOf { abs(it.level - request.level) }
        candidates = available.filter { abs(it.level - request.level) == levelDistance }
        val minimumUses = candidates.minOf { candidate -> history.count { it == candidate.id } }
        candidates = candidates.filter { candidate -> history.count { it == candidate.id } == minimumUses }
        // Templates among the last 12 uses are skipped when others remain; if all are recent, the
        // tied set is kept.
        val fresh = candidates.filterNot { it.id in history.takeLast(12) }
        candidates = fresh.ifEmpty { candidates }
        // A template never seen in history ranks -1 and wins; otherwise the one whose last use is
        // earliest wins. Example: with history [A, B] and both tied, A's last index 0 beats B's 1,
        // so A is kept.
        val oldest = candidates.minOf { candidate -> history.lastIndexOf(candidate.id).takeIf { it >= 0 } ?: -1 }
        candidates = candidates.filter { (history.lastIndexOf(it.id).takeIf { index -> index >= 0 } ?: -1) == oldest }
        val seed = request.seed ?: Random.nextInt()
        // Sorting by id before the seeded draw makes the pick depend only on the seed and the
        // remaining ids, not on catalog order.
        return fromTemplate(
            catalog = catalog,
            childId = childId,
            templateId = candidates.sortedBy { it.id }[Random(seed).nextInt(candidates.size)].id,
            seed = seed,
            taskId = taskId,
            mascotName = mascotName
        )
    }

    fun fromTemplate(
        catalog: LearningCatalog,
        childId: String,
        templateId: String,
        seed: Int,
        taskId: String = UUID.randomUUID().toString(),
        mascotName: String? = null
    ): TaskDefinition {
        // single throws if the id matches no template or several, and the same holds for the raw
        // JSON entry and the theme below.
        val template = catalog.templates.single { it.id == templateId }
        val raw = catalog.root.objects(
            LearningCatalog.groups.getValue(template.kind)
        ).single { it.string("id") == template.id }
        val theme = catalog.themes.single { it.id == template.themeId }
        val payload = when (template.kind) {
            "word_context" -> {
                // The {word} placeholder is blanked out of the context and the answer is one
                // choice id.
                val choices = raw.objects("choices")
                WordContextDefinition(
                    templateId = template.templateId,
                    context = raw.string("contextTemplate").replace("{word}", "___"),
                    choices = choices.map { it.string("id") },
                    acceptableAnswers = setOf(raw.string("answerId")),
                    choiceLabels = choices.associate { it.string("id") to it.string("text") }
                )
            }
            "memory" -> {
                // Every listed item becomes two cards, "<id>:0" and "<id>:1", sharing its id as
                // pairId; two items give four cards. The shuffle uses the task seed, so the layout
                // is reproducible.
                val catalogItems = catalog.root.objects("items").associateBy { it.string("id") }
                MemoryDefinition(
                    raw.strings("itemIds").flatMap { itemId ->
                        val item = catalogItems.getValue(itemId)
                        (0..1).map { duplicate ->
                            MemoryCard(
                                id = "$itemId:$duplicate",
                                pairId = itemId,
                                label = item.string("name"),
                                assetId = item.string("assetKey")
                            )
                        }
                    }.shuffled(Random(seed))
                )
            }
            "story_order" -> {
                // Event ids are shuffled with the seed, while labels and dependencies keep their
                // JSON form.
                val events = raw.objects("events")
                StoryOrderDefinition(
                    eventIds = events.map { it.string("id") }.shuffled(Random(seed)),
                    dependencies = raw.objects("dependencies").map {
                        EventDependency(it.string("before"), it.string("after"))
                    },
                    labels = events.associate { it.string("id") to it.string("text") }
                )
            }
            "pattern" -> {
                val rule = PatternRule.valueOf(raw.string("ruleId"))
                val parameters = raw.getValue("parameters").jsonObject
                // The repeating block comes from parameters by rule; for COLOR_CYCLE, shape circle
                // and colors red and blue give circle@red and circle@blue.
                val block = when (rule) {
                    PatternRule.COLOR_CYCLE -> parameters.strings("colors").map { color ->
                        "${parameters.string("shape")}@$color"
                    }
                    PatternRule.SIZE_CYCLE -> parameters.strings("sizes").map { size ->
                        "${parameters.string("shape")}@$size"
                    }
                    PatternRule.MIRROR -> parameters.strings("left")
                    else -> parameters.strings("block")
                }
                PatternDefinition(
                    rule = rule,
                    block = block,
                    visibleTokens = raw.getValue("visibleTokens").jsonArray.map {
                        // A JSON null in visibleTokens stays null in the list, while other values
                        // become their string content.
                        if (it is JsonNull) null else it.jsonPrimitive.content
                    },
                    missingIndices = raw.getValue("missingIndices").jsonArray.map {
                        it.jsonPrimitive.int
                    },
                    choiceTokens = raw.strings("choiceTokens"),
                    start = parameters.optionalInt("start") ?: 0,
                    step = parameters.optionalInt("step") ?: 0,
                    repeatCount = parameters.optionalInt("repeatCount") ?: 1,
                    missingCount = raw.getValue("missingIndices").jsonArray.size
                )
            }
            "shop" -> shop(catalog, raw)
            "clock" -> ClockDefinition(
                mode = ClockMode.valueOf(raw.string("mode")),
                minutesOfDay = raw.optionalInt("minutesOfDay") ?: 0,
                durationMinutes = raw.optionalInt("durationMinutes") ?: 0,
                events = raw.objects("events").map {
                    ClockEvent(
                        id = it.string("id"),
                        minutesOfDay = it.int("minutesOfDay"),
                        label = it.string("label")
                    )
                }
            )
            "route" -> {
                // The grid must be square; a point becomes a single cell index row * width + col,
                // so row 2, col 3 in a width-5 grid is 13.
                val width = raw.int("width")
                require(raw.int("height") == width)
                fun location(key: String): Int {
                    val point = raw.getValue(key).jsonObject
                    return point.int("row") * width + point.int("col")
                }
                val start = location("start")
                val goal = location("goal")
                RouteDefinition(
                    size = width,
                    start = start,
                    goal = goal,
                    blocked = raw.objects("blocked").map {
                        it.int("row") * width + it.int("col")
                    }.toSet(),
                    maxSteps = raw.int("maxSteps")
                )
            }
            else -> error("Неизвестный вид задания")
        }
        // Non-blank instruction, context and ruleLabel are joined with spaces, duplicates dropped;
        // if none remain, a fixed text chosen by kind is used.
        val description = listOf(
            raw.optionalString("instruction"),
            raw.optionalString("context"),
            raw.optionalString("ruleLabel")
        ).filterNotNull()
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank {
                if (template.kind == "memory") {
                    "Открывай по две карточки и находи одинаковые предметы. После разных карточек нажми «Дальше»."
                } else {
                    "Выполни задание."
                }
            }
        // An explicit title wins; the else branch is reached only by clock, because any other kind
        // already failed in the payload step.
        val title = raw.optionalString("title") ?: when (template.kind) {
            "word_context" -> "Слово в истории"
            "memory" -> "Найди пары"
            "story_order" -> "Собери историю"
            "pattern" -> "Найди правило"
            "shop" -> "Лавка"
            "route" -> "Маршрут Луми"
            else -> "Часы"
        }
        // The level comes from the template, which can differ from the requested level when game
        // picks the nearest available level.
        val task = TaskDefinition(
            id = taskId,
            childId = childId,
            level = template.level,
            seed = seed,
            catalogVersion = catalog.version,
            themeId = template.themeId,
            presentation = TaskPresentation(
                title = title,
                instruction = description,
                sceneAssetKey = raw.optionalString("sceneAssetKey") ?: theme.sceneAssetKey,
                mascotName = mascotName?.let(MascotNames::normalize)
            ),
            templateId = template.id,
            payload = payload
        )
        LearningValidator.validateDefinition(task)
        return task
    }

    /**
     * Builds the shop payload from the template and the catalog items; every listed item id must
     * exist in items, or getValue throws NoSuchElementException.
     */
    private fun shop(
        catalog: LearningCatalog,
        raw: JsonObject
    ): ShopDefinition {
        val items = catalog.root.objects("items").associateBy { it.string("id") }
        val itemIds = raw.strings("availableItemIds")
        val mode = ShopMode.valueOf(raw.string("mode"))
        // Maps denomination to coin count; if a denomination repeats, associate keeps the last
        // entry.
        val inventory = raw.objects("coinInventory").associate {
            it.getValue("denominationCents").jsonPrimitive.long to it.int("count")
        }
        return ShopDefinition(
            mode = mode,
            items = itemIds.map {
                val item = items.getValue(it)
                // maximumQuantity is read from the template, not the item, so every item in the
                // shop gets the same limit, 10 when absent.
                ShopItem(
                    it,
                    item.string("name"),
                    item.getValue("priceCents").jsonPrimitive.long,
                    raw.optionalInt("maximumQuantity") ?: 10,
                    item.string("assetKey")
                )
            },
            requiredBasket = raw.objects("requestedBasket").associate {
                it.string("itemId") to it.int("quantity")
            },
            denominations = inventory.keys.toList().ifEmpty {
                listOf(100L, 200L, 500L, 1_000L, 2_000L)
            },
            budgetCents = raw.optionalInt("budgetCents")?.toLong() ?: 0,
            goal = raw.optionalString("comparisonCriterion")?.let(ShopGoal::valueOf)
                ?: ShopGoal.ANY_VALID_BASKET,
            compareItemIds = if (mode == ShopMode.COMPARE) {
                // Only compare mode lists items to compare, and then it compares every available
                // item.
                itemIds
            } else {
                emptyList()
            },
            availablePayment = inventory,
            availableChange = inventory,
            minimumDistinctItems = raw.optionalInt("minimumDistinctItems") ?: 1,
            maximumTotalItems = raw.optionalInt("maximumTotalItems") ?: 100,
            minimumQuantity = raw.optionalInt("minimumQuantity") ?: 1,
            requiredPaymentCents = raw.optionalInt("paidCents")?.toLong()
        )
    }
}
