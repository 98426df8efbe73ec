package ru.drabevan.model

import kotlinx.serialization.Serializable

/** Событие часового задания. */
@Serializable
data class ClockEvent(
    val id: String,
    val minutesOfDay: Int,
    val label: String = "",
)
