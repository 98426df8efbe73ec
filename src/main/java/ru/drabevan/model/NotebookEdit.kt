package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Изменение ячейки ноутбука: значения до и после. */
@Serializable
data class NotebookEdit(
    val cellId: String,
    val before: Int?,
    val after: Int?,
)
