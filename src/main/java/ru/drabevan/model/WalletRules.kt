/*
 * Applies one ledger change and returns the input wallet unchanged when the id is already used,
 * the delta lies outside ±Coins.MAX, or the new balance would leave 0..Coins.MAX.
 */
package ru.drabevan.model

object WalletRules {
    fun apply(wallet: Wallet, id: String, delta: Long, label: String): Wallet {
        if (wallet.entries.any { it.id == id } || delta !in -Coins.MAX..Coins.MAX) return wallet
        val newBalance = wallet.balance + delta
        if (newBalance !in 0..Coins.MAX) return wallet
        // Prepends the new entry, so the newest comes first.
        return Wallet(newBalance, listOf(LedgerEntry(id, delta, label)) + wallet.entries)
    }
}
