/*
 * Generates random operand pairs for column arithmetic by level; multiplication and division are
 * built directly, while addition and subtraction are resampled until they need a carry or borrow.
 */
package ru.drabevan.model

import kotlin.random.Random

/** Picks operand pairs for column arithmetic tasks by difficulty level. */
object ColumnMathOperands {
    fun generate(operation: Operation, level: Int, random: Random, allowRemainder: Boolean): Pair<Int, Int> {
        val safeLevel = level.coerceIn(1, 5)
        val full = when (safeLevel) { 1 -> 20..49; 2 -> 20..99; 3 -> 100..999; else -> 1000..9999 }
        // Uses the raw level, so any level outside 1..3 gives 2..99.
        val single = if (level == 1) 2..5 else if (level in 2..3) 2..9 else 2..99
        if (operation == Operation.MULTIPLY) return random.nextInt(full.first, full.last + 1) to
            random.nextInt(if (level > 3) 10 else 2, single.last + 1)
        if (operation == Operation.DIVIDE) {
            // At level 1 the cap min(5, 49/10) makes the divisor 2..4.
            val divisor = random.nextInt(if (level > 3) 10 else 2, single.last.coerceAtMost(full.last / 10) + 1)
            val quotient = random.nextInt(((full.first + divisor - 1) / divisor)
                .coerceAtLeast(10), full.last / divisor + 1)
            // Remainder is capped so the dividend stays within full: level 3, divisor 7, quotient
            // 142 gives 994 plus at most 5.
            val remainder = if (allowRemainder && level >= 3)
                random.nextInt((divisor - 1).coerceAtMost(full.last - quotient * divisor) + 1) else 0
            return quotient * divisor + remainder to divisor
        }
        repeat(128) {
            var a = random.nextInt(full.first, full.last + 1)
            var b = random.nextInt(full.first, full.last + 1)
            if (operation == Operation.SUBTRACT && a < b) a = b.also { b = a }
            // Level 1 accepts any pair; otherwise addition needs a carry and other operations a
            // borrow.
            if (level == 1 || (if (operation == Operation.ADD) hasInternalCarry(a, b) else hasBorrow(a, b))) return a to b
        }
        // After 128 misses, level 2 falls back to 29+29 or 30-21.
        return if (operation == Operation.ADD) full.first + 9 to full.first + 9 else full.first + 10 to full.first + 1
    }
    private fun hasInternalCarry(a: Int, b: Int): Boolean {
        var left = a; var right = b
        // The leading column is skipped, so 50+60 has no carry.
        while (left >= 10 || right >= 10) { if (left % 10 + right % 10 >= 10) return true; left /= 10; right /= 10 }
        return false
    }
    private fun hasBorrow(a: Int, b: Int): Boolean {
        var top = a; var bottom = b
        while (bottom > 0) { if (top % 10 < bottom % 10) return true; top /= 10; bottom /= 10 }
        return false
    }
}
