/*
 * Lists the stages of background story generation; each stage is written to JSON under its
 * lowercase SerialName, not its Kotlin constant name.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Стадия фоновой генерации истории. */
@Serializable
enum class StoryGenerationPhase {
    @SerialName("queued")
    QUEUED,

    @SerialName("writing")
    WRITING,

    @SerialName("editing")
    EDITING,

    @SerialName("checking")
    CHECKING,

    /**
     * Changing a SerialName value changes the JSON text this stage is decoded from.
     */
    @SerialName("done")
    DONE,
}
