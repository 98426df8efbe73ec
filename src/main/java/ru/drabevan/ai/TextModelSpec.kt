package ru.drabevan.ai

import kotlinx.serialization.Serializable

/**
 * Describes one text model: where to fetch its file ([url], [fileName], [bytes], [sha256]),
 * how much RAM it needs, and the descriptive labels shown for it.
 */
@Serializable
data class TextModelSpec(
    val id: String,
    val title: String,
    val parameterLabel: String,
    val quantization: String,
    val fileName: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val ramRecommendedBytes: Long,
    val summary: String = "",
    val strengths: List<String> = emptyList(),
    val limitations: List<String> = emptyList(),
    val speedLabel: String = "",
    val qualityLabel: String = "",
    val license: String = "",
    val sourceUrl: String = "",
)
