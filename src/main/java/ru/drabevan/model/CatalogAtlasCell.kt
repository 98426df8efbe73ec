/*
 * Locates one cell of a 4x4 sheet and works out its pixel rectangle, either from stored source
 * bounds or by splitting the image evenly.
 */
package ru.drabevan.model

data class CatalogAtlasCell(
    val sheetAssetKey: String,
    val columns: Int,
    val rows: Int,
    val column: Int,
    val row: Int,
    val sourceBounds: CatalogSourceBounds? = null,
) {
    init {
        require(sheetAssetKey.isNotBlank())
        // Only 4x4 grids are accepted, so column and row lie in 0..3.
        require(columns == 4 && rows == 4)
        require(column in 0 until columns)
        require(row in 0 until rows)
    }

    fun sourceRect(imageWidth: Int, imageHeight: Int): CatalogPixelRect {
        require(imageWidth >= columns && imageHeight >= rows)
        // Stored bounds are used only while the image size still matches.
        sourceBounds?.let {
            require((imageWidth == it.imageWidth && imageHeight == it.imageHeight)) {
                "Atlas image dimensions changed"
            }
            return CatalogPixelRect(
                left = it.x,
                top = it.y,
                width = it.width,
                height = it.height,
            )
        }
        // Long math avoids overflow, and division edges tile exactly: width 10 gives lefts 0, 2,
        // 5, 7.
        val left = (imageWidth.toLong() * column / columns).toInt()
        val top = (imageHeight.toLong() * row / rows).toInt()
        val right = (imageWidth.toLong() * (column + 1) / columns).toInt()
        val bottom = (imageHeight.toLong() * (row + 1) / rows).toInt()
        return CatalogPixelRect(left, top, right - left, bottom - top)
    }
}
