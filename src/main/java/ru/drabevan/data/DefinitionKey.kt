/*
 * Groups six fields into one value whose equality and hashCode compare all of them.
 */
package ru.drabevan.data

data class DefinitionKey(
    val scope: String,
    val childId: String,
    val word: String,
    val context: String,
    val age: Int,
    val simpler: Boolean,
)
