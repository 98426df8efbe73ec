/*
 * Turns a parent's balance change into a ledger entry tied to the given event id.
 */
package ru.drabevan.data

internal suspend fun FamilyRepository.adjustChildBalance(
    childId: String,
    mode: String,
    amount: Long,
    eventId: String,
) {
    val current = dao.balance(childId, familyScope)
    // For "set", the entry is the difference: a balance of 300 and an amount of 500 give +200. Any
    // other mode adds the amount.
    val delta = when (mode) {
        "set" -> amount - current
        "subtract" -> -amount
        else -> amount
    }
    addEntry(childId, "parent:$eventId", delta, "Корректировка родителя")
}
