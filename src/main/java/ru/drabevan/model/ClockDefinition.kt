package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Payload задания «часы». */
@Serializable
@SerialName("clock")
data class ClockDefinition(
    val mode: ClockMode,
    /** Минуты от полуночи: 0..1439. */
    val minutesOfDay: Int,
    /** Длительность в минутах. */
    val durationMinutes: Int = 0,
    /** События (см. ClockEvent). */
    val events: List<ClockEvent> = emptyList(),
) : TaskPayload
