/*
 * Routes word lookups to the local dictionary only when no context is given, and saves only
 * non-blank explanations that are not clarifications.
 */
package ru.drabevan.app

import ru.drabevan.model.WordExplanation

object WordExplanationRouting {
    fun localDefinition(word: String, context: String, authorised: Boolean): String? =
        if (context.isBlank()) LocalDictionary.knownDefinition(word) else null

    fun shouldSave(explanation: WordExplanation): Boolean =
        !explanation.clarification && explanation.text.isNotBlank()
}
