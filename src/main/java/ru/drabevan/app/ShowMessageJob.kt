/*
 * Shows the text of a Message effect in the snackbar, suspending until the snackbar is dismissed.
 */
package ru.drabevan.app

import androidx.compose.material3.SnackbarHostState

internal class ShowMessageJob(
    private val snackbar: SnackbarHostState,
    private val effect: Effect
) {
    suspend fun run() { snackbar.showSnackbar((effect as Effect.Message).text) }
}
