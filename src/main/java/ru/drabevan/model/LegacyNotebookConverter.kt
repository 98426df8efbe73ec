/*
 * Copies answers typed into an older grid task, keyed by grid cell id, onto the cell ids of a
 * notebook plan from NotebookEngine and returns a starting NotebookState. convert checks that the
 * definition matches the task and builds the plan. It then walks the answer rows in an order that
 * depends on the operation. convertGroup pairs a row's digits with a group's cells by position,
 * while convertResultRow matches each single-cell group to a column by its place. Only values that
 * are exactly one digit are copied; anything else is dropped.
 */
package ru.drabevan.model

object LegacyNotebookConverter {
    fun convert(
        task: MathTask,
        values: Map<String, String>,
        definition: TaskDefinition,
    ): NotebookState {
        // A non-math payload fails with IllegalStateException. The require then throws
        // IllegalArgumentException if the operation, operands or simple flag differ from the task.
        val math = definition.payload as? MathDefinition
            ?: error("Это не пример")
        require(
            math.operation == task.operation &&
                math.left == task.left &&
                math.right == task.right &&
                (math.mode == MathMode.SIMPLE) == task.simple
        )
        val plan = NotebookEngine.plan(definition)
        // Maps plan cell id to digit and keeps insertion order. A later write to the same id
        // replaces the earlier one.
        val converted = linkedMapOf<String, Int>()
        if (task.simple) {
            // Simple mode needs exactly one answer row and exactly one RESULT group, or single
            // throws.
            val input = task.answerRows.single()
            val result = plan.groups.single { it.role == CellRole.RESULT }
            convertGroup(task, values, converted, input, result)
        } else when (task.operation) {
            Operation.ADD -> convertResultRow(
                plan,
                task,
                values,
                converted,
                task.answerRows.last(),
                CellRole.RESULT,
                "add/",
            )

            Operation.SUBTRACT -> convertResultRow(
                plan,
                task,
                values,
                converted,
                task.answerRows.last(),
                CellRole.RESULT,
                "sub/",
            )

            Operation.MULTIPLY -> {
                // With a multiplier of 10 or more, every row except the last is a partial product
                // and is read into groups prefixed mul/r0/, mul/r1/ and so on. With a one-digit
                // multiplier, the only row is the product, read into mul/r0/.
                if (task.right >= 10) {
                    task.answerRows.dropLast(1).forEachIndexed { index, row ->
                        convertResultRow(
                            plan,
                            task,
                            values,
                            converted,
                            row,
                            CellRole.PARTIAL_PRODUCT,
                            "mul/r$index/",
                        )
                        // The same row also fills the PLACE_ZERO groups under that prefix, read by
                        // place like the digits.
                        convertResultRow(
                            plan,
                            task,
                            values,
                            converted,
                            row,
                            CellRole.PLACE_ZERO,
                            "mul/r$index/",
                        )
                    }
                }
                convertResultRow(
                    plan,
                    task,
                    values,
                    converted,
                    task.answerRows.last(),
                    if (task.right >= 10) CellRole.RESULT else CellRole.PARTIAL_PRODUCT,
                    if (task.right >= 10) "sum/" else "mul/r0/",
                )
            }

            Operation.DIVIDE -> {
                // The quotient is taken from the rightmost digits.length editable cells of the
                // first row, left to right. For example, lastColumn 5 and digits "12" give columns
                // 4..5.
                val quotientRow = task.answerRows.first()
                val quotientCells = task.cells
                    .filter {
                        it.editable &&
                            it.row == quotientRow.row &&
                            it.column in
                            (
                                quotientRow.lastColumn -
                                    quotientRow.digits.length + 1
                                )..quotientRow.lastColumn
                    }
                    .sortedBy { it.column }
                // zip pairs QUOTIENT groups in plan order with those cells and stops at the
                // shorter list. Each group must have exactly one cell id, or single throws.
                plan.groups.filter { it.role == CellRole.QUOTIENT }.zip(quotientCells).forEach {
                    (group, cell) ->
                    values[cell.id]?.singleOrNull()?.digitToIntOrNull()?.let {
                        converted[group.cellIds.single()] = it
                    }
                }
                // Row 0 holds the quotient; the step rows follow in order.
                var answerIndex = 1
                // Step 0 has no bring-down. A group missing from the plan is skipped without using
                // up an answer row, so answerIndex advances only when a row was actually read.
                task.divisionSteps.indices.forEach { index ->
                    if (index > 0) {
                        plan.groups.singleOrNull { it.id == "div/s$index/bring_down" }?.let {
                            convertGroup(
                                task,
                                values,
                                converted,
                                task.answerRows[answerIndex],
                                it,
                            )
                            answerIndex++
                        }
                    }
                    plan.groups.singleOrNull { it.id == "div/s$index/product" }?.let {
                        convertGroup(
                            task,
                            values,
                            converted,
                            task.answerRows[answerIndex],
                            it,
                        )
                        answerIndex++
                    }
                    // Only the last step has its remainder read, from the row after its product.
                    if (index == task.divisionSteps.lastIndex) {
                        plan.groups.singleOrNull { it.id == "div/s$index/remainder" }?.let {
                            convertGroup(
                                task,
                                values,
                                converted,
                                task.answerRows[answerIndex],
                                it,
                            )
                        }
                    }
                }
            }
        }
        // The state starts at the first entry cell and the first step, or at empty strings when
        // the plan has none.
        return NotebookState(
            definition.id,
            converted,
            plan.entryOrder.firstOrNull().orEmpty(),
            plan.steps.firstOrNull()?.id.orEmpty(),
        )
    }

    private fun convertGroup(
        task: MathTask,
        values: Map<String, String>,
        destination: MutableMap<String, Int>,
        row: MathRow,
        group: DigitGroup,
    ) {
        // Same column window as the quotient: the row's rightmost digits.length editable cells,
        // sorted left to right.
        val cells = task.cells
            .filter {
                it.editable &&
                    it.row == row.row &&
                    it.column in (row.lastColumn - row.digits.length + 1)..row.lastColumn
            }
            .sortedBy { it.column }
        // If the counts differ, the group is left empty rather than filled with shifted digits.
        if (cells.size != group.cellIds.size) return
        cells.zip(group.cellIds).forEach { (cell, cellId) ->
            values[cell.id]?.singleOrNull()?.digitToIntOrNull()?.let {
                destination[cellId] = it
            }
        }
    }

    private fun convertResultRow(
        plan: NotebookPlan,
        task: MathTask,
        values: Map<String, String>,
        destination: MutableMap<String, Int>,
        row: MathRow,
        role: CellRole,
        idPrefix: String,
    ) {
        val groups = plan.groups.filter { it.role == role && it.id.startsWith(idPrefix) }
        val cells = task.cells.filter { it.editable && it.row == row.row }
        groups.forEach { group ->
            val place = group.place ?: return@forEach
            if (group.cellIds.size != 1) return@forEach
            // The place is counted leftwards from the row's last column.
            cells.singleOrNull {
                // Place 0 is lastColumn and place 2 is lastColumn - 2. If no cell or several cells
                // sit there, nothing is written.
                it.column == row.lastColumn - place
            }?.let { cell ->
                values[cell.id]?.singleOrNull()?.digitToIntOrNull()?.let {
                    destination[group.cellIds.single()] = it
                }
            }
        }
    }
}
