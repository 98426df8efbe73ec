/*
 * Serializable record of learning capabilities: feature flags, supported schema versions,
 * validator and catalog versions, and nested settings.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in any field missing from decoded
 * input.
 */
@Serializable
data class LearningCapabilities(
    val learningV2: Boolean = true,
    val supportedSchemaVersions: List<Int> = listOf(2),
    val validatorVersion: Int = 1,
    val catalogVersion: String = "",
    val learningV2Required: Boolean = false,
    val settings: LearningSettingsV2 = LearningSettingsV2()
)
