/*
 * Art entry with asset key, file reference, SHA-256 string and optional atlas cell.
 */
package ru.drabevan.model

data class CatalogItemArt(
    val assetKey: String,
    val fileRef: String,
    val sha256: String,
    val atlas: CatalogAtlasCell? = null,
)
