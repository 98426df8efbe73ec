/*
 * Suspends until the family sync finishes; any exception it throws reaches the caller.
 */
package ru.drabevan.app

class FamilySyncTask(private val viewModel: LumiViewModel) {
    suspend fun invoke() {
        viewModel.family.sync()
    }
}
