/*
 * Pins the pure game engines to concrete numbers: clock hand angles and day parts from minutes of
 * the day, the scene schedule, memory card turns, grid routes, and number or token patterns. Each
 * engine is called as a plain function on immutable definitions and states. assertSame shows that
 * ignored moves return the very same state object. Inputs outside the accepted range fail with
 * IllegalArgumentException.
 */
package ru.drabevan.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.drabevan.model.Direction.LEFT
import ru.drabevan.model.Direction.RIGHT
import ru.drabevan.model.Direction.UP

class GameEnginesTest {
    @Test
    fun clockAnglesAndDayPartBoundaries() {
        // 870 minutes is 14:30, so the hour hand sits at (870 mod 720) / 2 = 75 degrees and the
        // minute hand at 30 × 6 = 180. At 1439 the hands are at 719 / 2 = 359.5 and 59 × 6 = 354.
        assertEquals(ClockAngles(75.0, 180.0), ClockEngine.angles(870))
        assertEquals(ClockAngles(359.5, 354.0), ClockEngine.angles(1439))
        // Each day part includes its starting minute: 360, 720 and 1080 open morning, day and
        // evening, and 359 is still night.
        assertEquals(
            listOf(TimeOfDay.NIGHT, TimeOfDay.MORNING, TimeOfDay.MORNING, TimeOfDay.DAY, TimeOfDay.EVENING),
            listOf(359, 360, 719, 720, 1080).map(ClockEngine::context),
        )
        assertThrows(IllegalArgumentException::class.java) { ClockEngine.angles(1440) }
    }

    @Test
    fun sceneScheduleSlotsAndMidnightWrap() {
        // Minute 450 lies in the wake slot, which starts at 360 and ends before 480.
        val wake = ClockSceneSchedule.at(450)
        assertEquals("scene-clock-wake", wake.sceneKey)
        assertEquals("Луми просыпается", wake.label)
        assertEquals("Утро", wake.periodLabel)
        assertEquals(360 to 480, wake.startMinuteInclusive to wake.endMinuteExclusive)
        // Minute 1350 falls in the sleep slot, which crosses midnight and carries the evening
        // label, while minute 0 reports the night label.
        val late = ClockSceneSchedule.at(1350)
        assertEquals("scene-clock-sleep" to "Вечер", late.sceneKey to late.periodLabel)
        assertTrue(late.wrapsMidnight)
        assertEquals("Ночь", ClockSceneSchedule.at(0).periodLabel)
        assertThrows(IllegalArgumentException::class.java) { ClockSceneSchedule.at(1440) }
    }

    @Test
    fun memoryMatchesPairsAndBlocksAfterMismatch() {
        val d = MemoryDefinition(
            listOf("a:0" to "a", "a:1" to "a", "b:0" to "b", "b:1" to "b").map { MemoryCard(it.first, it.second, it.second) },
        )
        val one = MemoryEngine.open(d, MemoryState(), "a:0")
        assertEquals(listOf("a:0"), one.openIds)
        // Opening a card from the other pair sets awaitingContinue. Until continueAfterMismatch
        // runs, further opens return the same state unchanged; continuing closes both cards and
        // yields a state equal to a fresh one.
        val mismatch = MemoryEngine.open(d, one, "b:0")
        assertTrue(mismatch.awaitingContinue)
        assertSame(mismatch, MemoryEngine.open(d, mismatch, "a:1"))
        val closed = MemoryEngine.continueAfterMismatch(mismatch)
        assertEquals(MemoryState(), closed)
        // The match is recorded in the order the cards were opened, a:1 then a:0. Reopening a
        // matched card or opening an unknown id is ignored.
        val matched = MemoryEngine.open(d, MemoryEngine.open(d, closed, "a:1"), "a:0")
        assertEquals(listOf(CardMatch("a:1", "a:0")), matched.matches)
        assertEquals(setOf("a:1", "a:0"), matched.matchedIds)
        assertSame(matched, MemoryEngine.open(d, matched, "a:0"))
        assertSame(matched, MemoryEngine.open(d, matched, "zz"))
    }

    @Test
    fun routeSolutionPathAndCheck() {
        // Cells are numbered row × size + column on the 3×3 grid, so start 6 is the bottom-left
        // corner, goal 2 the top-right and 4 the blocked centre. The solution runs 6 → 3 → 0 → 1 →
        // 2.
        val d = RouteDefinition(size = 3, start = 6, goal = 2, blocked = setOf(4), maxSteps = 4)
        val solution = RouteEngine.solution(d)
        assertEquals(listOf(UP, UP, RIGHT, RIGHT), solution)
        // The path includes the start and ends before the blocked cell: RIGHT from 3 would enter
        // 4, so only 6 and 3 are returned.
        assertEquals(listOf(6, 3), RouteEngine.path(d, listOf(UP, RIGHT, RIGHT)))
        fun check(vararg c: Direction) = RouteEngine.check(d, RouteCompletionProof("t", c.toList()))
        assertEquals(StepValidation.Completed, check(*solution.toTypedArray()))
        // Each failure reason is checked separately: a move into 4, a fifth step over the limit of
        // 4 even though the goal was reached on the fourth, stopping short after one step, and no
        // commands at all.
        assertEquals(StepValidation.Wrong(emptyList(), "blocked_route"), check(UP, RIGHT))
        assertEquals(StepValidation.Wrong(emptyList(), "too_many_steps"), check(UP, UP, RIGHT, RIGHT, LEFT))
        assertEquals(StepValidation.Wrong(emptyList(), "goal_not_reached"), check(UP))
        assertEquals(StepValidation.Incomplete(listOf("commands")), check())
        // With 1 and 5 blocked, both neighbours of the goal are closed, so no route exists and the
        // solution is empty.
        assertEquals(emptyList<Direction>(), RouteEngine.solution(d.copy(blocked = setOf(1, 5))))
    }

    @Test
    fun patternAnswersFollowEachRule() {
        // The expected answers follow from each rule. 2, 4 stepping by 2 continues with 6, 8. 5
        // stepping by -2 gives 5, 3, 1, -1. Repeating each of a, b twice gives a a b b a.
        // Mirroring x y z gives x y z z y x. Cycling r, g gives r g r.
        val cases = mapOf(
            PatternDefinition(PatternRule.ADD_STEP, tokens = listOf("2", "4"), step = 2, missingCount = 2) to listOf("6", "8"),
            PatternDefinition(
                PatternRule.NUMBER_STEP, start = 5, step = -2,
                visibleTokens = listOf("5", "3", null, "-1"), missingIndices = listOf(2),
            ) to listOf("1"),
            PatternDefinition(
                PatternRule.REPEAT_EACH, block = listOf("a", "b"), repeatCount = 2,
                visibleTokens = listOf("a", "a", null, "b", null), missingIndices = listOf(2, 4),
            ) to listOf("b", "a"),
            PatternDefinition(
                PatternRule.MIRROR, block = listOf("x", "y", "z"),
                visibleTokens = listOf("x", "y", "z", null, "y", null), missingIndices = listOf(3, 5),
            ) to listOf("z", "x"),
            PatternDefinition(
                PatternRule.COLOR_CYCLE, block = listOf("r", "g"),
                visibleTokens = listOf("r", null, "r"), missingIndices = listOf(1),
            ) to listOf("g"),
        )
        cases.forEach { (definition, answers) -> assertEquals(answers, PatternEngine.answers(definition)) }
    }

    @Test
    fun patternValidationRejectsInconsistentDefinitions() {
        val numbers = PatternDefinition(
            PatternRule.NUMBER_STEP, start = 5, step = -2,
            visibleTokens = listOf("5", "3", null, "-1"), missingIndices = listOf(2),
        )
        // Each variant breaks one thing: a visible 4 where the step gives 3, a hidden position not
        // listed as missing, a zero step, a choice list of just "7", a three-slot mirror of a
        // two-token block, both tokens and a block on a colour cycle, and 2, 5 with step 2.
        listOf(
            numbers.copy(visibleTokens = listOf("5", "4", null, "-1")),
            numbers.copy(visibleTokens = listOf("5", null, null, "-1")),
            numbers.copy(step = 0),
            numbers.copy(choiceTokens = listOf("7")),
            PatternDefinition(PatternRule.MIRROR, block = listOf("x", "y"), visibleTokens = listOf("x", "y", null), missingIndices = listOf(2)),
            PatternDefinition(PatternRule.COLOR_CYCLE, tokens = listOf("r", "g"), block = listOf("r", "g")),
            PatternDefinition(PatternRule.ADD_STEP, tokens = listOf("2", "5"), step = 2),
        ).forEach { definition ->
            assertThrows(IllegalArgumentException::class.java) { PatternEngine.answers(definition) }
        }
    }
}
