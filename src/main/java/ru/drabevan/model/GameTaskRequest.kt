/*
 * Plain request value that is not marked serializable; only kind is required, level defaults to 1,
 * and the rest default to null.
 */
package ru.drabevan.model

data class GameTaskRequest(
    val kind: String,
    val level: Int = 1,
    val themeId: String? = null,
    val seed: Int? = null,
    val shopId: String? = null,
)
