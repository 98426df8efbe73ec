/*
 * Converts coin amounts between hundredths and comma-separated text.
 */
package ru.drabevan.model

/** Amounts are stored in hundredths of a coin. */
object Coins {
    const val MAX = 99_999_999L
    /**
     * 12345 formats as "123,45", and 5 as "0,05".
     */
    fun format(amount: Long): String {
        val whole = amount / 100
        val frac = (amount % 100).toString().padStart(2, '0')
        return "$whole,$frac"
    }
    fun parse(value: String): Long? {
        if (!value.trim().matches(Regex("\\d{1,6}([.,]\\d{1,2})?"))) return null
        val parts = value.trim().replace(',', '.').split('.')
        // "12,5" gives 1250 because a one-digit fraction is right-padded; "12" gives 1200.
        val kopeks = parts[0].toLong() * 100 + parts.getOrNull(1).orEmpty().padEnd(2, '0').toLong()
        return kopeks.takeIf { it in 0..MAX }
    }
}
