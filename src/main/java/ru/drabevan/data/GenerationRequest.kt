/*
 * Serializable request for generated content for one child; its text options default to empty
 * strings and simpler defaults to false.
 */
package ru.drabevan.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * A null mascot name or page count is left out when encoding.
 */
@Serializable
data class GenerationRequest(
    val childId: String,
    val kind: String,
    val topic: String = "",
    val word: String = "",
    val context: String = "",
    val simpler: Boolean = false,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val expectedMascotName: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val requestedPages: Int? = null,
)
