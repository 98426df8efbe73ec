/*
 * Serializable state holding the model catalog, a string-keyed map of downloads, the selected
 * model id and a catalog error.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
data class SpeechModelStoreState(
    val catalog: SpeechModelCatalog = SpeechModelCatalog(),
    val downloads: Map<String, SpeechModelDownload> = emptyMap(),
    val selectedModelId: String = "vosk-small-ru-0.22",
    val catalogError: String = "",
)
