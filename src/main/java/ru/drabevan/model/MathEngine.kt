/*
 * Builds arithmetic exercises as grids of digit cells. generate draws operands from a Random
 * seeded with the given seed and hands them to create, which computes the answer and lays out
 * read-only operand cells and editable answer cells through put. check and editableOrder then read
 * those cells to grade the learner's input and to order the editable cells. The task id is the
 * operation name plus the seed, so equal arguments give equal ids.
 */
package ru.drabevan.model

import kotlin.math.max
import kotlin.random.Random

object MathEngine {
    fun generate(operation: Operation, level: Int, seed: Long, simple: Boolean = false): MathTask {
        val rng = Random(seed)
        if (!simple) {
            val column = ColumnMathOperands.generate(
                operation = operation,
                level = level.coerceIn(1, 5),
                random = rng,
                allowRemainder = level >= 5
            )
            // Column tasks take their operands from ColumnMathOperands, with level clamped to
            // 1..5; remainders are allowed only once level reaches 5.
            return create(operation, column.first, column.second, "${operation.name}:$seed")
        }
        // Simple-task ceiling by level: level 3 gives a in 2..99 and b in 1..99.
        val max = listOf(10, 30, 99, 300, 999)[level.coerceIn(1, 5) - 1]
        var a = rng.nextInt(2, max + 1)
        var b = rng.nextInt(1, max + 1)
        when (operation) {
            // Swaps the operands so the difference is never negative, which create requires.
            Operation.SUBTRACT -> if (a < b) a = b.also { b = a }
            Operation.MULTIPLY -> {
                a = rng.nextInt(2, if (level <= 2) 10 else 100)
                b = rng.nextInt(2, if (level > 3) 30 else 10)
            }
            Operation.DIVIDE -> {
                b = rng.nextInt(2, if (level <= 3) 10 else 20)
                val quotient = rng.nextInt(2, if (level > 2) 100 else 10)
                val remainder = if (level >= 5 && !simple) rng.nextInt(b) else 0
                // a is built from the quotient, so with zero remainder b=7 and quotient=12 give
                // a=84 and pass create's exact-division check.
                a = quotient * b + remainder
            }
            Operation.ADD -> Unit
        }
        return create(operation, a, b, "${operation.name}:$seed", simple)
    }

    fun create(operation: Operation, left: Int, right: Int, id: String, simple: Boolean = false): MathTask {
        // right must be at least 1 so division never divides by zero; failed checks throw
        // IllegalArgumentException.
        require(left in 0..9999 && right in 1..9999)
        if (operation == Operation.SUBTRACT) require(left >= right)
        if (simple && operation == Operation.DIVIDE) require(left % right == 0) {
            "Деление с остатком выполняется уголком"
        }
        val result = when (operation) {
            Operation.ADD -> left + right
            Operation.SUBTRACT -> left - right
            Operation.MULTIPLY -> left * right
            Operation.DIVIDE -> left / right
        }.toString()
        val cells = mutableListOf<DigitCell>()
        val rows = mutableListOf<MathRow>()
        val division = mutableListOf<DivisionStep>()
        // Column rows are right-aligned to column width-1, so width is the longest of both
        // operands and the result.
        val width = max(left.toString().length, max(right.toString().length, result.length))
        if (simple) {
            // Simple tasks show only the answer, editable, in columns 0..length-1.
            put(rows, cells, result, 0, result.lastIndex, true)
            return MathTask(id, operation, left, right, result, left % right, cells, rows, emptyList(), result.length,
                1, listOf(hint(operation, left, right, result)), true)
        }
        if (operation == Operation.DIVIDE) {
            // Layout is dividend, a one-column gap, then divisor and quotient. For 84/7, "84"
            // fills columns 0-1, and both "7" and "12" start at column 3.
            val divisionWidth = left.toString().length + 1 + maxOf(right.toString().length, result.length)
            val dividend = left.toString()
            put(rows, cells, dividend, 0, dividend.lastIndex, false)
            put(rows, cells, right.toString(), 0, dividend.length + right.toString().length, false)
            put(rows, cells, result, 1, dividend.length + result.length, true)
            var row = 1
            var partial = 0
            var started = false
            // Long-division trace for 84/7: partial 8 gives q=1 with product 7 on row 1 and rest
            // 1. Bringing down 4 makes 14, written on row 2, with product 14 on row 3 and rest 0
            // on row 4, so row ends at 5.
            dividend.forEachIndexed { index, digit ->
                partial = partial * 10 + digit.digitToInt()
                // Skip leading digits until the partial dividend reaches the divisor
                if (partial < right && !started && index != dividend.lastIndex) return@forEachIndexed
                // A dividend smaller than the divisor still gets one step at its last digit.
                started = true
                val q = partial / right
                val product = q * right
                val rest = partial - product
                division += DivisionStep(partial, product, rest, q, index)
                // The first partial is already the dividend's own digits, so only brought-down
                // partials get a row.
                if (row > 1) { put(rows, cells, partial.toString(), row, index, true); row++ }
                put(rows, cells, product.toString(), row, index, true, true)
                row++
                if (index == dividend.lastIndex) { put(rows, cells, rest.toString(), row, index, true); row++ }
                partial = rest
            }
            val hints = division.map {
                "В ${it.partial} число $right помещается ${it.quotientDigit} раз. Вычти ${it.product}. Останется ${it.remainder}."
            }
            return MathTask(id, operation, left, right, result, left % right, cells, rows, division,
                divisionWidth, row, hints, false)
        }
        put(rows, cells, left.toString(), 0, width - 1, false)
        put(rows, cells, right.toString(), 1, width - 1, false)
        var row = 2
        // A multi-digit multiplier gets one shifted partial row per digit. For 12×34 these are 48
        // and 360, then 408. Each partial is at most left×right, so it fits within width.
        if (operation == Operation.MULTIPLY && right >= 10) {
            right.toString().reversed().forEachIndexed { power, digit ->
                val partial = (left * digit.digitToInt() * pow10(power)).toString()
                put(rows, cells, partial, row, width - 1, true, power == right.toString().lastIndex)
                row++
            }
        }
        put(rows, cells, result, row, width - 1, true)
        return MathTask(
            id, operation, left, right, result, 0, cells, rows, emptyList(), width, row + 1,
            listOf(hint(operation, left, right, result)), false
        )
    }

    /**
     * Right-aligns value so its last digit lands at column end; cell ids are "r{row}c{column}",
     * and only editable values also record a MathRow.
     */
    private fun put(
        rows: MutableList<MathRow>,
        cells: MutableList<DigitCell>,
        value: String,
        row: Int,
        end: Int,
        editable: Boolean,
        underline: Boolean = false
    ) {
        value.forEachIndexed { i, c ->
            cells += DigitCell("r${row}c${end - value.length + 1 + i}", row,
                end - value.length + 1 + i, c.digitToInt(), editable)
        }
        if (editable) rows += MathRow(value, row, end, underline)
    }

    /**
     * values maps cell ids to typed digits; a task with no editable cells counts as solved.
     */
    fun check(task: MathTask, values: Map<String, String>): Boolean {
        val editable = task.cells.filter(DigitCell::editable)
        return editable.isEmpty() || editable.all { values[it.id] == it.digit.toString() }
    }

    /**
     * Column tasks are filled top to bottom and right to left within a row; simple and division
     * tasks keep insertion order.
     */
    fun editableOrder(task: MathTask): List<DigitCell> {
        val editable = task.cells.filter(DigitCell::editable)
        return if (task.simple || task.operation == Operation.DIVIDE) editable
        else editable.sortedWith(compareBy<DigitCell> { it.row }.thenByDescending { it.column })
    }

    private fun hint(operation: Operation, a: Int, b: Int, result: String) = when (operation) {
        Operation.ADD -> "Начни с единиц справа. Если сумма больше девяти, запиши единицы, а десяток перенеси в следующий разряд. Проверь себя: $a + $b = $result."
        Operation.SUBTRACT -> "Вычитай справа налево. Если верхняя цифра меньше нижней, займи десяток у соседнего разряда. При нулях продолжай до первой ненулевой цифры. $a − $b = $result."
        Operation.MULTIPLY -> "Умножь $a на каждую цифру числа $b справа налево. При переходе к десяткам добавь ноль справа. Затем сложи результаты. Ответ: $result."
        Operation.DIVIDE -> "Отдели слева число, которое не меньше $b. Найди цифру частного, вычти произведение и снеси следующую цифру."
    }
    /**
     * Integer power of ten by repeated multiplication; power 2 gives 100.
     */
    private fun pow10(power: Int): Int { var value = 1; repeat(power) { value *= 10 }; return value }
}
