/*
 * Pairs a notebook state with an optional step validation, which defaults to null.
 */
package ru.drabevan.model

data class NotebookTransition(
    val state: NotebookState,
    val validation: StepValidation? = null,
)
