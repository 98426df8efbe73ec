/*
 * Holds a route outcome: a success flag, a list of cells and a message.
 */
package ru.drabevan.model

data class RouteResult(
    val success: Boolean,
    val path: List<Int>,
    val message: String,
)
