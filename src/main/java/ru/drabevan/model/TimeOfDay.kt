/*
 * Serializable list of four day periods, from night to evening.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
enum class TimeOfDay { NIGHT, MORNING, DAY, EVENING }
