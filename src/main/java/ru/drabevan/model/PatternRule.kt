package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Rules a generated pattern sequence can follow.
 */
@Serializable
enum class PatternRule {
    /**
     * Serialized by constant name, so renaming a constant breaks stored data.
     */
    ADD_STEP,
    REPEAT_BLOCK,
    NUMBER_STEP,
    COLOR_CYCLE,
    SIZE_CYCLE,
    REPEAT_EACH,
    MIRROR
}
