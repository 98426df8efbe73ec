/*
 * Distinguishes enrolling a biometric credential from unlocking with one.
 */
package ru.drabevan.data

enum class ParentBiometricKind {
    ENROLL,
    UNLOCK,
}
