/*
 * Drives the column-arithmetic notebook: NotebookEngine.plan turns a math task into ordered answer
 * cells and steps, and checkAll, checkStep, reduce, hint and proof all work against that plan.
 * Results come back as Completed, Valid, Incomplete with the missing cells, or Wrong with cell ids
 * and a reason code. The tests also cover converting drafts from the older MathEngine layout,
 * seeded generation and validation of math tasks, and choosing and building game tasks from a JSON
 * catalog.
 */
package ru.drabevan.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.drabevan.model.NotebookCommand.CheckAll
import ru.drabevan.model.NotebookCommand.SetDigit
import ru.drabevan.model.NotebookCommand.UndoEdit
import ru.drabevan.model.Operation.ADD
import ru.drabevan.model.Operation.DIVIDE
import ru.drabevan.model.Operation.MULTIPLY
import ru.drabevan.model.Operation.SUBTRACT
import ru.drabevan.model.StepValidation.Completed
import ru.drabevan.model.StepValidation.Incomplete
import ru.drabevan.model.StepValidation.Wrong

class MathEngineTest {
    /**
     * Every task shares id "t", so states built for any other id report task_mismatch.
     */
    private fun task(
        operation: Operation,
        left: Int,
        right: Int,
        mode: MathMode = MathMode.NOTEBOOK,
        notation: MathNotation = MathNotation(),
    ) = TaskDefinition(id = "t", childId = "c", seed = 1, level = 1, payload = MathDefinition(operation, mode, left, right, notation))

    private val add = task(ADD, 47, 38)

    /** Fills the plan's answer cells in entry order. */
    private fun filled(definition: TaskDefinition, vararg digits: Int) =
        NotebookState(definition.id, NotebookEngine.plan(definition).entryOrder.zip(digits.toList()).toMap())

    private fun checkAll(definition: TaskDefinition, vararg digits: Int) = NotebookEngine.checkAll(definition, filled(definition, *digits))

    @Test
    fun additionPlanWithCarryIsCheckedAsAWhole() {
        // For 47 + 38, the ones give 7 + 8 = 15, so the c0 result is 5 and carry 1 goes to c1,
        // where 4 + 3 + 1 = 8.
        val plan = NotebookEngine.plan(add)
        assertEquals(listOf("add/c0/result", "add/c1/carry", "add/c1/result"), plan.entryOrder)
        assertEquals(Incomplete(plan.entryOrder), NotebookEngine.checkAll(add, NotebookState("t")))
        assertEquals(Completed, checkAll(add, 5, 1, 8))
        assertEquals(Wrong(listOf("add/c1/result"), "wrong_step"), checkAll(add, 5, 1, 7))
        // A wrong c0 digit (6) with c1 still empty yields Incomplete, not Wrong: missing cells are
        // reported ahead of mistakes.
        assertEquals(Incomplete(listOf("add/c1/result")), checkAll(add, 6, 1))
        assertEquals(
            "Сложи цифры разряда и перенос 1. Получится 8. Запиши единицы.",
            NotebookEngine.hint(add, NotebookState("t"), "add/c1/hint").text,
        )
    }

    @Test
    fun stepCheckIncludesPrerequisitesAndRejectsForeignInput() {
        val onlyLast = NotebookState("t", mapOf("add/c1/result" to 8))
        // Checking step c1 with only its result filled lists the earlier c0 result and the c1
        // carry as missing, so a step is judged together with the cells it depends on.
        assertEquals(Incomplete(listOf("add/c0/result", "add/c1/carry")), NotebookEngine.checkStep(add, onlyLast, "add/c1"))
        assertEquals(StepValidation.Valid("add/c0"), NotebookEngine.checkStep(add, filled(add, 5, 1), "add/c0"))
        assertEquals(Wrong(emptyList(), "unknown_step"), NotebookEngine.checkStep(add, onlyLast, "add/c9"))
        fun check(values: Map<String, Int>, id: String = "t") = NotebookEngine.checkAll(add, NotebookState(id, values))
        // Values keyed by cells outside the plan, digits above 9, and a state whose id differs
        // from the task's are each rejected with their own reason code.
        assertEquals(Wrong(listOf("operand/top/c0"), "unknown_cell"), check(mapOf("operand/top/c0" to 7)))
        assertEquals(Wrong(listOf("add/c0/result"), "invalid_digit"), check(mapOf("add/c0/result" to 10)))
        assertEquals(Wrong(emptyList(), "task_mismatch"), check(emptyMap(), "x"))
    }

    @Test
    fun reduceEditsCountsRepeatedMistakesOnceAndUndoes() {
        val empty = NotebookState("t")
        // reduce returns both the next state and a validation; edits it refuses hand back the
        // exact input state.
        fun NotebookState.run(command: NotebookCommand) = NotebookEngine.reduce(add, this, command)
        assertSame(empty, empty.run(UndoEdit).state)
        val invalid = empty.run(SetDigit("add/c0/result", 12))
        assertEquals(Wrong(listOf("add/c0/result"), "invalid_digit"), invalid.validation)
        assertSame(empty, invalid.state)
        val typed = listOf("add/c0/result" to 5, "add/c1/carry" to 1, "add/c1/result" to 7)
            .fold(empty) { state, (cell, digit) -> state.run(SetDigit(cell, digit)).state }
        // The first check of 5, 1, 7 counts one error, and checking again with no new edit leaves
        // the count at 1.
        val once = typed.run(CheckAll).state
        assertEquals(1, once.errors)
        assertEquals(1, once.run(CheckAll).state.errors)
        val done = once.run(SetDigit("add/c1/result", 8)).state.run(CheckAll)
        assertEquals(Completed, done.validation)
        assertTrue(done.state.readyToComplete)
        // Undo reverts the last edit, 8 back to 7, and clears readyToComplete, so a completed flag
        // does not survive a change of values.
        val undone = done.state.run(UndoEdit).state
        assertEquals(7, undone.values["add/c1/result"])
        assertFalse(undone.readyToComplete)
    }

    @Test
    fun subtractionChainsExchangesThroughZeros() {
        // 1005 − 998 = 7. The ones cannot give 8 directly, so exchange cells through both zeros
        // are filled before the ones result, which is why the entry order ends with sub/c0/result.
        val sub = task(SUBTRACT, 1005, 998)
        assertEquals(Completed, checkAll(sub, 0, 1, 0, 9, 1, 0, 9, 1, 5, 7))
        val plan = NotebookEngine.plan(sub)
        assertEquals("sub/c0/result", plan.entryOrder.last())
        assertTrue(NotationMark("sub/ex0/target", "sub/ex1/source", "STRIKE") in plan.marks)
    }

    @Test
    fun multiplicationWritesPlaceZerosOnlyInExplicitNotation() {
        // 23 × 45 = 1035. Row 0 is 23 × 5 = 115 (digits 5, carry 1, 1, 1) and row 1 is 23 × 4 = 92
        // with carry 1. The sum digits are 5, 3, 0, 1. The explicit layout adds a 0 at the start
        // of row 1 for the place shift, which the shifted-row layout leaves out, hence 12 digits
        // against 11.
        assertEquals(Completed, checkAll(task(MULTIPLY, 23, 45), 5, 1, 1, 1, 0, 2, 1, 9, 5, 3, 0, 1))
        val shifted = task(MULTIPLY, 23, 45, notation = MathNotation(multiply = MultiplicationNotation.SHIFTED_ROW))
        assertEquals(Completed, checkAll(shifted, 5, 1, 1, 1, 2, 1, 9, 5, 3, 0, 1))
    }

    @Test
    fun divisionWritesRemainderAndZeroQuotientDigits() {
        val remainder = task(DIVIDE, 157, 12)
        assertEquals(listOf("div/s0", "div/s1/bring_down", "div/s1"), NotebookEngine.plan(remainder).steps.map { it.id })
        // 157 ÷ 12 = 13 remainder 1, entered as quotient 1, product 12, difference 3, brought-down
        // 37, quotient 3, product 36 and remainder 1.
        assertEquals(Completed, checkAll(remainder, 1, 1, 2, 3, 3, 7, 3, 3, 6, 1))
        // 1005 ÷ 5 = 201 has a zero middle quotient digit and zero-valued working cells. SIMPLE
        // mode on 84 ÷ 4 takes only the two answer digits 2 and 1.
        assertEquals(Completed, checkAll(task(DIVIDE, 1005, 5), 2, 1, 0, 0, 0, 0, 0, 0, 5, 1, 5, 0))
        assertEquals(Completed, checkAll(task(DIVIDE, 84, 4, MathMode.SIMPLE), 2, 1))
    }

    @Test
    fun planRejectsUnsupportedDefinitions() {
        // Refused inputs: a simple division that leaves a remainder (85 ÷ 4), division by zero, a
        // negative difference (17 − 52), an operand of 10,000, schema version 3, and a route
        // payload.
        listOf(
            task(DIVIDE, 85, 4, MathMode.SIMPLE),
            task(DIVIDE, 5, 0),
            task(SUBTRACT, 17, 52),
            task(ADD, 10_000, 1),
            add.copy(schemaVersion = 3),
            add.copy(payload = RouteDefinition(3, 0, 2, emptySet())),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { NotebookEngine.plan(it) } }
    }

    @Test
    fun legacyDraftMovesOntoTheNewPlan() {
        // In the legacy layout r2c0 holds 8 and r2c1 holds 5, and these land on add/c1/result and
        // add/c0/result. The legacy draft has no carry cell, so add/c1/carry stays empty.
        val old = MathEngine.create(ADD, 47, 38, "old")
        assertEquals(
            NotebookState("t", mapOf("add/c0/result" to 5, "add/c1/result" to 8), "add/c0/result", "add/c0"),
            LegacyNotebookConverter.convert(old, mapOf("r2c0" to "8", "r2c1" to "5"), add),
        )
        // Fills every editable legacy cell with its own correct digit and converts the result. The
        // only gaps left are cells the new plan has and the old layout lacked, such as the
        // division remainder digit and the multiplication carries.
        fun solvedLegacy(definition: TaskDefinition): StepValidation {
            val math = definition.payload as MathDefinition
            val legacy = MathEngine.create(math.operation, math.left, math.right, "old")
            val values = legacy.cells.filter { it.editable }.associate { it.id to it.digit.toString() }
            return NotebookEngine.checkAll(definition, LegacyNotebookConverter.convert(legacy, values, definition))
        }
        assertEquals(Incomplete(listOf("div/s0/remainder/d0")), solvedLegacy(task(DIVIDE, 156, 12)))
        assertEquals(Incomplete(listOf("mul/r0/c1/carry", "mul/r1/c1/carry")), solvedLegacy(task(MULTIPLY, 23, 45)))
        // The draft was made for 47 + 38, so converting it onto 47 + 39 is refused.
        assertThrows(IllegalArgumentException::class.java) { LegacyNotebookConverter.convert(old, emptyMap(), task(ADD, 47, 39)) }
    }

    @Test
    fun seededMathTaskIsReproducibleAndValidatorChecksItsProof() {
        val request = MathTaskRequest(ADD, level = 2, seed = 5)
        val definition = LearningTaskFactory.math("c1", request, taskId = "T")
        // Level 2 with seed 5 yields 76 + 56 = 132. c0 is 6 + 6 = 12 (result 2, carry 1) and c1 is
        // 7 + 5 + 1 = 13 (result 3). The final 1 is written straight into add/c2/result.
        assertEquals(MathDefinition(ADD, MathMode.NOTEBOOK, 76, 56), definition.payload)
        val proof = NotebookEngine.proof(definition, filled(definition, 2, 1, 3, 1))
        assertEquals(Completed, LearningValidator.check(definition, proof))
        // Changing only add/c2/result to 2 makes the validator name that cell. A proof carrying
        // another task id is refused as task_mismatch.
        val wrong = proof.copy(values = proof.values.map { if (it.cellId == "add/c2/result") it.copy(digit = 2) else it })
        assertEquals(Wrong(listOf("add/c2/result"), "wrong_step"), LearningValidator.check(definition, wrong))
        assertEquals(Wrong(emptyList(), "task_mismatch"), LearningValidator.check(definition, proof.copy(taskId = "X")))
        // Level 6 is refused, as is a request for an operation the settings do not allow.
        assertThrows(IllegalArgumentException::class.java) { LearningTaskFactory.math("c1", request.copy(level = 6)) }
        val noAddition = LearningSettingsV2(allowedOperations = setOf(SUBTRACT))
        assertThrows(IllegalArgumentException::class.java) { LearningTaskFactory.math("c1", request, noAddition) }
    }

    /**
     * Grid positions are given as row and column and become cell indices row × width + column:
     * start (2, 0) is 6, goal (0, 2) is 2, and blocked (1, 1) is 4.
     */
    private val catalog = LearningCatalog.fromJson(
        """
        {"schemaVersion": 1, "targetTaskSchemaVersion": 2, "validatorVersion": 1, "generatorVersion": 1,
         "catalogVersion": "v1", "themes": [{"id": "home", "name": "Дом", "sceneAssetKey": "scene-home"}],
         "clockTasks": [
          {"id": "a", "templateId": "clock", "themeId": "home", "level": 1, "mode": "READ", "minutesOfDay": 450},
          {"id": "b", "templateId": "clock", "themeId": "home", "level": 1, "mode": "SET", "minutesOfDay": 600},
          {"id": "c", "templateId": "clock", "themeId": "home", "level": 3, "mode": "READ", "minutesOfDay": 1170}],
         "routeScenarios": [{"id": "r", "templateId": "route", "themeId": "home", "level": 2, "width": 3, "height": 3,
          "start": {"row": 2, "col": 0}, "goal": {"row": 0, "col": 2}, "blocked": [{"row": 1, "col": 1}], "maxSteps": 6}]}
        """,
    )

    @Test
    fun gamePicksClosestLevelThenLeastAndLongestUnusedTemplate() {
        fun pick(level: Int, used: List<String> = emptyList(), excluded: Set<String> = emptySet()) = LearningTaskFactory.game(
            catalog, "c1", GameTaskRequest("clock", level, seed = 1), used, "T", excluded,
        ).templateId
        // Only template c is at level 3. At level 1 the unused b beats the used a. With both used
        // once, the order of the used list makes b the pick. Excluding a and b falls back to c at
        // the nearest other level, and excluding all three leaves nothing to pick.
        assertEquals("c", pick(3))
        assertEquals("b", pick(1, listOf("a")))
        assertEquals("b", pick(1, listOf("b", "a")))
        assertEquals("c", pick(1, excluded = setOf("a", "b")))
        assertThrows(IllegalArgumentException::class.java) { pick(1, excluded = setOf("a", "b", "c")) }
    }

    @Test
    fun templateBuildsPlayableTasksAndValidatorChecksGameProofs() {
        val route = LearningTaskFactory.fromTemplate(catalog, "c1", "r", seed = 1, taskId = "T", mascotName = "Кеша")
        assertEquals(RouteDefinition(3, 6, 2, setOf(4), 6), route.payload)
        assertEquals(TaskPresentation("Маршрут Луми", "Выполни задание.", "scene-home", "Кеша"), route.presentation)
        val clock = LearningTaskFactory.fromTemplate(catalog, "c1", "a", seed = 1, taskId = "T")
        // Template a is 450 minutes, 07:30. A 19:30 answer shows the same hands on the dial yet is
        // Wrong, so the check compares the full time of day. A route proof against a clock task is
        // refused as proof_kind.
        assertEquals(Completed, LearningValidator.check(clock, ClockCompletionProof("T", hour = 7, minute = 30)))
        val late = LearningValidator.check(clock, ClockCompletionProof("T", hour = 19, minute = 30))
        assertTrue(late is Wrong)
        assertEquals(Wrong(emptyList(), "proof_kind"), LearningValidator.check(clock, RouteCompletionProof("T", emptyList())))
    }
}
