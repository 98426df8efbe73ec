/*
 * Maps a minute of the day to the scene activity for that moment. `at` picks one of nine fixed
 * slots by its two-hour block, takes the day part from ClockEngine.context, and builds a
 * ClockSceneActivity from the slot's key, label and bounds plus a period label for that day part.
 */
package ru.drabevan.model

/** Fixed daily story of nine slots; each daytime slot spans two hours, sleep covers the night. */
object ClockSceneSchedule {
    fun at(minutesOfDay: Int): ClockSceneActivity {
        require(minutesOfDay in 0..1439)
        // Integer division yields block 0 to 11. Blocks 3 to 10 cover 06:00 to 22:00, and 0 to 2
        // and 11 fall to sleep. For example, 730 / 120 = 6 gives play.
        val slot = when (minutesOfDay / 120) {
            3 -> wake
            4 -> breakfast
            5 -> plant
            6 -> play
            7 -> draw
            8 -> read
            9 -> dinner
            10 -> bedtime
            else -> sleep
        }
        val dayPart = ClockEngine.context(minutesOfDay)
        val period = when (dayPart) {
            TimeOfDay.MORNING -> "Утро"
            TimeOfDay.DAY -> "День"
            TimeOfDay.EVENING -> "Вечер"
            TimeOfDay.NIGHT -> "Ночь"
        }
        return ClockSceneActivity(
            sceneKey = "scene-clock-${slot.key}",
            label = slot.label,
            periodLabel = period,
            dayPart = dayPart,
            startMinuteInclusive = slot.start,
            endMinuteExclusive = slot.end,
        )
    }

    private data class Slot(val key: String, val label: String, val start: Int, val end: Int)

    private val wake = Slot("wake", "Луми просыпается", 6 * 60, 8 * 60)
    private val breakfast = Slot("breakfast", "Луми завтракает", 8 * 60, 10 * 60)
    private val plant = Slot("plant", "Луми поливает растение", 10 * 60, 12 * 60)
    private val play = Slot("play", "Луми играет", 12 * 60, 14 * 60)
    private val draw = Slot("draw", "Луми рисует", 14 * 60, 16 * 60)
    private val read = Slot("read", "Луми читает", 16 * 60, 18 * 60)
    private val dinner = Slot("dinner", "Луми ужинает", 18 * 60, 20 * 60)
    private val bedtime = Slot("bedtime", "Луми готовится ко сну", 20 * 60, 22 * 60)
    /**
     * Sleep ends before it starts, so its activity reports wrapsMidnight.
     */
    private val sleep = Slot("sleep", "Луми спит", 22 * 60, 6 * 60)
}
