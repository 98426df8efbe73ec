package ru.drabevan.model

/**
 * Scene activity shown on the clock for a span of minutes of the day.
 *
 * The span may wrap past midnight, in which case the end lies before the start.
 */
data class ClockSceneActivity(
    val sceneKey: String,
    val label: String,
    val periodLabel: String,
    val dayPart: TimeOfDay,
    val startMinuteInclusive: Int,
    val endMinuteExclusive: Int,
) {
    /**
     * True only for the sleep span, 1320 to 360; equal start and end count as non-wrapping.
     */
    val wrapsMidnight: Boolean get() = endMinuteExclusive < startMinuteInclusive
}
