package ru.drabevan.model

import kotlinx.serialization.json.Json

val learningJson = Json {
    classDiscriminator = "kind"
    encodeDefaults = true
    ignoreUnknownKeys = false
}

fun TaskPresentation.narration(canonicalText: String): String {
    val name = mascotName?.let(MascotNames::normalize) ?: return canonicalText
    // Matches the default mascot name only as a whole word.
    val defaultName = Regex("(?<![\\p{L}\\p{N}])Луми(?![\\p{L}\\p{N}])")
    // A lambda inserts the name literally; a replacement string would treat $ and backslashes
    // specially.
    return canonicalText.replace(defaultName) { name }
}
