/*
 * Serializable child profile whose defaults for age, second language, skills and mascot name let
 * decoding succeed when those fields are absent.
 */
package ru.drabevan.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ChildProfile(
    val id: String,
    val name: String,
    val age: Int = 8,
    val secondLanguage: String = "",
    val skills: SkillProfile = SkillProfile(),
    // Only written when it differs from the default name
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val mascotName: String = "Луми"
)
