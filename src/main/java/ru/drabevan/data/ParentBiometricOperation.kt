/*
 * Holds a prepared cipher together with its binding and secret payload. wipe zeroes the payload in
 * place.
 */
package ru.drabevan.data

import javax.crypto.Cipher

class ParentBiometricOperation internal constructor(
    val kind: ParentBiometricKind,
    val cipher: Cipher,
    internal val binding: ParentBiometricBinding,
    internal val payload: ByteArray,
) {
    /**
     * Shows only the kind.
     */
    override fun toString(): String = "ParentBiometricOperation($kind)"
    internal fun wipe() { payload.fill(0) }
}
