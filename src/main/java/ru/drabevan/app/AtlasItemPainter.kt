package ru.drabevan.app

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import ru.drabevan.model.CatalogPixelRect

/**
 * Paints the [source] rectangle of an atlas bitmap, scaled to the draw area
 * (at least one pixel in each direction).
 */
class AtlasItemPainter(
    private val bitmap: ImageBitmap,
    private val source: CatalogPixelRect,
) : Painter() {
    /**
     * Intrinsic size is the source rectangle, so an unscaled layout shows atlas pixels one to one.
     */
    override val intrinsicSize: Size = Size(source.width.toFloat(), source.height.toFloat())

    override fun DrawScope.onDraw() {
        // Rounding can reach zero for tiny areas; clamping keeps dstSize positive, e.g. width 0.4
        // rounds to 0 and is drawn as 1.
        drawImage(
            image = bitmap,
            srcOffset = IntOffset(source.left, source.top),
            srcSize = IntSize(source.width, source.height),
            dstOffset = IntOffset.Zero,
            dstSize = IntSize(size.width.roundToInt().coerceAtLeast(1), size.height.roundToInt().coerceAtLeast(1)),
        )
    }
}
