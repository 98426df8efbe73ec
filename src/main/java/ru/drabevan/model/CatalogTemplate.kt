package ru.drabevan.model

/**
 * A catalog template with the theme, kind and level it belongs to.
 */
data class CatalogTemplate(
    val id: String,
    val templateId: String,
    val themeId: String,
    val kind: String,
    val level: Int,
    val ready: Boolean = true,
)
