/*
 * A serializable API reply with a code and a message, each optional.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiMessage(
    val code: String = "",
    val message: String = ""
)
