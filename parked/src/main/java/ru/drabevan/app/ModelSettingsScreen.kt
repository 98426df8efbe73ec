/*
 * Defines a reusable composable label reading "model source and license" in Russian.
 */
package ru.drabevan.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Its RowScope receiver lets it be passed as a button's row content slot.
 */
private val textButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Источник модели и лицензия")
}
