/*
 * Keeps one biometric-encrypted envelope as a small JSON file written through AtomicFile. read
 * decodes the file and checks it, deletes it and returns null on any failure. write base64-encodes
 * the fields, restricts file permissions, and then either commits the write or rolls it back.
 */
package ru.drabevan.data

import android.system.Os
import android.util.AtomicFile
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.Json

internal class BiometricFile(file: File) : ParentBiometricStorage {
    private val atomicFile = AtomicFile(file)
    private val json = Json {
        // Unknown keys make decoding fail, and read then treats the file as corrupt.
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    override fun read(): ParentBiometricEnvelope? {
        if (!atomicFile.baseFile.exists()) return null
        return try {
            // Rejects empty files and files over 4096 bytes before reading them into memory.
            require(atomicFile.baseFile.length() in 1..4096)
            val stored = json.decodeFromString(
                StoredBiometricPin.serializer(),
                atomicFile.openRead().bufferedReader().use { it.readText() }
            )
            val iv = Base64.getDecoder().decode(stored.iv)
            val ciphertext = Base64.getDecoder().decode(stored.ciphertext)
            // Expects a 12-byte IV and 20 to 28 bytes of ciphertext; with a 128-bit GCM tag, that
            // leaves 4 to 12 bytes of plaintext.
            require(stored.version == 1 && iv.size == 12 && ciphertext.size in 20..28)
            ParentBiometricEnvelope(
                ParentBiometricBinding(stored.familyId, stored.credentialVersion),
                iv,
                ciphertext
            )
        } catch (_: Exception) {
            // Any read, decode or check failure deletes the file, so a bad file is never read
            // twice and no exception escapes.
            clear()
            null
        }
    }

    override fun write(value: ParentBiometricEnvelope) {
        val stored = StoredBiometricPin(
            familyId = value.binding.familyId,
            credentialVersion = value.binding.credentialVersion,
            iv = Base64.getEncoder().encodeToString(value.iv),
            ciphertext = Base64.getEncoder().encodeToString(value.ciphertext)
        )
        // These bytes contain the ciphertext and are zeroed in the finally block whether the write
        // succeeds or fails.
        val bytes = json.encodeToString(StoredBiometricPin.serializer(), stored).toByteArray()
        val output = atomicFile.startWrite()
        try {
            // Owner read/write only (0600)
            Os.fchmod(output.fd, 0x180)
            output.write(bytes)
            atomicFile.finishWrite(output)
            Os.chmod(atomicFile.baseFile.absolutePath, 0x180)
        } catch (error: Exception) {
            // failWrite discards the partial new file and leaves the previous one in place before
            // the error is rethrown.
            atomicFile.failWrite(output)
            throw error
        } finally { bytes.fill(0) }
    }

    override fun clear() = atomicFile.delete()
}
