/*
 * Serializable choice of where text generation runs: automatic, local or server.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
enum class TextGenerationMode {
    AUTO,
    LOCAL,
    SERVER,
}
