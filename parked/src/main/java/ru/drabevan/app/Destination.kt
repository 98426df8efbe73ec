package ru.drabevan.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * accessibleTitle falls back to title unless a separate spoken label is given.
 */
private data class Destination(
    val screen: Screen,
    val title: String,
    val icon: ImageVector,
    val accessibleTitle: String = title,
)
