/*
 * Serializable settings record in which every field has a default, so MissionSettings() needs no
 * arguments.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any field missing from the input with its default.
 */
@Serializable
data class MissionSettings(
    val enabled: Boolean = true,
    val pages: Int = 1,
    val math: Int = 3,
    val games: Int = 1,
    val dayBonus: Long = 10,
    val weekBonus: Long = 20,
    val weekDays: Int = 5,
)
