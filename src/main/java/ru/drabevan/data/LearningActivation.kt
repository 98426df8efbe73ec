/*
 * Serializable request body with one flag, sent by LearningCloudApi.activate.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class LearningActivation(val legacyOutboxDrained: Boolean)
