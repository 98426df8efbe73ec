/*
 * Lists the notebook actions as a sealed set, so an exhaustive `when` over NotebookCommand must
 * handle every command, including the two singletons without data.
 */
package ru.drabevan.model

sealed interface NotebookCommand {
    data class SelectCell(val cellId: String) : NotebookCommand
    data class SetDigit(val cellId: String, val digit: Int) : NotebookCommand
    data class EraseCell(val cellId: String) : NotebookCommand
    data class CheckStep(val stepId: String) : NotebookCommand
    data object CheckAll : NotebookCommand
    data class HintOpened(val hintId: String) : NotebookCommand
    data object UndoEdit : NotebookCommand
}
