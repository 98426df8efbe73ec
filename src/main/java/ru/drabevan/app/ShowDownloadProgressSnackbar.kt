package ru.drabevan.app

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a fixed message in the given snackbar host and suspends until that snackbar is dismissed.
 */
internal suspend fun showDownloadProgressSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(message = "Прогресс загрузки доступен в разделе «Модели»")
}
