/*
 * Holds the active route key, a screen flag and an automatic-start-delivered marker.
 */
package ru.drabevan.app

internal class ReadingRouteActivation(
    val key: ReadingRouteKey,
    val previousScreenFlag: Boolean,
) {
    var automaticStartDelivered = false
}
