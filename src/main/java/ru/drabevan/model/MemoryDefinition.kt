/*
 * Memory task payload holding its card list, serialized under the "memory" type tag.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("memory")
data class MemoryDefinition(
    val cards: List<MemoryCard>
) : TaskPayload
