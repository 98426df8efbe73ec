/*
 * Holds a rectangle inside a source image, checked on construction; bad values throw
 * IllegalArgumentException.
 */
package ru.drabevan.model

/** Source-view bounds inside a source image. */
data class CatalogSourceBounds(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val imageWidth: Int,
    val imageHeight: Int,
) {
    init {
        require(x >= 0 && y >= 0 && width > 0 && height > 0)
        require(imageWidth >= 4 && imageHeight >= 4)
        // Widening to Long stops x + width from overflowing Int before the fit check.
        require(x.toLong() + width <= imageWidth && y.toLong() + height <= imageHeight)
    }
}
