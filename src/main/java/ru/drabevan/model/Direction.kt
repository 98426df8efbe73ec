/*
 * Serializable set of four directions, declared in clockwise order from UP.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
enum class Direction {
    UP, RIGHT, DOWN, LEFT
}
