/*
 * Holds parent biometric flags and a reason text, defaulting to unavailable.
 */
package ru.drabevan.app

data class ParentBiometricUiState(
    val available: Boolean = false,
    val enabled: Boolean = false,
    val busy: Boolean = false,
    val reason: String = "Биометрия недоступна. Используйте PIN.",
)
