/*
 * Describes a "story_order" TaskPayload as event ids plus a list of EventDependency values, with a
 * string-to-string labels map that is empty when omitted.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("story_order")
data class StoryOrderDefinition(
    val eventIds: List<String>,
    val dependencies: List<EventDependency>,
    val labels: Map<String, String> = emptyMap(),
) : TaskPayload
