/*
 * Holds the text-model catalog, per-model download entries keyed by string, the selected model id,
 * the generation mode and a catalog error message.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
data class TextModelStoreState(
    val catalog: TextModelCatalog = TextModelCatalog(),
    val downloads: Map<String, TextModelDownload> = emptyMap(),
    val selectedModelId: String = "",
    val generationMode: TextGenerationMode = TextGenerationMode.SERVER,
    val catalogError: String = "",
)
