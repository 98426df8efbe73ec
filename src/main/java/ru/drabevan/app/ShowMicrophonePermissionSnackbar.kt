package ru.drabevan.app

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a fixed microphone-access message in the given snackbar host and suspends until it is
 * dismissed.
 */
internal suspend fun showMicrophonePermissionSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(message = "Для чтения вслух разреши доступ к микрофону")
}
