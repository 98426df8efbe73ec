/*
 * Reads, writes and clears one stored envelope; read may return null.
 */
package ru.drabevan.data

import android.system.ErrnoException
import java.io.IOException

interface ParentBiometricStorage {
    fun read(): ParentBiometricEnvelope?

    @Throws(ErrnoException::class, IOException::class)
    fun write(value: ParentBiometricEnvelope)

    fun clear()
}
