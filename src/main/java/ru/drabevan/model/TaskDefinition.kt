/*
 * Holds one child's task as a serializable record of generation inputs, version numbers and a
 * variant payload.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields are optional when decoding; the others are required.
 */
@Serializable
data class TaskDefinition(
    val id: String,
    val childId: String,
    val schemaVersion: Int = 2,
    val validatorVersion: Int = 1,
    val generatorVersion: Int = 1,
    val seed: Int,
    val level: Int,
    val catalogVersion: String? = null,
    val themeId: String? = null,
    val payload: TaskPayload,
    val templateId: String? = null,
    val presentation: TaskPresentation = TaskPresentation(),
)
