package ru.drabevan.app

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the games screen in GameScreens.kt can list its entries.
 */
internal data class GameEntry(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val screen: Screen
)
