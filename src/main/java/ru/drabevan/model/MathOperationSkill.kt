package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Навык по конкретному письменному приёму: уровень, успехи и завершённые попытки. */
@Serializable
data class MathOperationSkill(
    val level: Int = 1,
    val successes: Int = 0,
    val completed: Int = 0
)
