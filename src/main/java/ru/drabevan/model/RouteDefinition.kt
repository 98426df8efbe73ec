/*
 * Square-grid route task: start, goal and blocked cells as row-major indices, plus an optional
 * step cap.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("route")
data class RouteDefinition(
    val size: Int,
    val start: Int,
    val goal: Int,
    val blocked: Set<Int>,
    val maxSteps: Int? = null,
) : TaskPayload
