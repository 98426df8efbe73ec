/*
 * Holds two integer indices: a preview index and a confirmed index.
 */
package ru.drabevan.model

data class PartialReadingAlignment(
    val previewIndex: Int,
    val confirmedIndex: Int,
)
