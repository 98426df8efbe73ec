/*
 * Validates and advances a digit-entry notebook for arithmetic tasks. Every public entry point
 * rebuilds the solution from the task definition through solve, which rejects unsupported versions
 * and operands and hands the rest to MathPlanBuilder, so nothing is cached between calls. reduce
 * applies one command to an immutable NotebookState and returns the next state with an optional
 * validation. checkAll and checkStep compare the entered digits with the expected values through
 * the shared check routine. Any edit or undo clears validStepIds and readyToComplete, so the
 * player must check again after changing a value.
 */
package ru.drabevan.model

object NotebookEngine {
    fun plan(definition: TaskDefinition): NotebookPlan = solve(definition).plan

    fun checkAll(definition: TaskDefinition, state: NotebookState): StepValidation {
        val solution = solve(definition)
        // Every expected cell is required and stepId is null, so a full match yields Completed
        // rather than Valid.
        val expectedIds = solution.expected.keys.toList()
        return check(solution, state, expectedIds, null)
    }

    fun checkStep(definition: TaskDefinition, state: NotebookState, stepId: String): StepValidation {
        val solution = solve(definition)
        val target = solution.plan.steps.firstOrNull { it.id == stepId }
            ?: return StepValidation.Wrong(emptyList(), "unknown_step")
        val collected = mutableSetOf<String>()
        // Walks prerequisites depth-first, adding the target's cells and those of every transitive
        // prerequisite; the set drops cells shared between steps, and single throws if a
        // prerequisite id matches no step or more than one.
        fun collect(current: NotebookStep) {
            current.prerequisiteStepIds.forEach { prerequisiteId ->
                collect(solution.plan.steps.single { it.id == prerequisiteId })
            }
            collected += current.requiredCellIds
        }
        collect(target)
        return check(solution, state, collected.toList(), stepId)
    }

    fun proof(definition: TaskDefinition, state: NotebookState): MathCompletionProof {
        // Empty cells are dropped and the rest are sorted by cell id, so equal entries give the
        // same list whatever the map's order.
        val values = state.values.mapNotNull { (cellId, digit) ->
            digit?.let { CellValue(cellId, it) }
        }.sortedBy { it.cellId }
        return MathCompletionProof(definition.id, definition.validatorVersion, values)
    }

    fun hint(definition: TaskDefinition, state: NotebookState, hintId: String): LearningHint {
        require(state.taskId == definition.id)
        // Throws when no step carries this hint id, and also when more than one does.
        val step = plan(definition).steps.singleOrNull { it.hintId == hintId }
            ?: throw IllegalArgumentException("Неизвестная подсказка")
        return LearningHint(hintId, step.explanation, step.requiredCellIds)
    }

    fun reduce(definition: TaskDefinition, state: NotebookState, command: NotebookCommand): NotebookTransition {
        val plan = plan(definition)
        require(state.taskId == definition.id)
        when (command) {
            is NotebookCommand.SelectCell -> if (command.cellId in plan.entryOrder) {
                return NotebookTransition(state.copy(selectedCellId = command.cellId))
            } else {
                return NotebookTransition(
                    state,
                    StepValidation.Wrong(listOf(command.cellId), "unknown_cell"),
                )
            }

            is NotebookCommand.SetDigit -> return reduceEdit(plan, state, command.cellId, command.digit)
            is NotebookCommand.EraseCell -> return reduceEdit(plan, state, command.cellId, null)
            NotebookCommand.UndoEdit -> {
                // With no history the state is returned as is; otherwise the cell gets back its
                // earlier value, which may be null, and that edit is removed.
                val last = state.editHistory.lastOrNull() ?: return NotebookTransition(state)
                return NotebookTransition(
                    state.copy(
                        values = state.values + (last.cellId to last.before),
                        selectedCellId = last.cellId,
                        editHistory = state.editHistory.dropLast(1),
                        validStepIds = emptySet(),
                        readyToComplete = false,
                    ),
                )
            }

            is NotebookCommand.HintOpened -> if (plan.steps.any { it.hintId == command.hintId }) {
                return NotebookTransition(state.copy(openedHintIds = state.openedHintIds + command.hintId))
            } else {
                return NotebookTransition(state, StepValidation.Wrong(emptyList(), "unknown_hint"))
            }

            is NotebookCommand.CheckStep, NotebookCommand.CheckAll -> {
                // CheckAll has no step id, so a null here selects the whole-task check.
                val stepId = (command as? NotebookCommand.CheckStep)?.stepId
                val validation = if (stepId == null) checkAll(definition, state) else checkStep(definition, state, stepId)
                // A repeated wrong attempt with the same values is counted as an error only once
                val attemptKey = (stepId ?: "all") + "|" + state.values.toSortedMap().entries
                    .joinToString(";") { "${it.key}=${it.value}" }
                val mistake = validation is StepValidation.Wrong
                // Only wrong attempts are stored, and at most the last 1,000 are kept; Kotlin's
                // set plus keeps insertion order, so takeLast drops the oldest.
                val newAttempt = if (mistake) {
                    (state.attemptFingerprints + attemptKey).toList().takeLast(1_000).toSet()
                } else {
                    state.attemptFingerprints
                }
                // A wrong attempt whose key is already stored adds nothing; for example,
                // resubmitting the same wrong digits for one step leaves errors unchanged. The
                // total stops at 10,000.
                val errors = (
                    state.errors +
                        if (mistake && attemptKey !in state.attemptFingerprints) 1 else 0
                    ).coerceAtMost(10_000)
                return NotebookTransition(
                    state.copy(
                        attemptFingerprints = newAttempt,
                        validStepIds = if (validation is StepValidation.Valid) state.validStepIds + validation.stepId else state.validStepIds,
                        errors = errors,
                        readyToComplete = validation == StepValidation.Completed || (state.readyToComplete && validation is StepValidation.Valid),
                    ),
                    validation,
                )
            }
        }
    }

    private fun reduceEdit(plan: NotebookPlan, state: NotebookState, cellId: String, digit: Int?): NotebookTransition {
        // A null digit means erase; any cell outside the entry order, or a digit outside 0..9, is
        // rejected.
        if (cellId !in plan.entryOrder || (digit != null && digit !in 0..9)) {
            return NotebookTransition(state, StepValidation.Wrong(listOf(cellId), "invalid_digit"))
        }
        // Writing the value already present is a no-op, so no history entry is made and earlier
        // validations survive.
        if (state.values[cellId] == digit) return NotebookTransition(state)
        return NotebookTransition(
            state.copy(
                values = state.values + (cellId to digit),
                selectedCellId = cellId,
                editHistory = (state.editHistory + NotebookEdit(cellId, state.values[cellId], digit)).takeLast(100),
                validStepIds = emptySet(),
                readyToComplete = false,
            ),
        )
    }

    private fun check(
        solution: MathSolution,
        state: NotebookState,
        requiredIds: List<String>,
        stepId: String?,
    ): StepValidation {
        // Earlier failures win: with required cells a and b, a empty and b wrong, the result is
        // Incomplete([a]) and b is reported only once a is filled.
        if (state.taskId != solution.plan.taskId) return StepValidation.Wrong(emptyList(), "task_mismatch")
        val unknownCells = state.values.keys - solution.expected.keys
        if (unknownCells.isNotEmpty()) return StepValidation.Wrong(unknownCells.toList(), "unknown_cell")
        val invalidDigits = state.values.filterValues { value -> value != null && value !in 0..9 }
        if (invalidDigits.isNotEmpty()) return StepValidation.Wrong(invalidDigits.keys.toList(), "invalid_digit")
        val missing = requiredIds.filter { state.values[it] == null }
        if (missing.isNotEmpty()) return StepValidation.Incomplete(missing)
        val wrong = requiredIds.filter { state.values[it] != solution.expected[it] }
        if (wrong.isNotEmpty()) return StepValidation.Wrong(wrong, "wrong_step")
        // A step check that passes yields Valid for that step; the whole-task check yields
        // Completed.
        return stepId?.let(StepValidation::Valid) ?: StepValidation.Completed
    }

    private fun solve(definition: TaskDefinition): MathSolution {
        // Only schema version 2 with validator version 1 is accepted.
        require(definition.schemaVersion == 2 && definition.validatorVersion == 1) {
            "Неподдерживаемая версия задания"
        }
        val task = definition.payload as? MathDefinition
            ?: throw IllegalArgumentException("Это не математическое задание")
        require(task.left in 0..9_999 && task.right in 0..9_999)
        if (task.operation == Operation.DIVIDE && task.right <= 0) throw IllegalArgumentException("Деление на ноль")
        // Subtraction must not give a negative result, so 3 minus 5 is rejected.
        if (task.operation == Operation.SUBTRACT && task.left < task.right) {
            throw IllegalArgumentException("Отрицательный ответ не поддерживается")
        }
        // In SIMPLE mode division must come out exact, so 7 divided by 2 is rejected here, while
        // other modes let it through.
        if (task.mode == MathMode.SIMPLE && task.operation == Operation.DIVIDE && task.left % task.right != 0) {
            throw IllegalArgumentException("Остаток записывается уголком")
        }
        return MathPlanBuilder(definition, task).build()
    }
}
