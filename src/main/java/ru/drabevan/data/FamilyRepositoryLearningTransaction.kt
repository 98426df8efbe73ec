/*
 * Runs block, then throws a scope_changed FamilyFailure instead of returning its result if
 * familyScope no longer equals familyId.
 */
package ru.drabevan.data

private suspend fun <T> FamilyRepository.learningTransaction(
    familyId: String,
    block: suspend () -> T,
): T {
    val result = block()
    if (familyScope != familyId) {
        throw FamilyFailure("Семья изменилась. Повторите действие в выбранном профиле", "scope_changed")
    }
    return result
}
