/*
 * Opens a per-name biometric PIN vault and passes each call through to it, turning vault failures
 * into FamilyFailure messages the UI can show. The name is hashed, and the hash picks both the
 * encrypted file, kept in the no-backup directory, and the keystore alias, so different names
 * never share a secret. The begin, complete and check calls go through guarded. cancel and disable
 * call the vault directly, so their exceptions are not converted.
 */
package ru.drabevan.data

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher

internal class ParentBiometricStore(
    context: Context,
    name: String
) {

    /**
     * First 12 bytes of the SHA-256 of name as 24 lowercase hex characters; negative bytes still
     * format as two digits, for example -1 becomes ff.
     */
    private val suffix = MessageDigest.getInstance("SHA-256")
        .digest(name.toByteArray(Charsets.UTF_8))
        .take(12)
        .joinToString("") { "%02x".format(it) }
    /**
     * The same suffix ties the file to its key, so removing one without the other leaves an
     * unusable enrollment.
     */
    private val vault = ParentBiometricVault(
        storage = BiometricFile(File(context.noBackupFilesDir, "parent-biometric-$suffix.enc")),
        keys = AndroidBiometricKeys("lumi.parent.biometric.$suffix")
    )

    fun isEnabled(binding: ParentBiometricBinding): Boolean =
        guarded { vault.isEnabled(binding) }

    fun beginEnrollment(binding: ParentBiometricBinding, pin: String): ParentBiometricOperation =
        guarded { vault.beginEnrollment(binding, pin) }

    fun completeEnrollment(
        operation: ParentBiometricOperation,
        authenticatedCipher: Cipher,
        currentBinding: ParentBiometricBinding
    ) {
        guarded { vault.completeEnrollment(operation, authenticatedCipher, currentBinding) }
    }

    fun beginUnlock(binding: ParentBiometricBinding): ParentBiometricOperation =
        guarded { vault.beginUnlock(binding) }

    fun completeUnlock(
        operation: ParentBiometricOperation,
        authenticatedCipher: Cipher,
        currentBinding: ParentBiometricBinding
    ): CharArray =
        guarded { vault.completeUnlock(operation, authenticatedCipher, currentBinding) }

    fun cancel(operation: ParentBiometricOperation) {
        vault.cancel(operation)
    }

    fun disable() {
        vault.disable()
    }

    // An invalidated key wipes the stored secret; any other failure only reports biometrics as unavailable.
    private inline fun <T> guarded(block: () -> T): T {
        // KeyPermanentlyInvalidatedException must be caught before the general Exception clause,
        // which would otherwise swallow it.
        return try {
            block()
        } catch (_: KeyPermanentlyInvalidatedException) {
            vault.disable()
            throw FamilyFailure(
                "Биометрия изменилась. Войдите по PIN и включите её заново.",
                "biometric_invalidated"
            )
        } catch (_: Exception) {
            throw FamilyFailure("Биометрия недоступна. Войдите по PIN.", "biometric_unavailable")
        }
    }
}
