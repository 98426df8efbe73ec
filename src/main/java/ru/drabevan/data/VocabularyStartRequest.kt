/*
 * Serializable request carrying a child id and a request id.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable data class VocabularyStartRequest(val childId:String,val requestId:String)
