/*
 * Decodes item atlas sheets from drawable resources and keeps up to six in memory, keyed by
 * resource ID. The least recently used sheet is evicted first.
 */
package ru.drabevan.app

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Bounded `LruCache` of decoded item atlas sheets. */
internal object ItemBitmapCache {
    private val bitmaps = LruCache<Int, ImageBitmap>(6)

    fun load(
        resources: Resources,
        resource: Int,
    ): ImageBitmap =
        synchronized(bitmaps) {
            bitmaps.get(resource) ?: run {
                // Density scaling is turned off so the sheet keeps its file pixel size. A failed
                // decode throws and caches nothing.
                val options = BitmapFactory.Options().apply { inScaled = false }
                val bitmap = checkNotNull(BitmapFactory.decodeResource(resources, resource, options))
                bitmap.asImageBitmap().also { bitmaps.put(resource, it) }
            }
    }
}
