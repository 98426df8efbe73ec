package ru.drabevan.model

object MemoryEngine {
    /** Returns the state unchanged for unknown, already-open or matched cards and while a mismatch awaits Continue. */
    fun open(definition: MemoryDefinition, state: MemoryState, cardId: String): MemoryState {
        val opened = definition.cards.find { it.id == cardId } ?: return state
        if (state.awaitingContinue) return state                       // must Continue first
        if (cardId in state.matchedIds || cardId in state.openIds) return state
        // At most two ids: a second open either clears them or sets awaitingContinue, blocking
        // more opens.
        val openIds = state.openIds + cardId
        if (openIds.size == 1) return state.copy(openIds = openIds)
        // An unknown first id resets the open cards instead of matching.
        val first = definition.cards.find { it.id == openIds.first() }
            ?: return state.copy(openIds = emptyList())
        // Cards match by shared pairId; CardMatch records the first-opened card, then the second.
        return if (first.pairId == opened.pairId) {
            state.copy(openIds = emptyList(), matchedIds = state.matchedIds + openIds,
                matches = state.matches + CardMatch(first.id, opened.id), awaitingContinue = false)
        } else {
            // Both cards stay shown until continueAfterMismatch.
            state.copy(openIds = openIds, awaitingContinue = true)
        }
    }

    /** Closes a displayed mismatch by clearing the open cards. */
    fun continueAfterMismatch(state: MemoryState): MemoryState =
        if (state.awaitingContinue)
            state.copy(openIds = emptyList(), awaitingContinue = false)
        else state
}
