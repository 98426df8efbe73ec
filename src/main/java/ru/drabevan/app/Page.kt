/*
 * Wraps a Screen as a serializable Navigation 3 key.
 */
package ru.drabevan.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class Page(val screen: Screen) : NavKey
