/*
 * Holds a theme's reading brief: topic, hook, genre, levels with word targets, fact constraints,
 * scene key and optional practice words.
 */
package ru.drabevan.model

data class CatalogReadingBrief(
    val id: String,
    val themeId: String,
    val topic: String,
    val storyHook: String,
    val genre: String,
    val levelRange: List<Int>,
    val targetWordsByLevel: List<Int>,
    val factConstraints: List<String>,
    val sceneAssetKey: String,
    val practiceWords: List<String> = emptyList(),
)
