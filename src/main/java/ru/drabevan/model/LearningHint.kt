/*
 * Holds one hint's text and the ids of cells it refers to.
 */
package ru.drabevan.model

data class LearningHint(val id: String, val text: String, val cellIds: List<String>)
