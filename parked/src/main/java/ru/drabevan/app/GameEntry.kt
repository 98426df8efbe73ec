package ru.drabevan.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code here can create entries.
 */
private data class GameEntry(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val screen: Screen
)
