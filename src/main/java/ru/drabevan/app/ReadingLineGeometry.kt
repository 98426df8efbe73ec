/*
 * Records the vertical offset of each word within a content layout and publishes rounded tops in
 * an observable map keyed by word index. Word coordinates are cached, so positioning the content
 * later recomputes every known word.
 */
package ru.drabevan.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.roundToInt

internal class ReadingLineGeometry {
    private var content: LayoutCoordinates? = null
    private val words = mutableMapOf<Int, LayoutCoordinates>()
    val lineTops = mutableStateMapOf<Int, Int>()

    fun positionContent(coordinates: LayoutCoordinates) {
        content = coordinates
        words.forEach { (index, word) -> update(index, word) }
    }

    fun positionWord(index: Int, coordinates: LayoutCoordinates) {
        words[index] = coordinates
        update(index, coordinates)
    }

    private fun update(index: Int, coordinates: LayoutCoordinates) {
        val root = content ?: return
        // A missing content root or detached coordinates are skipped; the cached word is retried
        // on the next positionContent call.
        if (!root.isAttached || !coordinates.isAttached) return
        // The offset is in content space, rounded to whole pixels and clamped at zero, so y = -3.4
        // becomes 0.
        val top = root.localPositionOf(coordinates, Offset.Zero).y.roundToInt().coerceAtLeast(0)
        if (lineTops[index] != top) lineTops[index] = top
    }
}
