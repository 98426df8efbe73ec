/*
 * Carries a serializable request to generate learning material for one child. Nullable optional
 * fields are left out of encoded output while null; other defaults follow the format's own
 * setting.
 */
package ru.drabevan.model

import java.util.UUID
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Any instance built without a requestId, including a decode whose input lacks one, gets a fresh
 * random UUID.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class LearningGenerationRequest(
    val childId: String,
    val kind: String,
    val level: Int = 1,
    val topic: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val operation: Operation? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val mode: MathMode? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val themeId: String? = null,
    val requestId: String = UUID.randomUUID().toString(),
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val shopId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val expectedMascotName: String? = null
)
