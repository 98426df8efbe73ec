/*
 * Serializable enum of four grid areas; kotlinx encodes each constant by its name.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
enum class GridArea {
    MAIN,
    QUOTIENT,
    DIVISOR,
    WORK,
}
