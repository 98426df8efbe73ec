/*
 * Scrolls the notebook grid just enough to bring the selected cell's slot fully into view. It
 * finds the slot whose cellId matches the selection, waits one frame, turns its dp position into
 * pixels, and picks for each axis the smallest scroll change that shows the whole cell in a
 * viewport the size of the box. Horizontal scrolling finishes before vertical scrolling starts,
 * since each call suspends in turn.
 */
package ru.drabevan.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal suspend fun scrollToSelectedSlot(
    layout: NotebookGridLayout,
    density: Density,
    horizontalScrollState: ScrollState,
    verticalScrollState: ScrollState,
    reduceMotion: Boolean,
    ui: MathUiState,
    gridLeft: Float,
    cellSize: Float,
    gridTop: Float,
    box: BoxWithConstraintsScope,
) {
    // Returns without scrolling when no slot has the selected cell id.
    val slot = layout.slots.find { it.cellId == ui.notebook.selectedCellId } ?: return
    // Wait for the next frame before computing the scroll targets.
    withFrameNanos { }
    // cellSize is used as both cell width and cell height.
    val targetXDp = Dp(gridLeft + cellSize * slot.column)
    val targetYDp = Dp(gridTop + cellSize * slot.row)
    // Pixel values are truncated to Int to match ScrollState positions.
    val targetX = with(density) { targetXDp.toPx() }.toInt()
    val targetY = with(density) { targetYDp.toPx() }.toInt()
    val cellPx = with(density) { Dp(cellSize).toPx() }.toInt()
    val viewportWidthPx = with(density) { box.maxWidth.toPx() }.toInt()
    val viewportHeightPx = with(density) { box.maxHeight.toPx() }.toInt()
    val targetScrollX = when {
        // A cell that starts before the visible area is aligned to its left edge.
        targetX < horizontalScrollState.value -> targetX
        // Example: value 0, viewport 300 px, 40 px cell at 280: 320 is past 300, so the scroll
        // becomes 20 and the cell's right edge meets the viewport edge.
        targetX + cellPx > horizontalScrollState.value + viewportWidthPx -> targetX + cellPx - viewportWidthPx
        else -> horizontalScrollState.value
    }
    val targetScrollY = when {
        targetY < verticalScrollState.value -> targetY
        targetY + cellPx > verticalScrollState.value + viewportHeightPx -> targetY + cellPx - viewportHeightPx
        else -> verticalScrollState.value
    }
    // Negative targets are clamped to 0, the smallest scroll value.
    if (reduceMotion) {
        horizontalScrollState.scrollTo(targetScrollX.coerceAtLeast(0))
        verticalScrollState.scrollTo(targetScrollY.coerceAtLeast(0))
    } else {
        horizontalScrollState.animateScrollTo(targetScrollX.coerceAtLeast(0))
        verticalScrollState.animateScrollTo(targetScrollY.coerceAtLeast(0))
    }
}
