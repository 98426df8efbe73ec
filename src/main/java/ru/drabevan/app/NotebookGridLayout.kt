/*
 * Turns a notebook plan of digit groups into absolute grid positions for a column-arithmetic
 * worksheet, together with the signs, horizontal rules and place labels drawn around the digits.
 * The single factory converts each group's area-relative anchor into a row and column for every
 * cell. It then adds decorations chosen by mode: a written-out expression line for simple mode,
 * minus signs and rules for notebook division, or an operator sign, rules and plus signs
 * otherwise.
 */
package ru.drabevan.app

import ru.drabevan.model.CellRole
import ru.drabevan.model.DigitGroup
import ru.drabevan.model.GridArea
import ru.drabevan.model.MathDefinition
import ru.drabevan.model.MathMode
import ru.drabevan.model.NotebookPlan
import ru.drabevan.model.Operation

internal data class NotebookGridLayout(
    val columns: Int,
    val rows: Int,
    val slots: List<NotebookSlot>,
    val signs: List<NotebookSign>,
    val rules: List<NotebookRule>,
    val divisionColumn: Int? = null,
    val labels: List<NotebookLabel> = emptyList()
) {
    companion object {
        fun create(plan: NotebookPlan, math: MathDefinition): NotebookGridLayout {
            val isDivision = math.operation == Operation.DIVIDE && math.mode == MathMode.NOTEBOOK
            val isSimple = math.mode == MathMode.SIMPLE
            // Main-area width is the furthest extent any MAIN group reaches when counted from the
            // right, or 1 when there are no MAIN groups.
            val mainWidth = plan.groups
                .filter { it.anchor.area == GridArea.MAIN }
                .maxOfOrNull { it.anchor.column + it.cellIds.size } ?: 1
            val workWidth = plan.groups
                .filter { it.anchor.area == GridArea.WORK }
                .maxOfOrNull { it.anchor.column + 1 } ?: 1
            // The divisor area starts one column past the right edge of the work area.
            val divisorColumn = workWidth + 1
            val slots = plan.groups.flatMap { group: DigitGroup ->
                group.cellIds.mapIndexed { index, cellId ->
                    val column = when (group.anchor.area) {
                        // MAIN anchors count leftward from the right edge, so digits right-align
                        // and column 0 stays free for a sign: with mainWidth 3, anchor column 1
                        // and two cells, the cells land in columns 1 and 2.
                        GridArea.MAIN -> mainWidth - group.anchor.column - group.cellIds.size + index + 1
                        // A WORK group ends at column anchor.column + 1, so anchor 2 with three
                        // cells fills columns 1 to 3.
                        GridArea.WORK -> group.anchor.column + 1 - group.cellIds.size + 1 + index
                        // A DIVISOR group ends at column anchor.column + divisorColumn.
                        GridArea.DIVISOR -> group.anchor.column + divisorColumn - group.cellIds.size + 1 + index
                        // Quotient digits run left to right, starting at anchor.column +
                        // divisorColumn.
                        GridArea.QUOTIENT -> group.anchor.column + divisorColumn + index
                    }
                    // Quotient digits sit one row lower than their anchor row.
                    val quotientRow = if (group.anchor.area == GridArea.QUOTIENT) 1 else 0
                    // In simple mode the first rows are taken by the written-out expression
                    NotebookSlot(cellId, group.anchor.row + quotientRow + if (isSimple) 2 else 0, column)
                }
            }
            val signs = mutableListOf<NotebookSign>()
            val rules = mutableListOf<NotebookRule>()
            // Each borrow-update group gets a place-name label just right of the main area; every
            // place from 3 upward uses the thousands word.
            val labels = plan.groups
                .filter { it.role == CellRole.BORROW_UPDATE }
                .map { group ->
                    val label = when (group.place) {
                        0 -> "единицы"
                        1 -> "десятки"
                        2 -> "сотни"
                        else -> "тысячи"
                    }
                    NotebookLabel(label, group.anchor.row, mainWidth + 1)
                }
            // The whole expression, for example 12+7=, is split into single characters placed
            // across row 0 from column 0.
            val symbolLine: List<String> = if (isSimple) {
                "${math.left}${math.operation.symbol}${math.right}=".map { it.toString() }
            } else {
                emptyList()
            }
            if (isSimple) {
                symbolLine.forEachIndexed { index, symbol ->
                    signs += NotebookSign(symbol, 0, index)
                }
            } else if (isDivision) {
                // Each division product gets a minus sign on its row and a rule on the next row,
                // spanning from its leftmost digit column to one past its rightmost, using the
                // WORK column formula.
                plan.groups.filter { it.role == CellRole.PRODUCT }.forEach { group ->
                    signs += NotebookSign("−", group.anchor.row)
                    rules += NotebookRule(
                        group.anchor.row + 1,
                        group.anchor.column + 1 - group.cellIds.size + 1,
                        group.anchor.column + 2
                    )
                }
                // The rule on row 1 starts at the divisor column and reaches the wider of two past
                // the work width and one past the furthest slot; maxOf throws if there are no
                // slots.
                rules += NotebookRule(1, divisorColumn, maxOf(workWidth + 2, slots.maxOf { it.column } + 1))
            } else {
                // The operator goes on the lowest bottom-operand row, or row 2 when no such group
                // exists.
                val operatorRow = plan.groups.filter { it.id.startsWith("operand/bottom/") }.maxOfOrNull { it.anchor.row } ?: 2
                // This is one column left of the leftmost operand digit; minOf throws if there are
                // no operand slots.
                val operatorColumn = slots.filter { it.cellId.startsWith("operand/") }.minOf { it.column } - 1
                signs += NotebookSign(math.operation.symbol, operatorRow, operatorColumn)
                rules += NotebookRule(operatorRow + 1, 1, mainWidth + 1)
                // Result rows get their own rule, except the row already ruled under the operator;
                // distinct at build time removes any remaining repeats.
                val resultRows = plan.groups.filter { it.role == CellRole.RESULT }.map { it.anchor.row }.distinct()
                resultRows.forEach {
                    if (it != operatorRow + 1) {
                        rules += NotebookRule(it, 1, mainWidth + 1)
                    }
                }
                // Partial-product rows after the first each get a plus sign left of their leftmost
                // digit, so rows 3, 4 and 5 give pluses on rows 4 and 5.
                if (math.operation == Operation.MULTIPLY) {
                    plan.groups
                        .filter { it.role == CellRole.PARTIAL_PRODUCT || it.role == CellRole.PLACE_ZERO }
                        .map { it.anchor.row }
                        .distinct()
                        .sorted()
                        .drop(1)
                        .forEach { row ->
                            val column = slots.filter { it.row == row }.minOf { it.column } - 1
                            signs += NotebookSign("+", row, column)
                        }
                }
            }
            // Width covers the furthest slot, every expression character, the main area plus its
            // label column, and the label extents.
            val columns = maxOf(
                slots.maxOfOrNull { it.column + 1 } ?: 1,
                symbolLine.size,
                mainWidth + 1,
                labels.maxOfOrNull { it.column + it.columns } ?: 1
            )
            // Height is at least three rows before the layout goes through trimEmptyBorders.
            return NotebookGridLayout(
                columns = columns,
                rows = maxOf(slots.maxOfOrNull { it.row + 1 } ?: 1, 3),
                slots = slots,
                signs = signs,
                rules = rules.distinct(),
                divisionColumn = if (isDivision) divisorColumn else null,
                labels = labels
            ).trimEmptyBorders()
        }
    }
}
