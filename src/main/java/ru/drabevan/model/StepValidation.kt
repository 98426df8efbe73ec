/*
 * Closed set of outcomes from checking a step: a valid step, missing ids, wrong cells with a code,
 * or completed.
 */
package ru.drabevan.model

sealed interface StepValidation {
    data class Valid(val stepId: String) : StepValidation
    data class Incomplete(val missingIds: List<String>) : StepValidation
    data class Wrong(val cellIds: List<String>, val code: String) : StepValidation
    data object Completed : StepValidation
}
