/*
 * Pairs a binding with the stored IV and ciphertext.
 */
package ru.drabevan.data

class ParentBiometricEnvelope(
    val binding: ParentBiometricBinding,
    val iv: ByteArray,
    val ciphertext: ByteArray,
)
