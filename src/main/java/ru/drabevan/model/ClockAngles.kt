/*
 * Holds the hour and minute hand angles in degrees, with no serialization annotation.
 */
package ru.drabevan.model

data class ClockAngles(val hourDegrees: Double, val minuteDegrees: Double)
