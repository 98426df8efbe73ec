package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks stored payloads.
 */
@Serializable
enum class ClockMode {
    /** Узнать время. */
    READ,

    /** Установить время. */
    SET,

    /** Длительность. */
    DURATION,

    /** Распорядок дня. */
    ORDER_DAY,
}
