/*
 * Holds the commands submitted for a route task, serialized under the name "route".
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("route")
@Serializable
data class RouteCompletionProof(
  override val taskId: String,
  val commands: List<Direction>,
  override val validatorVersion: Int = 1,
) : LearningCompletionProof
