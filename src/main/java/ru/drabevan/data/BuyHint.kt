/*
 * Charges a child for a hint at most once per task and hint index.
 */
package ru.drabevan.data

internal suspend fun FamilyRepository.buyHint(taskId: String, index: Int, childId: String, price: Long): Boolean {
    val key = "hint:$taskId:$index"
    // If this hint is already recorded, return true without charging again.
    if (dao.eventExists("$childId:$key", familyScope)) return true
    // A negative price or a balance too low refuses the purchase.
    if (price < 0 || dao.balance(childId, familyScope) < price) return false
    addEntry(childId, key, -price, "Подсказка к примеру")
    return true
}
