/*
 * Shows one fixed notice about where voice is processed and what the server stores, and suspends
 * while the snackbar is visible.
 */
package ru.drabevan.app

import androidx.compose.material3.SnackbarHostState

internal class ShowVoiceUnavailableSnackbarJob(
    private val snackbar: SnackbarHostState
) {
    suspend fun run() {
        snackbar.showSnackbar("Голос обрабатывается на телефоне. На сервере хранятся профили, рассказы и учебные результаты.")
    }
}
