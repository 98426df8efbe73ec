package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Вариант записи умножения в столбик.
 *
 * EXPLICIT_ZERO — ноль записывается явно.
 * SHIFTED_ROW — вместо нуля строка записывается со сдвигом.
 */
@Serializable
enum class MultiplicationNotation {
    /**
     * Serialized by constant name, so renaming a constant breaks previously stored values.
     */
    EXPLICIT_ZERO,
    SHIFTED_ROW,
}
