/*
 * Serializable wrapper carrying a single code string, with no validation in the class.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class CodeRequest(
    val code: String
)
