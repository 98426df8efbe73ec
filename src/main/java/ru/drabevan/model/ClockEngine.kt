/*
 * Turns minutes after midnight into two clock-hand angles and a time-of-day bucket, and rejects
 * any value outside 0..1439.
 */
package ru.drabevan.model

object ClockEngine {
    fun angles(minutesOfDay: Int): ClockAngles {
        require(minutesOfDay in 0..1439)
        val hours = minutesOfDay / 60
        val minutes = minutesOfDay % 60
        // For 870 (14:30) the first angle is 2*30+30*0.5=75 and the second is 30*6=180.
        return ClockAngles(
            (hours % 12) * 30.0 + minutes * 0.5,
            minutes * 6.0,
        )
    }

    fun context(minutesOfDay: Int): TimeOfDay {
        require(minutesOfDay in 0..1439)
        return when (minutesOfDay / 60) {
            in 0..5 -> TimeOfDay.NIGHT
            in 6..11 -> TimeOfDay.MORNING
            in 12..17 -> TimeOfDay.DAY
            else -> TimeOfDay.EVENING
        }
    }
}
