package ru.drabevan.model

/**
 * A catalog theme. The key points to the scene image.
 */
data class CatalogTheme(
    val id: String,
    val name: String,
    val sceneAssetKey: String,
)
