/*
 * Serializable definition answer. cached is false unless set, as DefinitionLookup sets it on hits.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class DefinitionResponse(val definition: String, val source: String, val cached: Boolean = false)
