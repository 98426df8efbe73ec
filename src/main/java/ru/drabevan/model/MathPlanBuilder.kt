/*
 * Turns one arithmetic task into a notebook plan: the cells, digit groups, ordered hinted steps,
 * notation marks and the map of expected digits for each graded cell. build() picks a layout by
 * mode and operation. The helpers scalar and number add cells, groups and expected answers to the
 * builder's shared lists, and step links each new step to the one before it. Everything is only
 * ever appended, so the plan that build returns holds all the state the builder has gathered.
 */
package ru.drabevan.model

internal class MathPlanBuilder(
    private val task: TaskDefinition,
    private val math: MathDefinition,
) {
    private val cells = mutableListOf<NotebookCell>()
    private val groups = mutableListOf<DigitGroup>()
    private val steps = mutableListOf<NotebookStep>()
    private val marks = mutableListOf<NotationMark>()
    /**
     * A linked map keeps the order in which digits were added, and build uses that order for the
     * plan's list of answer cells.
     */
    private val expected = linkedMapOf<String, Int>()
    /**
     * Holds the id of the last step created, so the next step can depend on it.
     */
    private var previousStep: String? = null

    private fun scalar(
        id: String,
        digit: Int,
        role: CellRole,
        step: String,
        place: Int,
        row: Int,
        area: GridArea = GridArea.MAIN,
        fixed: Boolean = false,
    ): List<String> {
        // A fixed cell shows its digit and is not graded. Any other cell starts empty and gets an
        // entry in expected. The one-item list lets callers join targets with +.
        cells += NotebookCell(id, id, role, 0, if (fixed) digit else null)
        groups += DigitGroup(id, role, step, place, GroupAnchor(area, row, place), listOf(id))
        if (!fixed) expected[id] = digit
        return listOf(id)
    }

    private fun number(
        id: String,
        value: Int,
        role: CellRole,
        step: String,
        place: Int,
        row: Int,
        area: GridArea = GridArea.MAIN,
        display: Boolean = false,
    ): List<String> {
        val rendered = value.toString()
        // Each decimal digit gets its own cell, with d0 as the most significant: 305 gives
        // id/d0=3, id/d1=0, id/d2=5. The value must not be negative, because digitToInt throws on
        // a '-' sign.
        val groupCellIds = rendered.indices.map { index -> "$id/d$index" }
        rendered.forEachIndexed { index, char ->
            val digit = char.digitToInt()
            cells += NotebookCell(groupCellIds[index], id, role, index, if (display) digit else null)
            if (!display) expected[groupCellIds[index]] = digit
        }
        groups += DigitGroup(id, role, step, place, GroupAnchor(area, row, place), groupCellIds)
        return groupCellIds
    }

    private fun step(id: String, targets: List<String>, hint: String) {
        // Each step depends only on the step just before it, so the steps form one chain. The
        // first step has no dependency, and its hint key is derived from the step id.
        steps += NotebookStep(id, targets, previousStep?.let { listOf(it) }.orEmpty(), hint, "$id/hint")
        previousStep = id
    }

    /**
     * Digits come least significant first, so the list index equals the place: 407 gives [7, 0,
     * 4].
     */
    private fun digits(value: Int): List<Int> = value.toString().reversed().map(Char::digitToInt)

    /**
     * Operand digits are fixed cells with an empty step id: the top number goes on row 1 and the
     * bottom on row 2, each anchored at its place.
     */
    private fun operands() {
        digits(math.left).forEachIndexed { index, digit ->
            scalar("operand/top/c$index", digit, CellRole.OPERAND, "", index, 1, fixed = true)
        }
        digits(math.right).forEachIndexed { index, digit ->
            scalar(
                "operand/bottom/c$index",
                digit,
                CellRole.OPERAND,
                "",
                index,
                2,
                fixed = true,
            )
        }
    }

    fun build(): MathSolution {
        // Simple mode grades only the final answer, with one step. DIVIDE truncates (17 / 5 gives
        // 3) and throws ArithmeticException when the divisor is zero.
        if (math.mode == MathMode.SIMPLE) {
            val result = when (math.operation) {
                Operation.ADD -> math.left + math.right
                Operation.SUBTRACT -> math.left - math.right
                Operation.MULTIPLY -> math.left * math.right
                Operation.DIVIDE -> math.left / math.right
            }
            val targets = number("simple/result", result, CellRole.RESULT, "simple", 0, 0)
            step("simple", targets, "Реши пример. Проверь каждую цифру ответа.")
        } else {
            when (math.operation) {
                Operation.ADD -> {
                    operands()
                    addition(listOf(math.left, math.right), "add", 3, 0, CellRole.RESULT)
                }
                Operation.SUBTRACT -> subtraction()
                Operation.MULTIPLY -> multiplication()
                Operation.DIVIDE -> division()
            }
        }
        // The answer list is expected.keys in the order the digits were added, and MathSolution
        // gets the same map with its digit values.
        val plan = NotebookPlan(
            task.id,
            task.validatorVersion,
            cells,
            groups,
            steps,
            marks,
            expected.keys.toList(),
        )
        return MathSolution(plan, expected)
    }

    private fun addition(
        operands: List<Int>,
        prefix: String,
        resultRow: Int,
        carryRow: Int,
        resultRole: CellRole,
    ) {
        // Adds any number of operands column by column, starting from the units, with a running
        // carry. For 58 + 67: place 0 gives 8+7=15, so it writes 5 and a carry of 1 on carryRow.
        // Place 1 gives 5+6+1=12, so it writes 2, and because no column is left, the 1 becomes
        // result digit c2. The total is 125.
        val digitsByOperand = operands.map(::digits)
        val width = digitsByOperand.maxOf(List<Int>::size)
        var carry = 0
        repeat(width) { place ->
            val sum = digitsByOperand.sumOf { it.getOrElse(place) { 0 } } + carry
            val incomingCarry = carry
            carry = sum / 10
            val stepId = "$prefix/c$place"
            val targets = scalar(
                "$stepId/result",
                sum % 10,
                resultRole,
                stepId,
                place,
                resultRow,
            ).toMutableList()
            // A carry out of the last column has no column to sit above, so it is written on the
            // result row in the result role as the leading digit.
            if (carry > 0) {
                val carryId = if (place + 1 < width) "$prefix/c${place + 1}/carry" else "$prefix/c${place + 1}/result"
                val row = if (place + 1 < width) carryRow else resultRow
                val role = if (place + 1 < width) CellRole.CARRY else resultRole
                targets += scalar(carryId, carry, role, stepId, place + 1, row)
            }
            val carryPart = if (incomingCarry > 0) " и перенос $incomingCarry" else ""
            val movedPart = if (carry > 0) " и перенеси $carry в следующий разряд" else ""
            step(
                stepId,
                targets,
                "Сложи цифры разряда$carryPart. Получится $sum. Запиши единицы$movedPart.",
            )
        }
    }

    private fun subtraction() {
        // The code assumes left is at least right. If it is smaller, first() finds no donor with a
        // non-zero digit and throws NoSuchElementException.
        operands()
        val minuend = digits(math.left).toMutableList()
        val subtrahend = digits(math.right)
        var exchangeIndex = 0
        val sourceCellByPlace = mutableMapOf<Int, String>()
        minuend.indices.forEach { place ->
            if (minuend[place] < subtrahend.getOrElse(place) { 0 }) {
                // Borrow from the nearest non-zero higher place, regrouping one place at a time.
                val donor = (place + 1 until minuend.size).first { minuend[it] > 0 }
                // For 302 - 7: place 0 needs a borrow and the donor is place 2. [2,0,3] becomes
                // [2,10,2], then [12,9,2], and place 0 gives 12-7=5.
                for (source in donor downTo place + 1) {
                    val target = source - 1
                    val stepId = "sub/ex$exchangeIndex"
                    val before = minuend.mapIndexed { index, digit -> digit * power10(index) }.sum()
                    minuend[source] -= 1
                    minuend[target] += 10
                    val after = minuend.mapIndexed { index, digit -> digit * power10(index) }.sum()
                    // Each exchange must leave the value of the minuend unchanged. If it does not,
                    // check throws IllegalStateException.
                    check(before == after)
                    val sourceDisplay = "$stepId/source"
                    val targetDisplay = "$stepId/target"
                    // Each exchange gets two rows of its own, 2k and 2k+1, for the new source and
                    // target values. The operand and result rows are pushed down later.
                    val targets =
                        number(sourceDisplay, minuend[source], CellRole.BORROW_UPDATE, stepId, source, exchangeIndex * 2) +
                            number(targetDisplay, minuend[target], CellRole.BORROW_UPDATE, stepId, target, exchangeIndex * 2 + 1)
                    // sourceCellByPlace keeps the latest display of each place. Strikes therefore
                    // hit the value from the previous exchange when there was one, and otherwise
                    // the original top operand cell.
                    marks += NotationMark(sourceCellByPlace[source] ?: "operand/top/c$source", sourceDisplay, "STRIKE")
                    marks += NotationMark(sourceCellByPlace[target] ?: "operand/top/c$target", targetDisplay, "STRIKE")
                    marks += NotationMark(sourceDisplay, targetDisplay, "EXCHANGE")
                    sourceCellByPlace[source] = sourceDisplay
                    sourceCellByPlace[target] = targetDisplay
                    step(
                        stepId,
                        targets,
                        "Обменяй единицу старшего разряда на десять младших. Теперь ${quantity(minuend[source], source)} и ${quantity(minuend[target], target)}.",
                    )
                    exchangeIndex += 1
                }
            }
            val difference = minuend[place] - subtrahend.getOrElse(place) { 0 }
            // Result cells are written only for the digits of the real difference, so leading-zero
            // columns are skipped. For 105 - 98 = 7 only place 0 is graded, and a difference of 0
            // still has one place.
            val maxPlaces = digits(math.left - math.right).size
            if (place < maxPlaces) {
                val stepId = "sub/c$place"
                // Row 100 is only temporary: the replaceAll below gives every RESULT group its
                // final row.
                val targets = scalar("$stepId/result", difference, CellRole.RESULT, stepId, place, 100)
                val subtrahendDigit = subtrahend.getOrElse(place) { 0 }
                val minuendDigit = minuend[place]
                step(
                    stepId,
                    targets,
                    "Вычти $subtrahendDigit из $minuendDigit. В этом разряде получится $difference.",
                )
            }
        }
        // Once the number of exchanges is known, the operands and result are moved below the
        // exchange rows. With two exchanges the top goes to row 5, the bottom to row 6 and the
        // result to row 7.
        groups.replaceAll { group ->
            when {
                group.id.startsWith("operand/top") -> group.copy(anchor = group.anchor.copy(row = 1 + exchangeIndex * 2))
                group.id.startsWith("operand/bottom") -> group.copy(anchor = group.anchor.copy(row = 2 + exchangeIndex * 2))
                group.role == CellRole.RESULT -> group.copy(anchor = group.anchor.copy(row = 3 + exchangeIndex * 2))
                else -> group
            }
        }
    }

    private fun multiplication() {
        operands()
        val top = digits(math.left)
        val bottom = digits(math.right)
        val partials = mutableListOf<Int>()
        bottom.forEachIndexed { rowIndex, bottomDigit ->
            val partialValue = math.left * bottomDigit * power10(rowIndex)
            partials += partialValue
            // Partial rows start at row 4 and step by two, which leaves the row above each one
            // (row - 1) for its carries.
            val row = 4 + rowIndex * 2
            // The word list for the shifted row covers rowIndex 1 to 3. A bottom operand with five
            // or more digits would index past its end in this notation.
            if (math.notation.multiply == MultiplicationNotation.EXPLICIT_ZERO && rowIndex > 0) {
                val zeroStep = "mul/r$rowIndex/shift"
                val zeroTargets = (0 until rowIndex).flatMap { place ->
                    scalar("mul/r$rowIndex/zero/c$place", 0, CellRole.PLACE_ZERO, zeroStep, place, row)
                }
                step(
                    zeroStep,
                    zeroTargets,
                    "Начни строку ${listOf("десятков", "сотен", "тысяч")[rowIndex - 1]} со сдвига на $rowIndex разряд${if (rowIndex == 1) "" else "а"}. Запиши позиционные нули.",
                )
            }
            // A zero multiplier gets a single zero cell at its shifted place. Its partial, 0, has
            // already been added to partials.
            if (bottomDigit == 0) {
                val stepId = "mul/r$rowIndex/c0"
                val targets = scalar("$stepId/result", 0, CellRole.PARTIAL_PRODUCT, stepId, rowIndex, row)
                step(stepId, targets, "Любое число при умножении на ноль даёт ноль.")
                return@forEachIndexed
            }
            var carry = 0
            // For 47 × 3: column 0 gives 21, so it writes 1 with a carry of 2 above c1. Column 1
            // gives 4·3+2=14, so it writes 4, and the final 1 becomes the partial digit at place
            // 2, giving 141.
            top.forEachIndexed { column, topDigit ->
                val product = topDigit * bottomDigit + carry
                val oldCarry = carry
                carry = product / 10
                val stepId = "mul/r$rowIndex/c$column"
                val targets = scalar(
                    "$stepId/result",
                    product % 10,
                    CellRole.PARTIAL_PRODUCT,
                    stepId,
                    column + rowIndex,
                    row,
                ).toMutableList()
                if (carry > 0) {
                    if (column + 1 < top.size) {
                        targets += scalar(
                            "mul/r$rowIndex/c${column + 1}/carry",
                            carry,
                            CellRole.CARRY,
                            stepId,
                            column + 1 + rowIndex,
                            row - 1,
                        )
                    } else {
                        targets += scalar(
                            "mul/r$rowIndex/c${column + 1}/result",
                            carry,
                            CellRole.PARTIAL_PRODUCT,
                            stepId,
                            column + 1 + rowIndex,
                            row,
                        )
                    }
                }
                val previousPart = if (oldCarry > 0) " и прибавь перенос $oldCarry" else ""
                step(
                    stepId,
                    targets,
                    "Умножь $topDigit на $bottomDigit$previousPart. Получится $product. Запиши цифру и нужный перенос.",
                )
            }
        }
        // With one bottom digit the single partial is already the product. Otherwise the partials
        // are summed on the row after the last partial, with the carry row just above.
        if (bottom.size > 1) {
            addition(partials, "sum", 4 + bottom.size * 2, 3 + bottom.size * 2, CellRole.RESULT)
        }
    }

    private fun division() {
        // The dividend and divisor are shown as display digits and are not graded.
        number(
            "operand/dividend",
            math.left,
            CellRole.OPERAND,
            "",
            math.left.toString().lastIndex,
            0,
            GridArea.WORK,
            display = true,
        )
        number(
            "operand/divisor",
            math.right,
            CellRole.OPERAND,
            "",
            math.right.toString().lastIndex,
            0,
            GridArea.DIVISOR,
            display = true,
        )
        var current = 0
        var quotientStarted = false
        var stepIndex = 0
        // Works through the dividend from left to right. For 156 / 12: 1 is skipped, 15 gives
        // quotient 1, product 12 and remainder 3, then 36 is brought down and gives 3, 36 and 0.
        math.left.toString().forEachIndexed { index, char ->
            current = current * 10 + char.digitToInt()
            // Leading digits are skipped until the divisor fits. The last digit is always handled,
            // so a dividend smaller than the divisor still gets a step with quotient 0, and after
            // the first step every digit yields a quotient digit.
            if (current < math.right && !quotientStarted && index != math.left.toString().lastIndex) {
                return@forEachIndexed
            }
            val stepId = "div/s$stepIndex"
            val quotient = current / math.right
            val product = quotient * math.right
            val remainder = current - product
            // Each step uses three work rows: the brought-down value, the product and the
            // remainder. Quotient digits go in the quotient area at place stepIndex.
            val rowBase = stepIndex * 3
            if (stepIndex > 0) {
                val carried = stepId + "/bring_down"
                step(
                    carried,
                    number(carried, current, CellRole.BRING_DOWN, carried, index, rowBase, GridArea.WORK),
                    "Снеси следующую цифру. Получится $current.",
                )
            }
            // current is always below ten times the divisor, because it is a prefix that did not
            // yet fit, or a remainder times ten plus a digit, so each quotient is a single digit.
            val targets =
                number("$stepId/quotient", quotient, CellRole.QUOTIENT, stepId, stepIndex, 0, GridArea.QUOTIENT) +
                    number("$stepId/product", product, CellRole.PRODUCT, stepId, index, rowBase + 1, GridArea.WORK) +
                    number("$stepId/remainder", remainder, CellRole.REMAINDER, stepId, index, rowBase + 2, GridArea.WORK)
            step(
                stepId,
                targets,
                "В $current делитель ${math.right} помещается $quotient раз. Запиши произведение $product и остаток $remainder.",
            )
            quotientStarted = true
            stepIndex += 1
            current = remainder
        }
    }

    /**
     * Picks the Russian plural form of the place noun: 1 gives the singular, 3 gives the second
     * form, and 11 to 14 or 5 gives the third. Places above 3 fall outside the list.
     */
    private fun quantity(value: Int, place: Int): String {
        val nouns = listOf(
            listOf("единица", "единицы", "единиц"),
            listOf("десяток", "десятка", "десятков"),
            listOf("сотня", "сотни", "сотен"),
            listOf("тысяча", "тысячи", "тысяч"),
        )[place]
        val form = when {
            value % 100 in 11..14 -> 2
            value % 10 == 1 -> 0
            value % 10 in 2..4 -> 1
            else -> 2
        }
        return "$value ${nouns[form]}"
    }

    /**
     * Computes 10 to the given power by repeated multiplication, so a power of 0 gives 1.
     */
    private fun power10(power: Int): Int {
        var result = 1
        repeat(power) { result *= 10 }
        return result
    }
}
