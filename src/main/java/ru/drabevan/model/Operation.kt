/*
 * Serializable set of four arithmetic operations, each with a display symbol and a Russian title.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
enum class Operation(val symbol: String, val title: String) {
    ADD("+", "Сложение"),
    /**
     * This symbol is the Unicode minus sign, not an ASCII hyphen.
     */
    SUBTRACT("−", "Вычитание"),
    MULTIPLY("×", "Умножение"),
    DIVIDE("÷", "Деление")
}
