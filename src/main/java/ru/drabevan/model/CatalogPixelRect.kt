/*
 * Pixel rectangle given by its top-left corner plus width and height.
 */
package ru.drabevan.model

data class CatalogPixelRect(val left: Int, val top: Int, val width: Int, val height: Int)
