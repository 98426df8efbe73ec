/*
 * Decides whether a learning task definition can be played and whether a child's completion proof
 * solves it. validateDefinition is meant to run first: it throws IllegalArgumentException through
 * require when the versions, ids, level or the payload's own shape are off, and it hands math,
 * pattern and route payloads to their engines. check then pairs a proof with a definition of the
 * same kind and returns a StepValidation: Completed, Incomplete with the missing fields or ids, or
 * Wrong with the offending ids and a reason code. Clock and shop proofs go through the private
 * clock and shop helpers, and no state is kept between calls.
 */
package ru.drabevan.model

object LearningValidator {
    /** Throws IllegalArgumentException when the task cannot be played or checked. */
    fun validateDefinition(definition: TaskDefinition) {
        // Only schema version 2 with validator version 1 is accepted; any other pair fails before
        // the payload is examined.
        require(definition.schemaVersion == 2 && definition.validatorVersion == 1) { "Неподдерживаемая версия задания" }
        // Level must be in the inclusive range 1..5. This require has no message, so its exception
        // carries Kotlin's default text.
        require(definition.id.isNotBlank() && definition.childId.isNotBlank() && definition.level in 1..5)
        // Each branch throws on a bad payload. For math, the result of NotebookEngine.plan is
        // discarded, so only what plan throws matters.
        when (val d = definition.payload) {
            is MathDefinition -> NotebookEngine.plan(definition)
            is PatternDefinition -> PatternEngine.validate(d)
            is RouteDefinition -> {
                // Cells are indexed 0 until size*size. With size 4 that is 0..15, so every blocked
                // cell, the start and the goal must fall in that range.
                val cells = 0 until d.size * d.size
                require(d.size >= 2 && d.blocked.all { it in cells } && d.start in cells && d.goal in cells)
                // Neither endpoint may be a blocked cell.
                require(d.start !in d.blocked && d.goal !in d.blocked)
                // An empty solution means the goal is the start or cannot be reached.
                val solution = RouteEngine.solution(d)
                // The solution length is capped by maxSteps, or by 100 when maxSteps is null. A
                // 12-move solution with maxSteps 10 is rejected.
                require(solution.isNotEmpty() && solution.size <= (d.maxSteps ?: 100))
            }
            is MemoryDefinition -> require(d.cards.isNotEmpty() && d.cards.distinctBy { it.id }.size == d.cards.size &&
                d.cards.groupBy { it.pairId }.values.all { it.size == 2 })
            is ClockDefinition -> {
                // Times are minutes since midnight, so 0..1439 covers 00:00 to 23:59.
                // durationMinutes may be zero.
                require(d.minutesOfDay in 0..1439 && d.durationMinutes >= 0 && d.events.all { it.minutesOfDay in 0..1439 })
                // Event ids must be unique, because ORDER_DAY proofs are compared id by id.
                require(d.events.distinctBy { it.id }.size == d.events.size)
                // Ordering a day needs at least two events, all at distinct minutes, so that
                // sorting by time yields exactly one correct order.
                if (d.mode == ClockMode.ORDER_DAY) require(d.events.size >= 2 && d.events.distinctBy { it.minutesOfDay }.size == d.events.size)
            }
            is WordContextDefinition -> require(d.acceptableAnswers.isNotEmpty() && d.choices.containsAll(d.acceptableAnswers))
            is StoryOrderDefinition -> require(d.eventIds.size >= 2 && d.eventIds.distinct().size == d.eventIds.size &&
                d.dependencies.all { it.before in d.eventIds && it.after in d.eventIds })
            is ShopDefinition -> {
                // Item ids must be unique, and every price must be positive in cents.
                val ids = d.items.map { it.id }
                require(ids.isNotEmpty() && ids.distinct().size == ids.size && d.items.all { it.priceCents > 0 })
                // Every id in the required basket and in the comparison list must name an item. An
                // empty basket or an empty list passes.
                require(ids.containsAll(d.requiredBasket.keys) && ids.containsAll(d.compareItemIds))
                // COMPARE tasks need a price goal; other modes accept any goal.
                if (d.mode == ShopMode.COMPARE) require(d.goal in setOf(ShopGoal.MIN_PRICE, ShopGoal.MAX_PRICE, ShopGoal.PRICE_DIFFERENCE))
            }
        }
    }

    /** Completed when the proof solves the task; Wrong names the bad ids, Incomplete the missing ones. */
    fun check(definition: TaskDefinition, proof: LearningCompletionProof): StepValidation {
        // A proof for another task fails with no ids, before any versions are compared.
        if (proof.taskId != definition.id) return StepValidation.Wrong(emptyList(), "task_mismatch")
        // Both sides must be validator version 1, so this holds even for a definition that never
        // went through validateDefinition.
        if (definition.validatorVersion != 1 || proof.validatorVersion != 1) return StepValidation.Wrong(emptyList(), "validator_version")
        val d = definition.payload
        // Each branch needs the payload and the proof to be the same kind; any other pairing falls
        // through to proof_kind.
        return when {
            // The math proof becomes a NotebookState keyed by cell id. If a cell id repeats,
            // associate keeps the last digit given for it.
            d is MathDefinition && proof is MathCompletionProof ->
                NotebookEngine.checkAll(definition, NotebookState(definition.id, proof.values.associate { it.cellId to it.digit }))
            d is RouteDefinition && proof is RouteCompletionProof -> RouteEngine.check(d, proof)
            // The answers must equal the engine's expected list exactly. Fewer answers, or any
            // blank one, give Incomplete; extra answers make the lists unequal and so give Wrong.
            d is PatternDefinition && proof is PatternCompletionProof -> {
                val expected = PatternEngine.answers(d)
                if (proof.answers.size < expected.size || proof.answers.any { it.isBlank() }) StepValidation.Incomplete(listOf("answers"))
                else if (proof.answers == expected) StepValidation.Completed else StepValidation.Wrong(listOf("answers"), "wrong_answer")
            }
            // A null answer is Incomplete. Wrong reports the chosen answer itself rather than a
            // field name.
            d is WordContextDefinition && proof is WordContextCompletionProof -> when (val answer = proof.answer) {
                null -> StepValidation.Incomplete(listOf("answer"))
                in d.acceptableAnswers -> StepValidation.Completed
                else -> StepValidation.Wrong(listOf(answer), "wrong_answer")
            }
            d is MemoryDefinition && proof is MemoryCompletionProof -> {
                // Each match is replayed through the game rules and must add exactly one pair.
                val state = proof.matches.fold(MemoryState()) { state, match ->
                    val next = MemoryEngine.open(d, MemoryEngine.open(d, state, match.firstId), match.secondId)
                    // The fold returns from check at the first match that adds no pair, naming
                    // both card ids; later matches are not replayed.
                    if (next.matches.size != state.matches.size + 1) return StepValidation.Wrong(listOf(match.firstId, match.secondId), "wrong_pair")
                    next
                }
                // Cards never matched are reported as missing, so with no matches at all every
                // card id is listed.
                val missing = d.cards.map { it.id }.filterNot { it in state.matchedIds }
                if (missing.isEmpty()) StepValidation.Completed else StepValidation.Incomplete(missing)
            }
            d is StoryOrderDefinition && proof is StoryOrderCompletionProof -> {
                val order = proof.eventIds
                // broken is computed up front, but it only decides the result once order is a full
                // permutation of eventIds with no duplicates, where every indexOf finds its event.
                val broken = d.dependencies.filter { order.indexOf(it.before) > order.indexOf(it.after) }
                when {
                    // Unknown or repeated ids make the whole submitted order Wrong.
                    !d.eventIds.containsAll(order) || order.distinct().size != order.size -> StepValidation.Wrong(order, "wrong_order")
                    // Incomplete lists the events still missing: with eventIds a, b, c and order
                    // a, c it gives [b].
                    order.size < d.eventIds.size -> StepValidation.Incomplete(d.eventIds - order.toSet())
                    // Wrong names the later event of each violated dependency. With "b before c"
                    // required and order a, c, b, it names c.
                    broken.isNotEmpty() -> StepValidation.Wrong(broken.map { it.after }, "wrong_order")
                    else -> StepValidation.Completed
                }
            }
            d is ClockDefinition && proof is ClockCompletionProof -> clock(d, proof)
            d is ShopDefinition && proof is ShopCompletionProof -> shop(d, proof)
            else -> StepValidation.Wrong(emptyList(), "proof_kind")
        }
    }

    /**
     * ORDER_DAY compares the order of event ids; every other mode compares a typed hour and
     * minute.
     */
    private fun clock(d: ClockDefinition, p: ClockCompletionProof): StepValidation {
        if (d.mode == ClockMode.ORDER_DAY) {
            // Events absent from the proof make it Incomplete. Extra or repeated ids are not
            // reported as missing, but they make the order comparison below fail.
            val missing = d.events.map { it.id } - p.orderedEventIds.toSet()
            return if (missing.isNotEmpty()) StepValidation.Incomplete(missing)
            else if (p.orderedEventIds == d.events.sortedBy { it.minutesOfDay }.map { it.id }) StepValidation.Completed
            else StepValidation.Wrong(p.orderedEventIds, "wrong_order")
        }
        // Hour is checked before minute, so a proof missing both reports only hour.
        val hour = p.hour ?: return StepValidation.Incomplete(listOf("hour"))
        val minute = p.minute ?: return StepValidation.Incomplete(listOf("minute"))
        // DURATION counts on from the shown time; the day offset marks passing midnight.
        val duration = if (d.mode == ClockMode.DURATION) d.durationMinutes - p.dayOffset * 1440 else 0
        // Example: minutesOfDay 1380 (23:00) with a 90-minute DURATION. A proof of 00:30 with
        // dayOffset 1 gives duration 90 - 1440 = -1350, and 1380 - 1350 = 30 equals 0*60+30.
        // Outside DURATION the typed time must equal minutesOfDay, and dayOffset is ignored.
        return if (hour in 0..23 && minute in 0..59 && hour * 60 + minute == d.minutesOfDay + duration) StepValidation.Completed
        else StepValidation.Wrong(listOf("hour", "minute"), "wrong_time")
    }

    private fun shop(d: ShopDefinition, p: ShopCompletionProof): StepValidation {
        val prices = d.items.associate { it.id to it.priceCents }
        // Zero counts are dropped, so an item with count 0 is treated as not chosen.
        val basket = p.basket.filterValues { it != 0 }
        // Bad entries are ids with no price or counts below minimumQuantity.
        val bad = basket.filter { (id, count) -> id !in prices || count < d.minimumQuantity }.keys.toList()
        // A proof made for another mode is Wrong with the bad ids, which may be none.
        if (p.mode != d.mode || bad.isNotEmpty()) return StepValidation.Wrong(bad, "wrong_basket")
        // Every basket id is known at this point, so getValue finds each price. Two of a 150-cent
        // item plus one 40-cent item total 340.
        val total = basket.entries.sumOf { (id, count) -> prices.getValue(id) * count }
        // Payment and change map coin value to count, so {50: 2, 10: 1} is 110 cents.
        val paid = p.payment.entries.sumOf { (coin, count) -> coin * count }
        val change = p.change.entries.sumOf { (coin, count) -> coin * count }
        // Comparison uses only compareItemIds when any are listed, otherwise every item.
        val compared = d.items.filter { it.id in d.compareItemIds }.ifEmpty { d.items }.associate { it.id to it.priceCents }
        // Any goal other than MAX_PRICE picks the lowest price. For a definition that passed
        // validateDefinition, compared has at least one entry, so max and min have a value.
        val wanted = if (d.goal == ShopGoal.MAX_PRICE) compared.values.max() else compared.values.min()
        return when {
            // The order of this when matters: an empty basket is Incomplete in every mode except
            // COMPARE, before payment, selection or answer are examined.
            d.mode != ShopMode.COMPARE && basket.isEmpty() -> StepValidation.Incomplete(listOf("basket"))
            d.mode == ShopMode.BUY_CHANGE && p.payment.isEmpty() -> StepValidation.Incomplete(listOf("payment"))
            d.mode == ShopMode.BUY_CHANGE -> when {
                // With a required basket, the counts must match exactly, so {milk: 1} required
                // against {milk: 2} chosen is Wrong.
                d.requiredBasket.isNotEmpty() && basket != d.requiredBasket -> StepValidation.Wrong(basket.keys.toList(), "wrong_basket")
                // Payment must cover the total and, when requiredPaymentCents is set, equal it.
                // When it is null, the comparison is paid against paid and holds.
                paid < total || (d.requiredPaymentCents ?: paid) != paid -> StepValidation.Wrong(listOf("payment"), "wrong_payment")
                // Change must be exact: a total of 340 paid with 500 needs change worth 160.
                change != paid - total -> StepValidation.Wrong(listOf("change"), "wrong_change")
                else -> StepValidation.Completed
            }
            // For MIN_PRICE or MAX_PRICE exactly one item must be picked, and its price must equal
            // the wanted one. With a tie, any of the equally priced items passes.
            d.mode == ShopMode.COMPARE && d.goal != ShopGoal.PRICE_DIFFERENCE -> when {
                p.selectedItemIds.isEmpty() -> StepValidation.Incomplete(listOf("selectedItemIds"))
                p.selectedItemIds.size == 1 && compared[p.selectedItemIds[0]] == wanted -> StepValidation.Completed
                else -> StepValidation.Wrong(p.selectedItemIds, "wrong_answer")
            }
            // Every case that reaches this point needs a typed answer in cents.
            p.answerCents == null -> StepValidation.Incomplete(listOf("answer"))
            // BUDGET rejects a basket that goes over budget, has fewer distinct items than
            // minimumDistinctItems, or has more total pieces than maximumTotalItems. A budget of
            // 500 with a total of 520 is Wrong.
            d.mode == ShopMode.BUDGET && (total > d.budgetCents || basket.size < d.minimumDistinctItems || basket.values.sum() > d.maximumTotalItems) ->
                StepValidation.Wrong(basket.keys.toList(), "wrong_basket")
            // BUDGET asks for what is left of the budget, PRICE_DIFFERENCE for the gap between prices.
            p.answerCents == if (d.mode == ShopMode.BUDGET) d.budgetCents - total else compared.values.max() - compared.values.min() ->
                StepValidation.Completed
            else -> StepValidation.Wrong(listOf("answer"), "wrong_answer")
        }
    }
}
