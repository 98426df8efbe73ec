/*
 * Sealed set of completion outcomes; only Rejected carries data, a code string.
 */
package ru.drabevan.model

sealed interface CompletionResult {
    data object Queued : CompletionResult
    data object AlreadyCompleted : CompletionResult
    data object SavedLocal : CompletionResult
    data class Rejected(val code: String) : CompletionResult

}
