package ru.drabevan.ai

import kotlinx.serialization.Serializable

/** Catalog of downloadable speech models. */
@Serializable
data class SpeechModelCatalog(
    val schemaVersion: Int = 1,
    val catalogVersion: String = "",
    val models: List<SpeechModelSpec> = emptyList()
)
