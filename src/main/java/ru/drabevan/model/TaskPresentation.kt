/*
 * Serializable task text and an optional scene asset key; mascotName is left out of encoded output
 * whenever it equals its null default.
 */
package ru.drabevan.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TaskPresentation(
    val title: String = "",
    val instruction: String = "",
    val sceneAssetKey: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val mascotName: String? = null
) {
    init {
        mascotName?.let(MascotNames::normalize)
    }
}
